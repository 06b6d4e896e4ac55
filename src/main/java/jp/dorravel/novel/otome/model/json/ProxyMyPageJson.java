/*
 * Wraps a single MyPageJson that is parsed from the content key, and exposes it through the
 * generic ProxyJson accessors.
 */
package jp.dorravel.novel.otome.model.json;

import com.google.gson.annotations.Expose;

import java.util.List;

import jp.dorravel.framework.maidengine.model.json.ProxyJson;

/**
 * マイページ用ProxyJSON
 *
 */
public class ProxyMyPageJson extends ProxyJson<MyPageJson> {

    /**
     * Json
     */
    @Expose
    private MyPageJson content;

    /**
     * {@inheritDoc}
     * 
     * @return {@linkplain MyPageJson}
     */
    @Override
    public MyPageJson getContent() {
        return this.content;
    }

    /**
     * {@inheritDoc}
     * 
     * @return なし
     */
    @Override
    public List<MyPageJson> getContentList() {
        // This proxy carries a single object and no list, so callers must use getContent.
        return null;
    }
}
