package stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared record of the calls made to the SDK stand-ins in stubs/ (Noah, Fox, BannerAdService,
 * Konect, GCMRegistrar, Crashlytics), each as "Class.method args" with the arguments separated by
 * spaces and Context arguments left out, so the start and the tests can see what was asked.
 */
public class Calls {
	private static final List<String> sCalls = new ArrayList<>();

	public static synchronized void record(String call) {
		sCalls.add(call);
	}

	/** Every recorded call, oldest first. */
	public static synchronized List<String> all() {
		return new ArrayList<>(sCalls);
	}

	public static synchronized void clear() {
		sCalls.clear();
	}
}
