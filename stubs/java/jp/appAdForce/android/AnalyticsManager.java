package jp.appAdForce.android;

import android.content.Context;

import stubs.Calls;

/**
 * Stand-in for the Fox ad SDK's AnalyticsManager: sessions and events are only recorded in
 * stubs.Calls.
 */
public class AnalyticsManager {

	public static void sendStartSession(Context context) {
		Calls.record("AnalyticsManager.sendStartSession");
	}

	public static void sendEvent(Context context, String action, String orderId, String productId,
			String productName, float unitPrice, int count) {
		Calls.record("AnalyticsManager.sendEvent " + action + " " + orderId + " " + productId + " "
				+ productName + " " + unitPrice + " " + count);
	}
}
