package jp.appAdForce.android;

import android.content.Context;

import stubs.Calls;

/**
 * Stand-in for the Fox (Force Operation X) ad SDK's AdManager: conversions are only recorded in
 * stubs.Calls.
 */
public class AdManager {

	public AdManager(Context context) {
		Calls.record("AdManager.<init>");
	}

	public void sendConversion(String url) {
		Calls.record("AdManager.sendConversion " + url);
	}
}
