/*
 * Callback set for a download job: one of success or error at the end, and progress counts while
 * it runs.
 */
package jp.dorravel.framework.maidengine.client;

/**
 * Result of a download. url may be null or a message in place of a url.
 */
public interface ResourceLoaderListener {
	void onSuccess(String url);

	void onError(String url);

	void onProgress(int count, int max);
}
