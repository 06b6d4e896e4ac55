package bannerAdManager;

import android.content.Context;

import stubs.Calls;

/**
 * Stand-in for the banner ad SDK's first-launch service: process() is only recorded in
 * stubs.Calls.
 */
public class BannerAdService {

	public BannerAdService(Context context) {
		Calls.record("BannerAdService.<init>");
	}

	public void process() {
		Calls.record("BannerAdService.process");
	}
}
