/*
 * Generic server response wrapper: parse turns text into a chosen subclass, whose maintenance and
 * error flags tell such responses apart from ones carrying content.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server envelope: {"content": ..., "maintenance": false, "error": null}. Each subclass
 * declares its own "content" field with the payload type.
 */
public abstract class ProxyJson<T> extends JsonSerializeObject {

    @Expose
    @SerializedName("maintenance")
    private boolean maintenance;

    @Expose
    @SerializedName("error")
    private String error;

    /**
     * Throws JsonSyntaxException when the text is not JSON of this shape.
     */
    public static <P extends ProxyJson> P parse(String json, Class<P> clazz) {
        // Gson also fills maintenance and error, although they are private to this class, because
        // it reads the superclass fields of clazz.
        return getGsonBuilder().create().fromJson(json, clazz);
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    public boolean hasError() {
        // An empty error string counts as no error, just as null does.
        return error != null && error.length() > 0;
    }

    public String getError() {
        return error;
    }

    public abstract T getContent();

    public abstract List<T> getContentList();
}
