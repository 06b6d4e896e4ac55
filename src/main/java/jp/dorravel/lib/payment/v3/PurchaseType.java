/*
 * Lists the two billing item types; InAppPurchaseTask passes type.toString() to launchPurchaseFlow
 * and compares it with purchase item types.
 */
package jp.dorravel.lib.payment.v3;

/**
 * Item types of in-app billing v3. The names are the billing item type strings, so toString()
 * gives the value the billing service expects.
 */
public enum PurchaseType {
	inapp,
	subs,
}
