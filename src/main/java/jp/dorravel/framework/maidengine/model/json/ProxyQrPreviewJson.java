/*
 * Concrete envelope for the QR preview response; its content stays an untyped JsonElement and it
 * has no list form.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * QR preview envelope. Nothing reads its content, so it is kept as parsed JSON.
 */
public class ProxyQrPreviewJson extends ProxyJson<JsonElement> {

    @Expose
    @SerializedName("content")
    private JsonElement content;

    @Override
    public JsonElement getContent() {
        return content;
    }

    @Override
    public List<JsonElement> getContentList() {
        // Always null; the single element is read through getContent.
        return null;
    }
}
