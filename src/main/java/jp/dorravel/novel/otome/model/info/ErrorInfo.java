/*
 * Collects an error report that serializes to JSON under the keys appInfo, userInfo, extraData and
 * purchaseLogs. The constructor fills user info, app info and every payment state record from the
 * given context, and extraData stays null until it is set. The purchase logs can also be rendered
 * on their own with the serializer that PaymentState supplies. mContext carries no @Expose
 * annotation, unlike the reported fields.
 */
package jp.dorravel.novel.otome.model.info;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.dorravel.framework.maidengine.model.info.AppInfo;
import jp.dorravel.framework.maidengine.model.info.UserInfo;
import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;

/**
 * エラー情報
 *
 */
public class ErrorInfo extends JsonSerializeObject {

    /**
     * アプリ情報
     */
    @Expose
    @SerializedName("appInfo")
    private AppInfo appInfo;

    /**
     * ユーザ情報
     */
    @Expose
    @SerializedName("userInfo")
    protected UserInfo userInfo;

    /**
     * 任意の文字列
     */
    @Expose
    @SerializedName("extraData")
    private String extraData;

    /**
     * 決済状態ログの配列
     */
    @Expose
    @SerializedName("purchaseLogs")
    private List<PaymentState> purchaseLogs;

    /**
     * コンテキスト
     */
    private Context mContext;

    /**
     * アプリ情報を取得します。
     * 
     * @return appInfo
     */
    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * アプリ情報を設定します。
     * 
     * @param appInfo
     *            appInfo
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * ユーザ情報を取得します。
     * 
     * @return userInfo
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * ユーザ情報を設定します。
     * 
     * @param userInfo
     *            userInfo
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * 任意の文字列を取得します。
     * 
     * @return extraData
     */
    public String getExtraData() {
        return extraData;
    }

    /**
     * 任意の文字列を設定します。
     * 
     * @param extraData
     *            extraData
     */
    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    /**
     * 決済状態ログの配列を取得します。
     * 
     * @return purchaseLogs
     */
    public List<PaymentState> getPurchaseLogs() {
        return purchaseLogs;
    }

    /**
     * 決済状態ログの配列を設定します。
     * 
     * @param purchaseLogs
     *            purchaseLogs
     */
    public void setPurchaseLogs(List<PaymentState> purchaseLogs) {
        this.purchaseLogs = purchaseLogs;
    }

    /**
     * {@inheritDoc}
     * 
     * @param context
     *            コンテキスト
     */
    public ErrorInfo(Context context) {
        // Building this object already loads data, because initData runs here and reads all
        // payment states.
        super();
        this.mContext = context;
        // This must follow the assignment above, since initData builds each part from mContext.
        this.initData();
    }

    /**
     * データを初期化します。
     */
    private void initData() {
        this.setUserInfo( new UserInfo( mContext ) );
        this.setAppInfo( new AppInfo( mContext ) );
        PaymentStateModel model = new PaymentStateModel( mContext );
        // The list is whatever all() returns at construction time, and later payment changes are
        // not reflected.
        this.setPurchaseLogs( model.all() );
    }

    /**
     * 決済状態ログの配列のJSONを取得します。
     * 
     * @return JSON
     */
    public String getPurchaseLogsJson() {
        // The list is serialized with PaymentState's own builder settings rather than a default
        // Gson.
        String json = getGsonBuilder().create().toJson( this.getPurchaseLogs() );
        // The fallback covers a null result, output shorter than two characters, and a list whose
        // only element is null. For example, a list holding one null element serializes as [null]
        // and is replaced with [].
        if (json == null || json.length() < 2 || json.toLowerCase().equals( "[null]" )) {
            json = "[]";
        }
        return json;
    }

    /**
     * 決済規定のクラス個別の設定を追加したシリアライザを取得します.
     * 
     * @return {@linkplain GsonBuilder}
     */
    public static GsonBuilder getGsonBuilder() {
        // 決済デフォルトを設定して返す
        return PaymentState.createGsonBuilder();
    }
}
