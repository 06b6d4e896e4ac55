/*
 * Sends install conversions, fixed-number LTV events and in-app purchase events through the
 * AdManager, LtvManager and AnalyticsManager classes, all given the Activity context held here.
 * Purchase reporting is split in two: savePurchaseData stores the purchase JSON from an intent
 * with its sent flag cleared, and sendPurchaseData later reads it, looks up the SKU title and
 * price, sends one event for a successful purchase state and sets the flag. Both steps, and the
 * once-only first-day check, share the private preferences file named "pref".
 */
package jp.dorravel.novel.otome.client.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.framework.maidengine.util.FormatCheck;
import jp.dorravel.lib.payment.v3.SkuInfo;
import jp.dorravel.lib.payment.v3.task.SkuListTask;
import jp.dorravel.novel.otome.payment.PaymentSettings;

import org.json.JSONObject;

/**
 * コンバージョン管理.
 * 
 */
public class FoxClient {
	private static final String CONVERSION_VALUE = "default";

	private static int EVENT_VALUE_TUTORIAL_END = 2037;
	private static int EVENT_VALUE_FIRST_DAY_SCENARIO = 2038;
	private static int EVENT_VALUE_BUY_GOLD = 2039;
	private static int EVENT_VALUE_BUY_SLIVER = 2040;
	private static int EVENT_VALUE_BUY_BRONZE = 2041;

	private static final String PREFERENCE_NAME = "pref";
	private static final String KEY_FIRST_DAY_SCENARIO_CHECKED = "end_first_day_scenario";

	public static final String KEY_PREF_INAPP_PURCHASE_DATA = "__foxclient__.inapp_purchase_data";
	public static final String KEY_PREF_INAPP_PURCHASE_DATA_SENDED = "__foxclient__.inapp_purchase_data.sended";

	private AdManager mAdManager;
	private LtvManager mLtvManager;

	private Context mContext;

	private static final String KEY_INTENT_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String KEY_INTENT_PRODUCT_ID = "productId";
	private static final String KEY_INTENT_PURCHASE_STATE = "purchaseState";
	private static final String KEY_INTENT_ORDER_ID = "orderId";
	private static final Integer VALUE_INTENT_PURCHASE_STATE_SUCCESS = 0;

	/**
	 * Only an Activity is accepted; any other Context throws before the managers are built.
	 */
	public FoxClient(Context context) {
		mContext = context;

		if (!(mContext instanceof Activity)) {
			throw new RuntimeException("FoxClient needs activity instance.");
		}

		init();
	}

	public void init() {
		mAdManager = new AdManager(mContext);
		// LtvManager wraps this AdManager, so calling init again replaces both together.
		mLtvManager = new LtvManager(mAdManager);
	}

	public void foxResume() {
		AnalyticsManager.sendStartSession(mContext);
	}

	public void sendConversion() {
		mAdManager.sendConversion(CONVERSION_VALUE);
	}

	/**
	 * チュートリアル終了時に呼び出す
	 */
	public void tutorial_end() {
		mLtvManager.sendLtvConversion(EVENT_VALUE_TUTORIAL_END);
	}

	/**
	 * 初日のシナリオ終了時に呼び出す
	 */
	public void end_first_day_scenario() {
		// isAlreadyCheck returns true only on the call that first sets its flag, so this event
		// goes out at most once per stored preferences.
		if (this.isAlreadyCheck()) {
			AppLog.logd("[fox] send end_first_day_scenario");
			mLtvManager.sendLtvConversion(EVENT_VALUE_FIRST_DAY_SCENARIO);
		}
	}

	/**
	 * ゴールドコース購入時に呼び出す
	 */
	public void buy_gold() {
		mLtvManager.sendLtvConversion(EVENT_VALUE_BUY_GOLD);
	}

	/**
	 * シルバーコース購入時に呼び出す
	 */
	public void buy_sliver() {
		mLtvManager.sendLtvConversion(EVENT_VALUE_BUY_SLIVER);
	}

	/**
	 * ブロンズコース購入時に呼び出す
	 */
	public void buy_bronze() {
		mLtvManager.sendLtvConversion(EVENT_VALUE_BUY_BRONZE);
	}

	/**
	 * Returns true only when the first-day flag was still unset, setting it as a side effect;
	 * every later call returns false.
	 */
	public boolean isAlreadyCheck() {
		boolean result = false;
		SharedPreferences pref = FoxClient.pref(mContext);

		if (pref.getBoolean(KEY_FIRST_DAY_SCENARIO_CHECKED, false) == false) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean(KEY_FIRST_DAY_SCENARIO_CHECKED, true);
			edit.commit();
			result = true;
		}

		return result;
	}

	public boolean savePurchaseData(Intent intent) {
		boolean result = false;

		if (intent != null) {
			String jsonString = intent
					.getStringExtra(KEY_INTENT_INAPP_PURCHASE_DATA);

			if (jsonString != null && FormatCheck.isJson(jsonString)) {
				// Overwrites any earlier stored purchase and clears the sent flag, so only the
				// newest purchase is pending.
				pref(mContext).edit()
						.putString(KEY_PREF_INAPP_PURCHASE_DATA, jsonString)
						.putBoolean(KEY_PREF_INAPP_PURCHASE_DATA_SENDED, false)
						.commit();

				result = true;
			}
		}

		return result;
	}

	public boolean sendPurchaseData() {
		AppLog.logd("[fox] sendPurchaseData");

		boolean result = false;

		SharedPreferences pref = pref(mContext);

		String jsonString = pref.getString(KEY_PREF_INAPP_PURCHASE_DATA, null);
		// Defaults to true, so with nothing saved yet the method returns false without reading the
		// JSON.
		Boolean isSent = pref.getBoolean(
				KEY_PREF_INAPP_PURCHASE_DATA_SENDED, true);

		if (isSent) {
			result = false;
		} else if (jsonString != null && FormatCheck.isJson(jsonString)) {
			try {
				JSONObject json = new JSONObject(jsonString);
				Integer purchaseState = json
						.getInt(KEY_INTENT_PURCHASE_STATE);
				String sku = json.getString(KEY_INTENT_PRODUCT_ID);
				String orderId = json.getString(KEY_INTENT_ORDER_ID);

				String eventName = "アイテム購入";

				if (sku == null) {
					// SKUが取得できない場合は何もできない
					AppLog.logd("[fox] sku is null");
					return false;
				}

				// 購入成功時のみ送信済みにする
				if (purchaseState != null
						&& purchaseState == VALUE_INTENT_PURCHASE_STATE_SUCCESS) {
					SkuInfo info = getSkuInfo(sku);

					// A missing SKU lookup result also leaves the flag unset for a later retry.
					if (info == null) {
						AppLog.logd("[fox] sku info is null");
						return false;
					}

					String itemName = info.getTitle();
					String priceString = info.getPrice();

					float price = parsePrice(priceString);

					// イベント送信
					sendEvent(mContext, eventName, orderId, sku, itemName, price, 1);

					// Marked sent only after sendEvent returns; an exception from parsing, lookup
					// or sending skips this and the method returns false.
					pref.edit()
							.putBoolean(KEY_PREF_INAPP_PURCHASE_DATA_SENDED, true)
							.commit();

					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	// actionName OPTIONAL 購入アクション種別（任意の文字列）
	// orderIdentifier OPTIONAL 購入処理毎に一意のユニークID（知っていれば記載）
	// productIdentifer REQUIRED 企画／商品IDもしくはアプリ内で使う商品IDなど（必須情報）
	// productName OPTIONAL 企画／商品名称もしくはアプリ内の商品名など
	// unitPrice REQUIRED 1アイテムの単価（必須情報）
	// count REQUIRED 購入アイテム数（必須情報）
	protected void sendEvent(Context context, String actionName, String orderIdentifier,
			String productIdentifer, String productName, float unitPrice,
			int count) {
		AppLog.logd("[fox] sendEvent %s %s %s %s %f %d", actionName,
				orderIdentifier, productIdentifer, productName, unitPrice,
				count);

		AnalyticsManager.sendEvent(context, actionName, orderIdentifier, productIdentifer,
				productName, unitPrice, count);
	}

	/**
	 * Builds a new SkuListTask with the app's public key on each call and asks it for this SKU's
	 * details.
	 */
	protected SkuInfo getSkuInfo(String sku) {
		SkuListTask task = new SkuListTask(mContext,
				PaymentSettings.getBase64PublicKey(mContext));
		return task.getSkuInfo(sku);
	}

	/**
	 * Opens the same private file every time, so all keys above live together in "pref".
	 */
	public static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	public static float parsePrice(String priceString) {
		float price = 0.0f;

		try {
			if (priceString != null) {
				// Drops everything except digits, dot, plus and minus, e.g. "$1,200.50" becomes
				// "1200.50" and parses to 1200.5; a string with no digits fails to parse and 0 is
				// returned.
				String newString = priceString.replaceAll("[^.\\+\\-\\d]", "");
				price = Float.valueOf(newString);
			}
		} catch (Exception e) {
			// 数値以外が渡された場合は0を返す。
			e.printStackTrace();
		}

		return price;
	}
}
