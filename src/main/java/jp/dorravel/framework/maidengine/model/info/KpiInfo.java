/*
 * Derives a KPI id by appending a salt to the name of the first account of type ACCOUNT_TYPE and
 * hashing the result with SHA-256 into lower-case hex. The id is null when there is no such
 * account. Only kpiId is serialized, under the name "kpi_id".
 */
package jp.dorravel.framework.maidengine.model.info;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;

/**
 * KpiInfo model
 */
public class KpiInfo extends JsonSerializeObject {
    private static final String HASHING_SALT = "HASHING_SALT_PLACEHOLDER";
    private static final String ACCOUNT_TYPE = "com.google";

    @Expose
    @SerializedName("kpi_id")
    private String kpiId;

    public KpiInfo(Context context) {
        kpiId = KpiInfo.getDigestGmail(context);
    }

    public String getKpiId() {
        return kpiId;
    }

    public static String getDigestGmail(Context context) {
        String address = getGmail(context);
        return address != null ? KpiInfo.digestSha256Hex(address + HASHING_SALT) : null;
    }

    public static String digestSha256Hex(String message) {
        String result = null;
        try {
            // Message Digest
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so the hash depends on that encoding for
            // non-ASCII names.
            byte[] hashValue = digest.digest(message.getBytes());

            // Hex encode
            StringBuilder sb = new StringBuilder();
            for (byte b : hashValue) {
                // Each byte becomes two hex digits, with a negative byte such as -1 giving "ff",
                // so the 32-byte digest yields 64 characters.
                sb.append(String.format("%02x", b));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // If the algorithm is unavailable, result stays null and the caller gets null.
            e.printStackTrace();
        }

        return result;
    }

    public static String getGmail(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account account = getAccount(manager);
        return account == null ? null : account.name;
    }

    public static Account getAccount(AccountManager manager) {
        Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
        Account account = null;
        // The first entry in the order returned by AccountManager is used; with no accounts, null
        // is returned.
        if (accounts.length > 0) {
            account = accounts[0];
        }
        return account;
    }
}
