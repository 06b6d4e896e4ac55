/*
 * App network setting whose push token is the GCM registration id that GCMRegistrar reports for
 * its context.
 */
package jp.dorravel.novel.otome.client;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import jp.dorravel.framework.maidengine.client.NetworkClientSetting;

public class AppClientSetting extends NetworkClientSetting {
	public AppClientSetting(Context context) {
		super(context);
	}

	@Override
	public String getPushToken() {
		return GCMRegistrar.getRegistrationId(getContext());
	}
}
