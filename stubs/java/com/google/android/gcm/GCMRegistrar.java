package com.google.android.gcm;

import android.content.Context;

import stubs.Calls;

/**
 * Stand-in for the GCM client library's GCMRegistrar. Nothing here registers the device, so the
 * registration id is always "" (not registered).
 */
public class GCMRegistrar {

	/**
	 * The context goes unused here, while GCMRegistrar reads the stored id through it.
	 */
	public static String getRegistrationId(Context context) {
		Calls.record("GCMRegistrar.getRegistrationId");
		return "";
	}
}
