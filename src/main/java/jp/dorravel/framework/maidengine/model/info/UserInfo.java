/*
 * Gathers user identifiers at construction: the uuid from the stored AuthInfo and the invite id
 * from a private shared-preferences store.
 */
package jp.dorravel.framework.maidengine.model.info;

import android.content.Context;

import com.google.gson.annotations.Expose;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;

/**
 * What the app keeps of the user: the uuid of the saved AuthInfo and the invite id saved from the
 * my page JSON.
 */
public class UserInfo extends JsonSerializeObject {
    // The store the app's MyPageJson saves the invite id to.
    private static final String INVITE_PREF_NAME = "pref";
    private static final String INVITE_PREF_KEY = "guid";

    @Expose
    private String uuid;

    @Expose
    private String invite_id;

    public UserInfo(Context context) {
        // AuthInfo.load must return an object here, or construction throws NullPointerException.
        uuid = AuthInfo.load(context).getUuid();
        // Null when nothing is saved under the key; a null invite_id is then left out of the JSON,
        // since the shared builder does not serialize nulls.
        invite_id = context.getSharedPreferences(INVITE_PREF_NAME, Context.MODE_PRIVATE).getString(INVITE_PREF_KEY, null);
    }
}
