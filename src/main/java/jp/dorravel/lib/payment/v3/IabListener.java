/*
 * Groups the callback interfaces the billing helper calls when setup, a purchase, an inventory
 * query or a consume ends; the task classes implement them as anonymous classes to chain their
 * steps.
 */
package jp.dorravel.lib.payment.v3;

/**
 * Callbacks of IabHelper. Each is called on the main thread.
 */
public class IabListener {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, PurchaseData purchase);
	}

	/**
	 * The inventory is null when the query failed.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		/**
		 * The argument order differs from the purchase callback: the purchase comes first here and
		 * the result second.
		 */
		void onConsumeFinished(PurchaseData purchase, IabResult result);
	}
}
