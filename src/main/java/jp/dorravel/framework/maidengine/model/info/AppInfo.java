/*
 * Snapshot of the app's identity taken once at construction and written as JSON through its
 * exposed fields.
 */
package jp.dorravel.framework.maidengine.model.info;

import android.content.Context;

import com.google.gson.annotations.Expose;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.framework.maidengine.util.Storage;

/**
 * Package name, version code and version name of this app.
 */
public class AppInfo extends JsonSerializeObject {

    @Expose
    public String package_name;

    @Expose
    public int version_code;

    @Expose
    public String version_name;

    public AppInfo(Context context) {
        package_name = context.getPackageName();
        // Version code and name are read once here through Storage; later changes are not
        // reflected in this object.
        version_code = Storage.getVersionCode(context);
        version_name = Storage.getVersionName(context);
    }
}
