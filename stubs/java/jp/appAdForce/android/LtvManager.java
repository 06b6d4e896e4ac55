package jp.appAdForce.android;

import stubs.Calls;

/**
 * Stand-in for the Fox ad SDK's LtvManager: LTV conversions are only recorded in stubs.Calls.
 */
public class LtvManager {

	public LtvManager(AdManager adManager) {
		Calls.record("LtvManager.<init>");
	}

	public void sendLtvConversion(int conversionId) {
		Calls.record("LtvManager.sendLtvConversion " + conversionId);
	}
}
