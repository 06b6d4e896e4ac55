/*
 * Drives the Noah SDK for one Activity: connecting with the fixed app and action ids, showing a
 * banner once, opening offer and reward screens, and handling the SDK's result callbacks. onResume
 * reconnects; on result 900 (labelled SUCCESS by getResultString) onConnect fetches the banner if
 * the noah_banner flag is still false and passes a non-empty stored invite id to Noah as the GUID.
 * Failures (901) on connect, reward view and commit are retried up to RETRY_MAX times, each with
 * its own counter. Banner, offer, reward and banner-wall requests are posted to the UI thread
 * through LivedActivityRunnable, and the banner flag lives in the private "pref" preferences file.
 */
package jp.dorravel.novel.otome.client.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.client.AppResourceLoader;
import jp.dorravel.novel.otome.model.json.MyPageJson;
import jp.dorravel.novel.otome.model.json.ProxyMyPageJson;
import jp.dorravel.novel.otome.util.LivedActivityRunnable;
import jp.noahapps.sdk.Noah;

/**
 * Noah SDK wrapper.
 * 
 */
public class NoahClient {
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String SECRET_KEY = "YOUR_SECRET_KEY";
	private static final String ACTION_ID   = "YOUR_ACTION_ID";

	private static final String KEY_NOAH_BANNER = "noah_banner";
	private static final String PREFERENCE_NAME = "pref";

	public static String URL_MY_PATH = "/my/";

	public static final int RETRY_MAX = 3;
	/**
	 * Static, so it is shared by every instance and kept between init and onResume.
	 */
	private static boolean DEBUG_MODE = false;

	private final Activity mActivity;

	private String getAppId() {
		return APP_ID;
	}

	private String getSecretKey() {
		return SECRET_KEY;
	}

	private String getActionId() {
		return ACTION_ID;
	}

	private String getGameUserId() {
		return mGameUserId;
	}
	/**
	 * Stays null until setGameUserId loads an invite id; startOfferActivity passes whatever value
	 * it holds at that moment.
	 */
	private String mGameUserId = null;

	/**
	 * Each counter counts 901 results for one callback and returns to 0 once RETRY_MAX is passed;
	 * the connect and commit counters also return to 0 on success.
	 */
	private int onConnectRetryNum = 0;
	private int onRewardViewRetryNum = 0;
	private int onCommitRetryNum = 0;

	private View mBanner;
	private LinearLayout mLinearLayout;

	public NoahClient(Activity activity) {
		mActivity = activity;
	}

	@SuppressWarnings("deprecation")
	public void init() {
		// Reads the debug flag from the admob_noah boolean resource before any connect.
		DEBUG_MODE = mActivity.getResources().getBoolean(R.bool.admob_noah);

		Noah.setDebugMode(DEBUG_MODE);

		SharedPreferences pref = mActivity.getSharedPreferences(PREFERENCE_NAME,
				Activity.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();

		// Clearing the flag on every init lets the banner be fetched again on the next successful
		// connect.
		editor.putBoolean(KEY_NOAH_BANNER, false);

		editor.commit();
	}

	public void connectAndCommit() {
		// アプリIDとアプリ起動のアクションIDを指定してnoahにコネクト
		Noah.connect(mActivity, getAppId(), getSecretKey(), 0,
				getActionId());
	}

	public void getBanner() {
		mActivity.runOnUiThread(new LivedActivityRunnable(mActivity) {
			@Override
			protected void runOnLivedActivity() {
				// The container is looked up each run from the Activity's current layout.
				mLinearLayout = (LinearLayout) mActivity
						.findViewById(R.id.noah_banner_fragment);

				// 配置するViewの幅、高さをLayoutParamsに指定。実際のデバイスの大きさに合わせる
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// 配置するViewを水平中央・下側に配置
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// バナーの出現効果を設定
				Noah.setBannerEffect(401);
				mBanner = Noah.getBanner(100);

				if (mBanner != null) {
					// Skips re-adding when this banner is already the container's child, so
					// repeated calls do not stack or re-add the same view.
					if (mBanner.getParent() != mLinearLayout) {
						AppLog.logd("show getBanner");
						mLinearLayout.removeAllViews();
						mLinearLayout.setLayoutParams(params);
						mLinearLayout.addView(mBanner);
					}
				}
			}
		});

	}

	public void closeBanner() {
		// The flag is set even when no banner was ever fetched, so later connects stop asking for
		// one until init clears it.
		setBannerShowen();

		// バナー未取得の場合は何もしない
		if (mBanner != null && mLinearLayout != null) {
			Noah.closeBanner();
			mBanner.setVisibility(View.GONE);
			mLinearLayout.removeAllViews();
		}
	}

	@SuppressWarnings("deprecation")
	public void setBannerShowen() {
		SharedPreferences pref = mActivity.getSharedPreferences(PREFERENCE_NAME,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_NOAH_BANNER, true);
		editor.commit();
	}

	@SuppressWarnings("deprecation")
	public boolean isBannerShowen() {
		SharedPreferences pref = mActivity.getSharedPreferences(PREFERENCE_NAME,
				Activity.MODE_PRIVATE);
		return pref.getBoolean(KEY_NOAH_BANNER, false);
	}

	public void startOfferActivity() {
		RunnableStartOfferActivity runnable = new RunnableStartOfferActivity(mActivity);
		// The guid is copied into the runnable now, not when it runs on the UI thread.
		runnable.setGuid(mGameUserId);
		mActivity.runOnUiThread(runnable);
	}

	private class RunnableStartOfferActivity extends LivedActivityRunnable {
		private String guid;

		@SuppressWarnings("unused")
		private void setGuid(String guid){
			this.guid = guid;
		}
		@SuppressWarnings("unused")
		private String getGuid(){
			return guid;
		}

		public RunnableStartOfferActivity(Activity activity) {
			super(activity);
		}
		@Override
		public void runOnLivedActivity() {
			Noah.startOfferActivity(guid, 4);
		}
	}

	public void showNewReward() {
		mActivity.runOnUiThread(new LivedActivityRunnable(mActivity) {
			@Override
			protected void runOnLivedActivity() {
				Noah.getRewardView();
			}
		});
	}

	public void noahShowBanner2() {
		AppLog.logd("[TEST]Banner2");
		MyPageJson json = new MyPageJson();
		json.load(mActivity.getApplicationContext());

		// The offer screen opens only when the stored page data holds an invite id.
		if (json.getInviteId() != null) {
			startOfferActivity();
		}
	}

	public void noahShowBanner3() {
		AppLog.logd("[TEST]Banner3 チケットきれ");
		MyPageJson json = new MyPageJson();
		json.load(mActivity.getApplicationContext());

		if (json.getInviteId() != null) {
			startOfferActivity();
		}
	}

	public void updateInviteId() {
		final Context context = mActivity.getApplicationContext();

		AppConfigConnector config = AppConfigConnector.getInstance();
	 	// A response whose content is present is saved through its own save method; a null
	 	// response or content is logged and dropped, and a network error is only logged.
	 	String url = config.getResourceUrl() + NoahClient.URL_MY_PATH;

		AppResourceLoader.getInstance(context).requestProxyJson(
				ProxyMyPageJson.class, url, "json/my.json",
				new Response.Listener<ProxyMyPageJson>() {
					@Override
					public void onResponse(ProxyMyPageJson response) {
						AppLog.logd("[main_activity] mypage access success");
						if (response == null
								|| response.getContent() == null) {
							AppLog.loge("[main_activity] invite id response has no id.");
							return;
						} else {
							AppLog.logd("[main_activity] invite id : %s",
									response.getContent().getInviteId());
						}
						response.getContent().save(context);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.loge("[main_activity] mypage access failed.");
					}
				});

		AppResourceLoader.getInstance(context).start();
	}

	public void setGameUserId(){
		MyPageJson json = new MyPageJson();
		json.load(mActivity.getApplicationContext());

		mGameUserId = json.getInviteId();

		AppLog.logd("[noah_client] setguid : ",mGameUserId);

		// An empty or null invite id is kept in mGameUserId but never passed to Noah.setGUID.
		if (mGameUserId != null && !mGameUserId.equals("")) {
			Noah.setGUID(mGameUserId); // Noah SDKにGUIDを設定

			AppLog.logd("[noah_client] GameUserId -> "+mGameUserId);
		} else {
			AppLog.logd("[noah_client] GameUserId is void");
		}
	}

	public void startBannerWallActivity() {
		mActivity.runOnUiThread(new LivedActivityRunnable(mActivity) {
			@Override
			protected void runOnLivedActivity() {
				Noah.startBannerWallActivity(4);
			}
		});
	}

	/**
	 * getNewRewardNum, hasNewOffer and getOfferFlag pass straight through to the Noah static
	 * state.
	 */
	public int getNewRewardNum(){
		return Noah.getRewardNum();
	}

	public boolean hasNewOffer(){
		return Noah.hasNewOffer();
	}

	public boolean getOfferFlag(){
		return Noah.getOfferFlag();
	}

	public void onPause() {
		Noah.onPause();
	}

	/**
	 * Reapplies the static debug flag and reconnects on each resume; the outcome arrives in
	 * onConnect.
	 */
	public void onResume() {
		Noah.setDebugMode(DEBUG_MODE);
		connectAndCommit();
	}

	public void on15minutes(){}

	/**
	 * Noah SDKの接続結果を受け取る
	 * @param result SDKコネクトの結果
	 */
	public void onConnect(int result) {
		switch (result) {
		case 900:
			// Result 900: reset retries, fetch the banner only if not yet marked shown, then hand
			// the GUID to Noah.
			onConnectRetryNum = 0;

			if(!isBannerShowen()) getBanner();

			setGameUserId();

			break;
		case 901:
			// 3回までconnectAndCommitを再試行する
			if (onConnectRetryNum < RETRY_MAX) {
				onConnectRetryNum++;
				connectAndCommit();
			} else {
				onConnectRetryNum = 0;
			}
			break;
		}
	}

	public void onDelete(int result) {
	}

	public void onBannerView(int result, View view) {
	}

	public void onRewardView(int result, View view) {
		switch (result) {
		case 900:
			// On success the SDK's reward view replaces whatever the reward container held.
			LinearLayout layout = (LinearLayout) mActivity.findViewById(R.id.noah_reward_fragment);
			layout.removeAllViews(); 
			layout.addView(view);
			break;
		case 901:
			// リワード報酬、最大3回リトライ
			if (onRewardViewRetryNum < RETRY_MAX) {
				onRewardViewRetryNum++;
				showNewReward();
			} else {
				onRewardViewRetryNum = 0;
			}
			break;
		}
	}

	public void onCommit(int result, String action_id) {
		switch (result) {
		case 900:
			onCommitRetryNum = 0;
			break;
		case 901:
			// コミット失敗時、最大3回リトライ
			if (onCommitRetryNum < RETRY_MAX) {
				onCommitRetryNum++;
				// A retry recommits with the same action id used in connectAndCommit.
				Noah.commit(getActionId());
			} else {
				onCommitRetryNum = 0;
			}
			break;
		}
	}

	public void onGUID(int result) {
		switch (result) {
		case 900:
			// Once the GUID is accepted, the SDK state is written to the debug log.
			noahStatus();
			break;
		}
	}

	public void onPurchased(int result, List<String> goods_list){
	}

	public void onReview(int result) {
	}
	public void onGetPoint(int result, int point) {
	}
	public void onUsedPoint(int result, int point) {
	}
	public void onBanner(int result) {
		AppLog.logd("show getBanner result" + result);

		switch (result) {
		// 900 marks the banner shown so later connects skip getBanner; 901 asks again only while
		// the flag is unset, with no retry counter.
		case 900:
			AppLog.logd("show getBanner success");
			setBannerShowen();
			break;

		case 901:
			if(!isBannerShowen()) getBanner();

			break;
		}
	}

	/**
	 * Maps SDK result codes to labels; any code not listed gives "UNKNOWN".
	 */
	private String getResultString(int result) {
		String resultStr;
		switch (result) {
		case 900:
			resultStr = "SUCCESS";
			break;
		case 901:
			resultStr = "FAILURE";
			break;
		case 902:
			resultStr = "TOUCHED";
			break;
		case 903:
			resultStr = "CLOSE";
			break;
		case 904:
			resultStr = "CHANGED";
			break;
		case 800:
			resultStr = "UNCONNECTED";
			break;
		case 600:
			resultStr = "COMMIT OVER";
			break;
		case 700:
			resultStr = "LACK OF POINT";
			break;
		case 701:
			resultStr = "MISMATCHING";
			break;
		default:
			resultStr = "UNKNOWN";
			break;
		}
		return resultStr;
	}

	@SuppressWarnings("deprecation")
	public void noahStatus() {
		AppLog.logd("[NoahController]SDK VERSION: 1.4.2");
		AppLog.logd("[NoahController]APP ID     : " + getAppId());
		AppLog.logd("[NoahController]OFFER ID   : " + getActionId());
		AppLog.logd("[NoahController]GUID       : " + getGameUserId());
		AppLog.logd("[NoahController]DEBUG MODE : " + Noah.isDebugMode());
		AppLog.logd("[NoahController]NOAH ID    : " + Noah.getNoahID());
		AppLog.logd("[NoahController]CHECK TOKEN: " + Noah.getValidityCheckToken());
		AppLog.logd("[NoahController]BANNER     : " + Noah.getBannerFlag());
		AppLog.logd("[NoahController]BANNER WALL: " + Noah.getBannerWallFlag());
		AppLog.logd("[NoahController]OFFER      : " + Noah.getOfferFlag());
		AppLog.logd("[NoahController]SHOP       : " + Noah.getShopFlag());
		AppLog.logd("[NoahController]REVIEW     : " + Noah.getReviewFlag());
		AppLog.logd("[NoahController]REWARD     : " + Noah.getRewardFlag());
		AppLog.logd("[NoahController]NEW OFFER  : " + Noah.hasNewOffer());
	}

}
