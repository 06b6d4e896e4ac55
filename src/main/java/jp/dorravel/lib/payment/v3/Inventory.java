/*
 * Keeps two maps keyed by SKU, one of SkuInfo details and one of owned PurchaseData, filled
 * through addSkuInfo and addPurchase. Adding another entry for the same SKU replaces the earlier
 * one. The list getters return new ArrayLists, so changing a returned list leaves the maps
 * untouched. Their order follows HashMap iteration, not the order entries were added.
 */
package jp.dorravel.lib.payment.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the results of an inventory query, including all owned items and their purchase data,
 * as well as SKU details.
 */
public class Inventory {
	/**
	 * Package-private, so classes in this package can also fill or read the maps directly.
	 */
	Map<String, SkuInfo> mSkuMap = new HashMap<String, SkuInfo>();
	Map<String, PurchaseData> mPurchaseMap = new HashMap<String, PurchaseData>();

	/** 指定SKUの詳細情報を取得
	 */
	public SkuInfo getSkuInfo(String sku) {
		return mSkuMap.get(sku);
	}

	/** 指定SKUのアイテム所持情報を取得
	 */
	public PurchaseData getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/** 指定SKUの所持情報が取得可能かを取得
	 */
	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** 指定SKUの詳細情報が取得可能かを取得
	 */
	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	/** 指定SKUの所持情報を消す
	 */
	public void erasePurchase(String sku) {
		// The containsKey check only skips a remove that would change nothing.
		if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
	}

	/** すべての所持してるSKUアイテムを取得
	 */
	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (PurchaseData p : mPurchaseMap.values()) {
			// Matching uses String.equals, so it is exact and case-sensitive.
			if (p.getItemType().equals(itemType))
				result.add(p.getSku());
		}
		return result;
	}

	/**
	 * 所持アイテムのリストを、指定したフィルターをかけて取得します
	 */
	public List<PurchaseData> getFilteredPurchases(InventoryFilter filter) {
		List<PurchaseData> result = new ArrayList<PurchaseData>();
		// A null filter means no filtering: the result is the same as getAllPurchases.
		if (filter == null) {
			result = getAllPurchases();
		} else {
			if (mPurchaseMap != null && !mPurchaseMap.isEmpty()) {
				for (PurchaseData p : mPurchaseMap.values()) {
					if (filter.isMatch(p)) {
						result.add(p);
					}
				}
			}
		}
		return result;
	}

	/**
	 * すべての所持アイテムのリストを取得します
	 */
	public List<PurchaseData> getAllPurchases() {
		return new ArrayList<PurchaseData>(mPurchaseMap.values());
	}

	/**
	 * すべての登録されたSKUアイテムの詳細を取得します
	 */
	public List<SkuInfo> getAllSkuInfo() {
		return new ArrayList<SkuInfo>(mSkuMap.values());
	}

	public interface InventoryFilter {
		boolean isMatch(PurchaseData purchase);
	}

	public void addSkuInfo(SkuInfo d) {
		mSkuMap.put(d.getSku(), d);
	}

	public void addPurchase(PurchaseData p) {
		// Keyed by the purchase's own SKU, which is the key getPurchase and hasPurchase look up.
		mPurchaseMap.put(p.getSku(), p);
	}
}
