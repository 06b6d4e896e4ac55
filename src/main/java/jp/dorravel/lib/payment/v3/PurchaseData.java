/*
 * Parses one purchase JSON string into the fields the tasks use (type, order id, sku, state,
 * token) and keeps the raw string unchanged, so it can be logged, stored or encrypted and sent on
 * whole.
 */
package jp.dorravel.lib.payment.v3;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import jp.dorravel.framework.maidengine.util.Security;

/**
 * A purchase as the billing service returns it (INAPP_PURCHASE_DATA): the original JSON, and the
 * values read from it.
 */
public class PurchaseData {
	private static final String ENCRYPT_KEY = "YOUR_SECRET_KEY_";

	private String mItemType;
	private String mOrderId;
	private String mSku;
	private int mPurchaseState;
	private String mToken;
	private String mOriginalJson;

	/**
	 * Throws JSONException when jsonPurchaseInfo is not a JSON object.
	 */
	public PurchaseData(String itemType, String jsonPurchaseInfo) throws JSONException {
		// The item type is supplied by the caller, not read from the JSON; the inapp filter of
		// InAppPurchaseTask compares it with PurchaseType.inapp.toString().
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		// optString and optInt do not throw on a missing key: a missing orderId or productId gives
		// an empty string and a missing purchaseState gives 0.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		// The token is read from "token" when that key is present, otherwise from "purchaseToken";
		// with neither key it is the empty string.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalData() {
		return mOriginalJson;
	}

	/** 購入情報の元データを暗号化して取得 (購入状態の確認 API に送る)
	 */
	public String getEncryptedOriginalData(Context context) {
		// Encryption is delegated to Security with the class's fixed key, and the input is the
		// untouched original JSON, not a rebuild from the parsed fields.
		return Security.getEncryptData(context, ENCRYPT_KEY, mOriginalJson);
	}

	@Override
	public String toString() {
		return "PurchaseData(type:" + mItemType + "):" + mOriginalJson;
	}
}
