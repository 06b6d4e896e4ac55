/*
 * Holds payment settings: the Base64 public key string read from the payment_public_key resource,
 * and a fixed list of SKU IDs made of seven credit items followed by three subscription tiers.
 */
package jp.dorravel.novel.otome.payment;

import android.content.Context;

import jp.dorravel.novel.otome.R;

public class PaymentSettings {

    private static String[] sSkuInitialArrays = {
            "jp.dorravel.otome.item.credit.135",
            "jp.dorravel.otome.item.credit.68",
            "jp.dorravel.otome.item.credit.40",
            "jp.dorravel.otome.item.credit.26",
            "jp.dorravel.otome.item.credit.15",
            "jp.dorravel.otome.item.credit.6",
            "jp.dorravel.otome.item.credit.1",
            "jp.dorravel.otome.item.subscription.bronze",
            "jp.dorravel.otome.item.subscription.silver",
            "jp.dorravel.otome.item.subscription.gold",
    };

    public static String getBase64PublicKey(Context context) {
        return context.getString(R.string.payment_public_key);
    }

    /**
     * Returns the static array itself, so a caller that changes an element changes it for every
     * later caller.
     */
    public static String[] getInitialSkuArrays() {
        return sSkuInitialArrays;
    }

}
