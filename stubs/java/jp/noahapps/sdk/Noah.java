package jp.noahapps.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

import stubs.Calls;

/**
 * Stand-in for the Noah ad/offer SDK: its static calls and the listener interfaces an activity
 * implements. Every call is recorded in stubs.Calls. connect keeps the activity and reports
 * SUCCESS to its OnConnectedListener; commit and setGUID report SUCCESS to that activity's
 * OnCommittedListener and OnGUIDListener. Reports are posted to the main thread, as the SDK's
 * callbacks arrive there. There is no banner (getBanner gives null), no offer and no reward;
 * screens (offer, banner wall) are not opened.
 */
public class Noah {
	public static final int SUCCESS = 900;

	private static boolean sDebugMode;
	private static Activity sActivity;

	public interface On15minutesListener {
		void on15minutes();
	}

	public interface OnBannerListener {
		void onBanner(int result);
	}

	public interface OnBannerViewListener {
		void onBannerView(int result, View view);
	}

	public interface OnCommittedListener {
		void onCommit(int result, String actionId);
	}

	public interface OnConnectedListener {
		void onConnect(int result);
	}

	public interface OnDeletedListener {
		void onDelete(int result);
	}

	public interface OnGUIDListener {
		void onGUID(int result);
	}

	public interface OnGetPointListener {
		void onGetPoint(int result, int point);
	}

	public interface OnPurchasedListener {
		void onPurchased(int result, List<String> productList);
	}

	public interface OnReviewListener {
		void onReview(int result);
	}

	public interface OnRewardViewListener {
		void onRewardView(int result, View view);
	}

	public interface OnUsePointListener {
		void onUsedPoint(int result, int point);
	}

	private static void post(Runnable report) {
		new Handler(Looper.getMainLooper()).post(report);
	}

	public static void setDebugMode(boolean debugMode) {
		Calls.record("Noah.setDebugMode " + debugMode);
		sDebugMode = debugMode;
	}

	public static boolean isDebugMode() {
		Calls.record("Noah.isDebugMode");
		return sDebugMode;
	}

	public static void connect(Activity activity, String appId, String secretKey, int mode, String actionId) {
		Calls.record("Noah.connect " + appId + " " + secretKey + " " + mode + " " + actionId);
		sActivity = activity;
		if (activity instanceof OnConnectedListener) {
			final OnConnectedListener listener = (OnConnectedListener) activity;
			post(new Runnable() {
				@Override
				public void run() {
					listener.onConnect(SUCCESS);
				}
			});
		}
	}

	public static void commit(final String actionId) {
		Calls.record("Noah.commit " + actionId);
		if (sActivity instanceof OnCommittedListener) {
			final OnCommittedListener listener = (OnCommittedListener) sActivity;
			post(new Runnable() {
				@Override
				public void run() {
					listener.onCommit(SUCCESS, actionId);
				}
			});
		}
	}

	public static void setGUID(String guid) {
		Calls.record("Noah.setGUID " + guid);
		if (sActivity instanceof OnGUIDListener) {
			final OnGUIDListener listener = (OnGUIDListener) sActivity;
			post(new Runnable() {
				@Override
				public void run() {
					listener.onGUID(SUCCESS);
				}
			});
		}
	}

	public static void setBannerEffect(int effect) {
		Calls.record("Noah.setBannerEffect " + effect);
	}

	public static View getBanner(int size) {
		Calls.record("Noah.getBanner " + size);
		return null;
	}

	public static void closeBanner() {
		Calls.record("Noah.closeBanner");
	}

	public static void startOfferActivity(String guid, int orientation) {
		Calls.record("Noah.startOfferActivity " + guid + " " + orientation);
	}

	public static void getRewardView() {
		Calls.record("Noah.getRewardView");
	}

	public static void startBannerWallActivity(int orientation) {
		Calls.record("Noah.startBannerWallActivity " + orientation);
	}

	public static int getRewardNum() {
		Calls.record("Noah.getRewardNum");
		return 0;
	}

	public static boolean hasNewOffer() {
		Calls.record("Noah.hasNewOffer");
		return false;
	}

	public static boolean getOfferFlag() {
		Calls.record("Noah.getOfferFlag");
		return false;
	}

	public static void onPause() {
		Calls.record("Noah.onPause");
	}

	public static String getNoahID() {
		Calls.record("Noah.getNoahID");
		return "";
	}

	public static String getValidityCheckToken() {
		Calls.record("Noah.getValidityCheckToken");
		return "";
	}

	public static boolean getBannerFlag() {
		Calls.record("Noah.getBannerFlag");
		return false;
	}

	public static boolean getBannerWallFlag() {
		Calls.record("Noah.getBannerWallFlag");
		return false;
	}

	public static boolean getShopFlag() {
		Calls.record("Noah.getShopFlag");
		return false;
	}

	public static boolean getReviewFlag() {
		Calls.record("Noah.getReviewFlag");
		return false;
	}

	public static boolean getRewardFlag() {
		Calls.record("Noah.getRewardFlag");
		return false;
	}
}
