/*
 * Holds five public string fields describing a main story entry, each marked with Gson's @Expose
 * annotation.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;

public class MainStoryJson extends JsonSerializeObject {

    @Expose
    public String title;

    @Expose
    public String partner_name;

    @Expose
    public String chapter;

    @Expose
    public String story_type;

    @Expose
    public String scenario_id;

}
