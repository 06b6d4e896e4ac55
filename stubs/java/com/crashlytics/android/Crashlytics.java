package com.crashlytics.android;

import android.content.Context;

import stubs.Calls;

/**
 * Stand-in for the Crashlytics crash reporter: start is only recorded in stubs.Calls; nothing is
 * reported.
 */
public class Crashlytics {

	public static void start(Context context) {
		Calls.record("Crashlytics.start");
	}
}
