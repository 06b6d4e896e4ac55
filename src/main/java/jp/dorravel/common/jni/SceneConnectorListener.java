/*
 * Single-method callback interface; an implementer is told which SceneConnector.Scene ended and
 * with what parameter.
 */
package jp.dorravel.common.jni;

/**
 * Hears the end of a scene played on the native side. param is the scene's callback parameter.
 */
public interface SceneConnectorListener {
	void onSceneEnd(SceneConnector.Scene scene, String param);
}
