package com.unicon_ltd.konect.sdk;

import stubs.Calls;

/**
 * Stand-in for the Konect push SDK's service: only the notification icon is asked of it, which is
 * the app's own icon (from the context given to KonectNotificationsAPI.initialize).
 */
public class KonectNotificationsService {

	public static int getIconResourceId() {
		Calls.record("KonectNotificationsService.getIconResourceId");
		return KonectNotificationsAPI.sContext.getApplicationInfo().icon;
	}
}
