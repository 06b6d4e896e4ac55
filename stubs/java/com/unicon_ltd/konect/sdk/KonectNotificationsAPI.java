package com.unicon_ltd.konect.sdk;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.Calls;

/**
 * Stand-in for the Konect push SDK's entry point. initialize keeps the context and the callback;
 * setupNotifications registers nothing. Calls are recorded in stubs.Calls.
 *
 * A launch from a notification is an intent with these extras (the start and the tests build it):
 * <ul>
 * <li>"from" (String, required): the sender; its presence marks the intent as from a notification;
 * <li>"message" (String): the notification's text;
 * <li>"data" (String): a JSON object given to the callback parsed; missing or not a JSON object,
 * the callback gets an empty one.
 * </ul>
 * processIntent hands such an intent to the callback once: it removes "from" afterwards, so the
 * next resume with the same intent reports nothing.
 */
public class KonectNotificationsAPI {
	public static final String EXTRA_FROM = "from";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_DATA = "data";

	static Context sContext;
	private static IKonectNotificationsCallback sCallback;

	public static void initialize(Context context, IKonectNotificationsCallback callback) {
		Calls.record("KonectNotificationsAPI.initialize");
		sContext = context;
		sCallback = callback;
	}

	public static void setupNotifications() {
		Calls.record("KonectNotificationsAPI.setupNotifications");
	}

	public static void processIntent(Intent intent) {
		String from = intent != null ? intent.getStringExtra(EXTRA_FROM) : null;
		Calls.record("KonectNotificationsAPI.processIntent " + from);
		if (from == null || sCallback == null) {
			return;
		}
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		JSONObject data;
		try {
			String json = intent.getStringExtra(EXTRA_DATA);
			data = json != null ? new JSONObject(json) : new JSONObject();
		} catch (JSONException e) {
			data = new JSONObject();
		}
		intent.removeExtra(EXTRA_FROM);
		sCallback.onLaunchFromNotification(from, message, data);
	}
}
