/*
 * Carries the url read from JSON for moving to the game start screen. It has no setter, so the url
 * is null unless the JSON supplies one.
 */
package jp.dorravel.novel.otome.model.json;

import com.google.gson.annotations.Expose;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;

/**
 * ゲームスタート画面遷移用URL情報
 *
 */
public class StartGameSceneJson extends JsonSerializeObject {

    /**
     * URL
     */
    @Expose
    private String url;

    /**
     * urlを取得します。
     * 
     * @return url
     */
    public String getUrl() {
        return url;
    }
}
