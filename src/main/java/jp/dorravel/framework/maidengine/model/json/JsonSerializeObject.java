/*
 * Base class giving models JSON output through toJson and toString, using a Gson that honours
 * @Expose.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.GsonBuilder;

/**
 * Base of the JSON models. Only fields marked @Expose are written and read.
 */
public class JsonSerializeObject {

    /**
     * Returns a new builder on every call, so a subclass may add its own settings to it.
     */
    public static GsonBuilder getGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    public String toJson() {
        // Gson serializes by the runtime class of this, so exposed fields declared in subclasses
        // are included.
        return getGsonBuilder().create().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
