/*
 * Carries a url read from JSON for moving to a debug screen, and counts it as a debug web page
 * request when FormatCheck accepts it as an HTTP URL.
 */
package jp.dorravel.novel.otome.model.json;

import com.google.gson.annotations.Expose;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.framework.maidengine.util.FormatCheck;

/**
 * デバッグ画面遷移用URL情報
 *
 */
public class DebugSceneJson extends JsonSerializeObject {

    /**
     * URL
     */
    @Expose
    private String url;

    /**
     * デバッグページリクエストかどうか
     * 
     * @return boolean
     */
    public boolean isDebugWebPageRequest() {
        // url has no setter, so it holds only what deserialization wrote, or null if the key was
        // absent.
        return FormatCheck.isHttpUrl( this.getUrl() );
    }

    /**
     * urlを取得します。
     * 
     * @return url
     */
    public String getUrl() {
        return this.url;
    }
}
