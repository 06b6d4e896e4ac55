/*
 * Parses one SKU details JSON string into sku, title and display price, and keeps the raw string
 * for callers that need other fields.
 */
package jp.dorravel.lib.payment.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SKU details as the billing service returns them (getSkuDetails), one JSON object per SKU.
 */
public class SkuInfo {
	private String mSku;
	private String mTitle;
	private String mPrice;
	private String mJson;

	public SkuInfo(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		// Missing keys do not throw: each absent field becomes an empty string, and only text that
		// is not a JSON object makes the constructor throw JSONException.
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	/** 表示用の価格 (通貨記号付き)
	 */
	public String getPrice() {
		return mPrice;
	}

	public String getOriginalJson() {
		return mJson;
	}
}
