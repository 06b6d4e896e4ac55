/*
 * Keeps a per-install identity, made of a random UUID, a hashed device id and a timestamp, stored
 * as JSON in the default SharedPreferences under one key. getInstance and load return the stored
 * record when one exists and otherwise build a fresh one. update refreshes the timestamp, save
 * writes the JSON produced by toString, and toEncryptedJson passes that same JSON through
 * Security. A single Gson builder with a fixed date format is used for both writing and reading,
 * so stored timestamps read back in the same form.
 */
package jp.dorravel.framework.maidengine.model.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import jp.dorravel.framework.maidengine.model.json.JsonDateSerializer;
import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.framework.maidengine.util.Security;

/**
 * User info
 */
public class AuthInfo extends JsonSerializeObject {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String PREF_SAVE_KEY = "auth_info";

    @Expose
    private String device_id;

    @Expose
    private Date timestamp;

    @Expose
    private String uuid;

    private Context mContext;

    private AuthInfo(Context context) {
        mContext = context;
        init(context);
    }

    public static AuthInfo getInstance(Context context) {
        return load(context);
    }

    private void init(Context context) {
        uuid = UUID.randomUUID().toString();
        timestamp = new Timestamp(System.currentTimeMillis());
        device_id = readDeviceId(context);
    }

    public void update() {
        timestamp = new Timestamp(System.currentTimeMillis());
    }

    public void save() {
        String data = toString();
        // commit writes synchronously, so the data is stored before save returns.
        pref(mContext).edit().putString(PREF_SAVE_KEY, data).commit();
    }

    public static AuthInfo load(Context context) {
        String json = pref(context).getString(PREF_SAVE_KEY, null);
        AuthInfo info = null;
        if (json == null) {
            // A fresh instance is not persisted here, so every load before the first save
            // generates a new UUID.
            info = new AuthInfo(context);
        } else {
            info = getGsonBuilder().create().fromJson(json, AuthInfo.class);
            // Gson leaves mContext null, and save and toEncryptedJson need it.
            info.setContext(context);
        }

        return info;
    }

    private static SharedPreferences pref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String readDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null, in which case manufacturer, device and serial joined by
        // commas stand in as the raw id.
        String rawId = tm.getDeviceId();
        if (rawId == null) {
            rawId = TextUtils.join(",",
                    new String[]{
                            Build.MANUFACTURER,
                            Build.DEVICE,
                            Build.SERIAL
                    });
        }
        // Only the hash is kept, so the raw identifier is never serialized.
        return Security.getHash(rawId);
    }

    public String toEncryptedJson() {
        String raw = toString();
        String encrypted = Security.getEncryptData(mContext, "YOUR_SECRET_KEY_", raw);
        return encrypted;
    }

    @Override
    public String toString() {
        return getGsonBuilder().create().toJson(this);
    }

    public static GsonBuilder getGsonBuilder() {
        // The same format is set both as the Gson date format and on the registered
        // JsonDateSerializer for Date fields.
        return JsonSerializeObject.getGsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .registerTypeAdapter(Date.class, new JsonDateSerializer().addFormat(DATE_FORMAT));
    }

    public String getUuid() {
        return uuid;
    }

    public String getDeviceId() {
        return device_id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }
}
