/*
 * Resource loader for the app that can only be built from a non-Activity context. A main shared
 * instance, a background shared instance and fresh loaders from create let callers keep loaders
 * apart, and each loader builds one AppClientSetting on first use.
 * requestPrefetchResourceFromJsonFile reads a story's cached resource list and takes its next
 * scenario ids. It queues a prefetch for each id, copying the given request and setting that id's
 * story and resource-list URLs from AppConfigConnector.
 */
package jp.dorravel.novel.otome.client;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.framework.maidengine.client.NetworkClientSetting;
import jp.dorravel.framework.maidengine.client.ResourceLoader;
import jp.dorravel.framework.maidengine.client.ResourceLoaderListener;
import jp.dorravel.framework.maidengine.client.ResourceLoaderRequest;
import jp.dorravel.framework.maidengine.model.json.ProxyResourceListJson;
import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.framework.maidengine.util.Storage;

public class AppResourceLoader extends ResourceLoader {
	private static AppResourceLoader mInstance;
	private static AppResourceLoader mBackgroundInstance;
	private AppClientSetting mClientSetting;
	
	public static AppResourceLoader getInstance(Context applicationContext) {
		// An Activity is refused because the loader keeps its context and may sit in a static
		// field for the life of the process.
		if (applicationContext instanceof Activity) {
			throw new RuntimeException("Resource Loader should be use on applicationContext. DON'T use activity context.");
		} else {
			// Created lazily without synchronisation. Later calls return the first instance even
			// if they pass a different context.
			if (mInstance == null) {
				mInstance = new AppResourceLoader(applicationContext);
			}
			return mInstance;
		}
	}

	public static AppResourceLoader getBackgroundInstance(Context applicationContext) {
		if (applicationContext instanceof Activity) {
			throw new RuntimeException("Resource Loader should be use on applicationContext. DON'T use activity context.");
		} else {
			if (mBackgroundInstance == null) {
				mBackgroundInstance = new AppResourceLoader(applicationContext);
			}
			return mBackgroundInstance;
		}
	}


	/**
	 * Not cached, so each call returns an independent loader.
	 */
	public static AppResourceLoader create(Context applicationContext) {
		return new AppResourceLoader(applicationContext);
	}


	protected AppResourceLoader(Context context) {
		super(context);
	}

	@Override
	protected NetworkClientSetting getClientSetting(Context context) {
		// Built from the first context passed in and reused by this loader after that.
		if (mClientSetting == null) {
			mClientSetting = new AppClientSetting(context);
		}
		return mClientSetting;
	}

	public void requestPrefetchResourceFromJsonFile(ResourceLoaderRequest request, String storyId) {
		AppLog.logd("[resource_loader] startPrefetch %s", storyId);
		String resourceListJsonFilePath = request.getResourceListJsonFilePath(storyId);
		
		// Only a resource list already in the local cache is used. Without one, nothing is
		// prefetched.
		if (!Storage.hasLocalCache(getContext(), resourceListJsonFilePath)) {
			AppLog.logd("[main_activity] unexist %s", resourceListJsonFilePath);
		} else {
			AppLog.logd("[main_activity] exist: %s", resourceListJsonFilePath);
			String jsonString = Storage.slurpLocalCache(getContext(), resourceListJsonFilePath);
			ProxyResourceListJson resourceListJson = ProxyResourceListJson.parse(jsonString, ProxyResourceListJson.class);
			// A null parse result, missing content or a null id list ends the method with nothing
			// queued.
			if ((resourceListJson != null) && (resourceListJson.getContent() != null)) {
				List<String> storyIdList = resourceListJson.getContent().getNextScenarioIdList();
				if (storyIdList != null) {
					for (final String nextId: storyIdList) {
						AppLog.logd("[main_activity] next: %s", nextId);
						
						// Copies the caller's request so each next id gets its own object, then
						// changes only the story id and the two URLs.
						ResourceLoaderRequest eachRequest = new ResourceLoaderRequest(request);
						
						String storyJsonUrl = AppConfigConnector.getInstance().getStoryJsonUrl(nextId);
						String resourceListJsonUrl = AppConfigConnector.getInstance().getResourceListJsonUrl(nextId);
						
						eachRequest.setStoryId(nextId);
						eachRequest.setStoryJsonUrl(storyJsonUrl);
						eachRequest.setResourceListJsonUrl(resourceListJsonUrl);
						
						// The listener only logs, so results and progress of these background
						// prefetches are not passed back to the caller.
						requestPrefetchResource(eachRequest, new ResourceLoaderListener() {
							@Override
							public void onSuccess(String url) {
								AppLog.logd("[resource_loader][background_download] onSuccess storyId: %s", nextId);
							}

							@Override
							public void onError(String url) {
								AppLog.logd("[resource_loader][background_download] onError storyId: %s", nextId);
							}

							@Override
							public void onProgress(int progress, int total) {
								AppLog.logd("[resource_loader][background_download] onProgress storyId: %s", nextId);
							}
						});
					}
				}
			}
		}
    
	}
}
