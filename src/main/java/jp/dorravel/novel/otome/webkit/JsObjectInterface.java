/*
 * Lists every operation JsObject forwards, one method per bridge entry with the same name and
 * parameters. It also has init(), which JsObject calls once, right after creating its
 * implementation and before any forwarded call. Methods returning String hand a value back to the
 * page; void ones carry out an action.
 */
package jp.dorravel.novel.otome.webkit;

public interface JsObjectInterface {

    public void init();

    public void clearCache();

    public void toast(String message);

    public void shareTwitter(String message);

    public void shareLine(String message);

    public void showOptionMenu();

    public void playVoice(String character);

    public void playMovie(String videoName, String unHashFragmentedReturnPath);

    public void reload();

    public String getUUID();

    public String getAppInfo();

    public void exit();

    public void purchase(String sku, String return_path);

    /**
     * The implementation in JsObject returns null when its SKU task has no info for the SKU.
     */
    public String getPrice(String sku);

    public void subscribe(String sku, String return_path);

    public String getEncryptAuthInfo();

    public String getPurchaseData();

    public void startStory(String storyId, String unHashFragmentedReturnPath);

    public String get(String key);

    public void set(String key, String value);

    public void goTop();

    public void localNotification(String second, String message);

    public void goPlatformStore();

    public String isEnableNoahOffer();

    public void startNoah(String banner_id);

    public void startFox(String movement);

    public String getAuthInfo();

    public String getBuildInfo();

    public void launchExternalBrowser(String url);

    public String getPushToken();

}
