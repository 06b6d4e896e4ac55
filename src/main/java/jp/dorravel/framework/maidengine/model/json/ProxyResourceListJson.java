/*
 * Envelope for a story's resource list, adding the static host and version to the common
 * maintenance and error fields.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Resource list envelope. Static resources are fetched from static_hostname/static_version/path.
 */
public class ProxyResourceListJson extends ProxyJson<ResourceListJson> {

    @Expose
    @SerializedName("static_hostname")
    private String staticHostname;

    /**
     * An absent static_version parses as 0, the int default, not as a missing value.
     */
    @Expose
    @SerializedName("static_version")
    private int staticVersion;

    @Expose
    @SerializedName("content")
    private ResourceListJson content;

    public String getStaticHostname() {
        return staticHostname;
    }

    public int getStaticVersion() {
        return staticVersion;
    }

    @Override
    public ResourceListJson getContent() {
        // Null when the response has no content key.
        return content;
    }

    @Override
    public List<ResourceListJson> getContentList() {
        // One list per envelope; there is no list form.
        return null;
    }
}
