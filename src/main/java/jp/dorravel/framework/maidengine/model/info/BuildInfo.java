/*
 * Copies device and OS identifiers from android.os.Build at construction so they can be sent as
 * one JSON object.
 */
package jp.dorravel.framework.maidengine.model.info;

import android.os.Build;

import com.google.gson.annotations.Expose;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;

/**
 * This device's build. toString gives it as JSON.
 */
public class BuildInfo extends JsonSerializeObject {

    @Expose
    private String manufacturer;

    @Expose
    private String brand;

    @Expose
    private String model;

    @Expose
    private String device;

    @Expose
    private String os_version;

    @Expose
    private int sdk_int;

    public BuildInfo() {
        manufacturer = Build.MANUFACTURER;
        brand = Build.BRAND;
        model = Build.MODEL;
        device = Build.DEVICE;
        // os_version is the release string shown to users, while sdk_int is the numeric API level.
        os_version = Build.VERSION.RELEASE;
        sdk_int = Build.VERSION.SDK_INT;
    }
}
