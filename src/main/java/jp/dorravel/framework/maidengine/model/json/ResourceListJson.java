/*
 * Gson model of the resource list payload, holding two string lists under their snake_case keys.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Content of the resource list JSON: paths relative to host/version, and the stories to prefetch
 * next.
 */
public class ResourceListJson extends JsonSerializeObject {

    @Expose
    @SerializedName("resource_path_list")
    private List<String> resourcePathList;

    @Expose
    @SerializedName("next_scenario_id_list")
    private List<String> nextScenarioIdList;

    /**
     * Null rather than empty when the key is absent from the JSON, so callers check before
     * iterating.
     */
    public List<String> getResourcePathList() {
        return resourcePathList;
    }

    public List<String> getNextScenarioIdList() {
        return nextScenarioIdList;
    }
}
