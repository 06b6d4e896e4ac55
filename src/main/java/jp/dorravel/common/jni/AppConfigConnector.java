/*
 * Forwards every configuration read and write through one shared instance to a matching native
 * method, adding no logic of its own. Setters return this, so calls can be chained, for example
 * getInstance().setEnv(env).setStoryId(id). The getters cover the environment, several site and
 * JSON URLs, the zip file password, the first and current story ids, and a generic string store
 * keyed by name.
 */
package jp.dorravel.common.jni;

import jp.dorravel.framework.maidengine.FrameworkConfig;

public class AppConfigConnector extends FrameworkConfig {
	private static AppConfigConnector sInstance;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call. The
	 * protected constructor keeps callers outside the package and subclasses on this path.
	 */
	public static AppConfigConnector getInstance() {
		if(sInstance == null) {
			sInstance = new AppConfigConnector();
		}
		return sInstance;
	}
	
	protected AppConfigConnector() {
	}
	
	public AppConfigConnector setEnv(String env) {
		jni_setEnv(env);
		return this;
	}
	
	public String getEnv() {
		return jni_getEnv();
	}
	
	public String getSiteUrl() {
		return jni_getSiteUrl();
	}

	public String getResourceUrl() {
		return jni_getResourceUrl();
	}
	
	public String getOffsetJsonUrl() {
		return jni_getOffsetJsonUrl();
	}
	
	public String getStoryJsonUrl() {
		return jni_getStoryJsonUrl();
	}
	
	/**
	 * Unlike the no-argument form, this overload passes the given story id to native code along
	 * with the request.
	 */
	public String getStoryJsonUrl(String story_id) {
		return jni_getStoryJsonUrl(story_id);
	}
	
	public String getResourceListJsonUrl() {
		return jni_getResourceListJsonUrl();
	}
	
	public String getResourceListJsonUrl(String story_id) {
		return jni_getResourceListJsonUrl(story_id);
	}
	
	public String getPurchasePostUrl() {
		return jni_getPurchasePostUrl();
	}
	
	public String getSubscribePostUrl() {
		return jni_getSubscribePostUrl();
	}
	
	public String getZipFilePassword() {
		return jni_getZipFilePassword();
	}
	
	public String getFirstStoryId() {
		return jni_getFirstStoryId();
	}
	
	public AppConfigConnector setStoryId(String story_id) {
		jni_setStoryId(story_id);
		return this;
	}
	public String getStoryId() {
		return jni_getStoryId();
	}
	
	/**
	 * The default value is passed to native code together with the key rather than applied in
	 * Java, so Java does no fallback of its own.
	 */
	public String getString(String key, String default_value) {
		return jni_getString(key, default_value);
	}
	
	public AppConfigConnector putString(String key, String value) {
		jni_putString(key, value);
		return this;
	}
	
	// native method
	native public String jni_getEnv();
	/**
	 * Each declaration binds to a function in a native library. That library must be loaded before
	 * any of these methods run, or the call throws UnsatisfiedLinkError.
	 */
	native public void jni_setEnv(String env);
	native public String jni_getSiteUrl();
	native public String jni_getMainStoryListJsonUrl();
	native public String jni_getResourceUrl();
	native public String jni_getOffsetJsonFilePath();
	native public String jni_getOffsetJsonUrl();
	native public String jni_getStoryJsonFilePath();
	native public String jni_getStoryJsonUrl();
	native public String jni_getStoryJsonUrl(String story_id);
	native public String jni_getResourceListJsonFilePath();
	native public String jni_getResourceListJsonUrl();
	native public String jni_getResourceListJsonUrl(String story_id);
	native public String jni_getPurchasePostUrl();
	native public String jni_getSubscribePostUrl();
	native public String jni_getPreviewJsonUrl();
	native public String jni_getPreviewStoryJsonUrl();
	native public String jni_getPreviewResourceListJsonUrl();
	native public String jni_getEnvironmentListJson();
	native public String jni_getZipFilePassword();
	native public String jni_getFirstStoryId();
	native public void jni_setStoryId(String story_id);
	native public String jni_getStoryId();
	native public String jni_getString(String key, String default_value);
	native public void jni_putString(String key, String value);
}
