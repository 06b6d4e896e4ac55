/*
 * Passes scene changes between Java and native code through one shared instance. startScene sends
 * a scene name and a parameter chosen by the caller, and jni_onSceneEnd hands a finished scene
 * back to the one registered listener.
 */
package jp.dorravel.common.jni;

import jp.dorravel.framework.maidengine.util.AppLog;

public class SceneConnector {
	private static SceneConnector sInstance;
	public enum Scene {start_game, adventure, option_menu, debug, notice,};
	
	private SceneConnectorListener mListener;
	
	public static SceneConnector getInstance() {
		if(sInstance == null) {
			sInstance = new SceneConnector();
		}
		return sInstance;
	}
	
	protected SceneConnector() {
	}
	
	/**
	 * Replaces any earlier listener. With null, scene-end events are only logged.
	 */
	public void setListener(SceneConnectorListener listener) {
		mListener = listener;
	}

	public void startScene(Scene scene, String callback_parameter) {
		jni_startScene(scene.toString(), callback_parameter);
	}

	public static void jni_onSceneEnd(String scene_name, String callback_parameter) {
		AppLog.logd("[scene_manager] sceneName:%s callbackParameter:%s", scene_name, callback_parameter);
		if(getInstance().mListener != null) {
			// valueOf needs an exact constant name such as "adventure". Any other string throws
			// IllegalArgumentException before the listener runs.
			getInstance().mListener.onSceneEnd(Scene.valueOf(scene_name), callback_parameter);
		}
	}
	
    native public static void jni_startScene(String sceneName, String callbackParameter);

}
