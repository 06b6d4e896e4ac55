package com.unicon_ltd.konect.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the Konect push SDK's callback interface: told when the app was launched from one
 * of its notifications (see KonectNotificationsAPI for the intent convention).
 */
public interface IKonectNotificationsCallback {

	void onLaunchFromNotification(String from, String message, JSONObject data);
}
