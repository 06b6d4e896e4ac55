package stubs;

import java.util.ArrayList;
import java.util.List;

/**
 * Host-side record of the engine stand-in (stubs/c/otome.c): its jni_startScene calls back
 * onStartScene, so the start and the tests can see which scenes the app asked the engine to play
 * and with which parameter. The engine plays nothing; a scene's end is sent by the host through
 * SceneConnector.jni_onSceneEnd.
 */
public class Engine {
	private static final List<String[]> sScenes = new ArrayList<>();

	/** Called from the native jni_startScene. */
	public static synchronized void onStartScene(String name, String param) {
		sScenes.add(new String[] {name, param});
	}

	/** The name of the last scene asked for, or null when none was. */
	public static synchronized String lastScene() {
		return sScenes.isEmpty() ? null : sScenes.get(sScenes.size() - 1)[0];
	}

	/** The parameter of the last scene asked for, or null when none was. */
	public static synchronized String lastParam() {
		return sScenes.isEmpty() ? null : sScenes.get(sScenes.size() - 1)[1];
	}

	public static synchronized void clear() {
		sScenes.clear();
	}
}
