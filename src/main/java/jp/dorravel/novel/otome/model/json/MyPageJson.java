/*
 * Holds the invite code that JSON maps from invite_id, and keeps it in the private preferences
 * file named pref under the key guid. save writes the current value, load replaces the field with
 * the stored value, and clear empties the whole file. Each of these returns this, so calls can be
 * chained.
 */
package jp.dorravel.novel.otome.model.json;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.framework.maidengine.util.AppLog;

/**
 * マイページ用JSON
 *
 */
public class MyPageJson extends JsonSerializeObject {

    /**
     * プリファレンスKey
     */
    public static String KEY_PREFERENCE = "pref";

    /**
     * プリファレンスKey(招待コード)
     */
    public static String KEY_INVITE_ID = "guid";

    /**
     * 招待コード
     */
    @Expose
    @SerializedName("invite_id")
    private String inviteId;

    /**
     * 招待コードを取得します。
     * 
     * @return inviteId
     */
    public String getInviteId() {
        return inviteId;
    }

    /**
     * 招待コードを設定します。
     * 
     * @param inviteId
     *            inviteId
     */
    public void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }

    /**
     * マイページJsonをsaveします。
     * 
     * @param c
     *            コンテキスト
     * @return {@linkplain MyPageJson}
     */
    public MyPageJson save(Context c) {
        SharedPreferences pref = pref( c );
        // commit writes synchronously, so a load that runs right after sees the new value. Under
        // the SharedPreferences contract, a null inviteId removes the key instead of storing a
        // value.
        pref.edit().putString( KEY_INVITE_ID, this.inviteId ).commit();
        AppLog.logd( "[my_json] inviteId : " + inviteId );
        return this;
    }

    /**
     * 招待コードをloadします。
     *
     * @param c
     *            コンテキスト
     * @return {@linkplain MyPageJson}
     */
    public MyPageJson load(Context c) {
        SharedPreferences pref = pref( c );
        // If nothing was saved or the file was cleared, the field becomes null.
        this.setInviteId( pref.getString( KEY_INVITE_ID, null ) );
        return this;
    }

    /**
     * クリアします。
     *
     * @param c
     *            コンテキスト
     * @return {@linkplain MyPageJson}
     */
    public MyPageJson clear(Context c) {
        // This removes every key in the pref file, not only guid.
        pref( c ).edit().clear().commit();
        return this;
    }

    /**
     * プリファレンスを取得します。
     *
     * @param c
     *            コンテキスト
     * @return {@linkplain SharedPreferences}
     */
    private static SharedPreferences pref(Context c) {
        // The file name is read from the non-final KEY_PREFERENCE at each call, so changing that
        // field moves all later saves and loads to another file.
        return c.getSharedPreferences( KEY_PREFERENCE, Context.MODE_PRIVATE );
    }
}
