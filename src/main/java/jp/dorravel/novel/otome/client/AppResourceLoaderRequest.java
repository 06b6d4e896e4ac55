/*
 * Builds ResourceLoaderRequest objects that carry the app's extra HTTP headers and settings from
 * AppConfigConnector. createForAdventure derives both story URLs from the story id, while
 * createForPrefetch takes them from the caller. Both set the zip password and offset URL, and both
 * throw IllegalArgumentException when isValidRequestForAdventure rejects the result.
 */
package jp.dorravel.novel.otome.client;

import android.content.Context;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.framework.maidengine.client.ResourceLoaderRequest;

public class AppResourceLoaderRequest extends ResourceLoaderRequest {
	public AppResourceLoaderRequest(Context context) {
		super();
		// getAdditionalHttpHeaders is called with null, so only the map it returns is used.
		setHeaders(new AppClientSetting(context).getAdditionalHttpHeaders(null));
	}
	
	public static AppResourceLoaderRequest createForAdventure(Context context, String storyId) {
		AppResourceLoaderRequest request = new AppResourceLoaderRequest(context);
		request.setStoryId(storyId);
		
		request.setZipPassword(AppConfigConnector.getInstance().getZipFilePassword());
		request.setOffsetJsonUrl(AppConfigConnector.getInstance().getOffsetJsonUrl());
		
		request.setStoryJsonUrl(AppConfigConnector.getInstance().getStoryJsonUrl(storyId));
		request.setResourceListJsonUrl(AppConfigConnector.getInstance().getResourceListJsonUrl(storyId));
		
		// Checked after every field is set, so a value the check rejects makes creation fail at
		// once.
		if (!request.isValidRequestForAdventure()) {
			throw new IllegalArgumentException("[main_resource_loader_request] invalid request for adventure");
		}
		
		return request;
	}
	
	public static AppResourceLoaderRequest createForPrefetch(Context context, String storyId, String storyJsonUrl, String resourceListJsonUrl) {
		AppResourceLoaderRequest request = new AppResourceLoaderRequest(context);
		
		request.setZipPassword(AppConfigConnector.getInstance().getZipFilePassword());
		request.setOffsetJsonUrl(AppConfigConnector.getInstance().getOffsetJsonUrl());
		
		request.setStoryJsonUrl(storyJsonUrl);
		request.setResourceListJsonUrl(resourceListJsonUrl);
		request.setStoryId(storyId);

		// The prefetch variant uses the same adventure check, so caller-supplied URLs must pass it
		// too.
		if (!request.isValidRequestForAdventure()) {
			throw new IllegalArgumentException("[main_resource_loader_request] invalid request for adventure");
		}
		
		return request;
	}
}
