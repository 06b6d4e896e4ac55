/*
 * Runs the banner ad service only while the launch counter in default shared preferences is zero,
 * then raises that counter by one on every call.
 */
package jp.dorravel.novel.otome.client.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bannerAdManager.BannerAdService;

public class BannerAdClient {
	private static final String KEY_LAUNCH_COUNT = "launch_count";

	/**
	 * 初回起動時のみバナー広告サービスを処理し、起動回数を加算する。
	 * 
	 * @param applicationContext
	 */
	public static void check(Context applicationContext) {
		if (BannerAdClient.isFirstTimeInstall(applicationContext)) {
			BannerAdService s = new BannerAdService(applicationContext);
			s.process();
		}

		// Counting happens after the first-launch check, so the very first call sees 0 and
		// processes; the next call sees 1 and skips.
		BannerAdClient.countUpLaunch(applicationContext);
	}

	private static boolean isFirstTimeInstall(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		int count = pref.getInt(KEY_LAUNCH_COUNT, 0);

		return count < 1;
	}

	private static void countUpLaunch(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		int count = pref.getInt(KEY_LAUNCH_COUNT, 0) + 1;

		pref.edit().putInt(KEY_LAUNCH_COUNT, count).commit();
	}
}
