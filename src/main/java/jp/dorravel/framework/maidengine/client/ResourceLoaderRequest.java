/*
 * Holds the settings a resource loader needs: a static host and version, three JSON URLs, a story
 * id, request headers, a zip password and a list of static resource paths, with the @Expose fields
 * written through the JsonSerializeObject base. create copies the static host, version and path
 * list from a proxy resource list JSON into an existing request. getBinaryRequestUrl turns a
 * relative path into a host/version/path download URL. The two list helpers use Storage to keep
 * only paths not yet present locally. The isValid* checks combine into two gates, one for static
 * resource download and one for adventure loading, and both require the headers and the zip
 * password.
 */
package jp.dorravel.framework.maidengine.client;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.framework.maidengine.model.json.ProxyResourceListJson;
import jp.dorravel.framework.maidengine.util.Storage;

public class ResourceLoaderRequest extends JsonSerializeObject {

    @Expose
    private String staticResourceHostUrl;

    @Expose
    private String storyJsonUrl;

    @Expose
    private String offsetJsonUrl;

    @Expose
    private String resourceListJsonUrl;

    @Expose
    private String storyId;

    /**
     * Left at the int default of 0 until set; isValidStaticResourceUrl treats 0 as unset.
     */
    @Expose
    private int staticVersion;

    /**
     * Must carry the six keys checked by isValidHeaders before either gate passes.
     */
    @Expose
    private Map<String, String> headers;

    @Expose
    private String zipPassword;

    /**
     * Relative paths; each one is joined onto host and version to form a URL and is also used
     * unchanged as its local cache path.
     */
    @Expose
    private List<String> staticResourcePathList;

    /*--------------------------------------------------------------------------------
     * Getter / Setter
     *-------------------------------------------------------------------------------*/

    public String getStaticResourceHostUrl() {
        return staticResourceHostUrl;
    }

    public void setStaticResourceHostUrl(String staticResourceHostUrl) {
        this.staticResourceHostUrl = staticResourceHostUrl;
    }


    public String getStoryJsonUrl() {
        return storyJsonUrl;
    }

    public void setStoryJsonUrl(String storyJsonUrl) {
        this.storyJsonUrl = storyJsonUrl;
    }

    public String getOffsetJsonUrl() {
        return offsetJsonUrl;
    }

    public void setOffsetJsonUrl(String offsetJsonUrl) {
        this.offsetJsonUrl = offsetJsonUrl;
    }

    public String getResourceListJsonUrl() {
        return resourceListJsonUrl;
    }

    public void setResourceListJsonUrl(String resourceListJsonUrl) {
        this.resourceListJsonUrl = resourceListJsonUrl;
    }

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public int getStaticVersion() {
        return staticVersion;
    }

    public void setStaticVersion(int staticVersion) {
        this.staticVersion = staticVersion;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getZipPassword() {
        return zipPassword;
    }

    public void setZipPassword(String zipPassword) {
        this.zipPassword = zipPassword;
    }

    public List<String> getStaticResourcePathList() {
        return staticResourcePathList;
    }

    public void setStaticResourcePathList(List<String> staticResourcePathList) {
        this.staticResourcePathList = staticResourcePathList;
    }

    /*--------------------------------------------------------------------------------
     * Utility
     *--------------------------------------------------------------------------------*/


    public static ResourceLoaderRequest create(ResourceLoaderRequest request, ProxyResourceListJson json) throws IllegalArgumentException {
        // A null json or null content is rejected before any setter runs, so the request is left
        // untouched when this throws.
        if (json == null || json.getContent() == null) {
            throw new IllegalArgumentException("[resource_loader_request] illegal proxy resource list json.");
        }

        // Mutates and returns the passed request itself rather than a new one; the path list from
        // json.getContent() is stored as returned, not put into a new list here.
        request.setStaticResourceHostUrl(json.getStaticHostname());
        request.setStaticVersion(json.getStaticVersion());
        request.setStaticResourcePathList(json.getContent().getResourcePathList());

        return request;
    }

    /**
     * Protected, so instances come from subclasses, this package, or the copy constructor below.
     */
    protected ResourceLoaderRequest() {
        // empty protected constructor
    }

    /**
     * Strings and the version are shared, while headers and the path list go into a new HashMap
     * and ArrayList, so changes to one request's collections don't reach the other. The source's
     * headers and path list must be non-null, since both collection constructors throw
     * NullPointerException on null.
     */
    public ResourceLoaderRequest(ResourceLoaderRequest request) {
        staticResourceHostUrl = request.staticResourceHostUrl;
        storyJsonUrl = request.storyJsonUrl;
        offsetJsonUrl = request.offsetJsonUrl;
        resourceListJsonUrl = request.resourceListJsonUrl;
        storyId = request.storyId;
        staticVersion = request.staticVersion;
        headers = new HashMap<>(request.headers);
        zipPassword = request.zipPassword;
        staticResourcePathList = new ArrayList<>(request.staticResourcePathList);
    }

    /**
     * Builds host + "/" + version + "/" + path with exactly one slash at each join, e.g. host "h",
     * version 12, path "img/a.png" gives "h/12/img/a.png", and host "h/" with path "/img/a.png"
     * gives the same result.
     */
    public String getBinaryRequestUrl(String path) {
        StringBuilder sb = new StringBuilder();

        String host = getStaticResourceHostUrl();
        sb.append(host);
        // The slash is added only when the host lacks a trailing one, so no double slash appears.
        if (host == null || !host.endsWith("/")) {
            sb.append("/");
        }

        int version = getStaticVersion();
        sb.append(version);
        // Likewise, a path that already begins with "/" gets no extra separator after the version.
        if (path != null && !path.startsWith("/")) {
            sb.append("/");
        }

        sb.append(path);
        return sb.toString();
    }

    /**
     * For storyId "s1" this gives "json/s1_resource.json"; the story JSON path below gives
     * "json/s1.json".
     */
    public String getResourceListJsonFilePath(String storyId) {
        return String.format("json/%s_resource.json", storyId);
    }

    public String getStoryJsonFilePath(String storyId) {
        return String.format("json/%s.json", storyId);
    }

    public String getMainStoryListJsonFilePath() {
        return "json/main_story_list.json";
    }

    public String getQrPreviewJsonFilePath() {
        return "json/qr_preview.json";
    }

    public String getOffsetJsonFilePath() {
        return "json/offset.json";
    }

    /**
     * Get pathList which not exists in local storage.
     *
     * @param context     :
     * @param pathList    : staticResourcePathList
     * @return map of request url to save path
     */
    public Map<String, String> getBinaryRequestUrlAndSavePathMap(Context context, List<String> pathList) {
        // Keyed by URL, so duplicate entries in pathList collapse into one; paths already cached
        // are left out entirely.
        Map<String, String> result = new HashMap<>();
        for (String urlPath : pathList) {
            String url = getBinaryRequestUrl(urlPath);
            // The relative path doubles as the save location, so a file saved there counts as
            // cached on the next call.
            String saveCachePath = urlPath;

            if (!Storage.hasLocalCache(context, saveCachePath)) {
                result.put(url, saveCachePath);
            }
        }
        return result;
    }

    /**
     * Get pathList for unzip which not exists in local storage.
     *
     * @param context     :
     * @param zipPathList : staticResourcePathList
     * @return zip paths whose unzipped files are not cached
     */
    public List<String> getUnzipPathList(Context context, List<String> zipPathList) {
        List<String> result = new ArrayList<>();
        for (String zipPath : zipPathList) {
            // Only zip paths are considered, so non-zip paths never appear in the result.
            if (Storage.isZipFile(zipPath)) {
                String unzipFilePath = Storage.getUnzipFilePath(zipPath);
                // Presence is checked on the unzipped output path, not on the zip, so a zip whose
                // extracted file exists is skipped.
                if (!Storage.hasLocalCache(context, unzipFilePath)) {
                    result.add(zipPath);
                }
            }
        }
        return result;
    }

    /**
     * Is valid headers to all request
     * @return is valid headers
     */
    public boolean isValidHeaders() {
        // Map.get returns null both for a missing key and for a key mapped to null, so each of the
        // six headers must be present with a non-null value.
        return headers != null
                && headers.get("X-Yoga-UUID") != null
                && headers.get("X-Yoga-Authorization") != null
                && headers.get("X-Package-Name") != null
                && headers.get("X-Version-Code") != null
                && headers.get("X-Version-Name") != null
                && headers.get("X-Build-Info") != null;
    }

    /**
     * Is valid json urls
     *
     * @return is valid urls
     */
    public boolean isValidJsonUrl() {
        return getStoryJsonUrl() != null && getOffsetJsonUrl() != null && getResourceListJsonUrl() != null;
    }

    public boolean isValidStoryId() {
        return getStoryId() != null;
    }

    /**
     * Is valid save path
     *
     * @return is valid path
     */
    public boolean isValidSaveLocation() {
        return getStoryJsonFilePath(null) != null
                && getOffsetJsonFilePath() != null
                && getResourceListJsonFilePath(null) != null
                && getMainStoryListJsonFilePath() != null
                && getQrPreviewJsonFilePath() != null;
    }

    /**
     * Is valid url to get static resource
     * @return is valid urls
     */
    public boolean isValidStaticResourceUrl() {
        // Both the version and the host must be set before getBinaryRequestUrl is used.
        return getStaticVersion() != 0 && getStaticResourceHostUrl() != null;
    }

    /**
     * Is valid zip setting
     * @return is valid zip setting
     */
    public boolean isValidZipSetting() {
        return getZipPassword() != null;
    }

    public boolean isValidStaticResourcePathList() {
        return getStaticResourcePathList() != null;
    }

    /**
     * Is valid Request for static resource
     * @return is valid request
     */
    public boolean isValidRequestForStaticResource() {
        // The static-resource gate does not look at the JSON URLs or the story id.
        return isValidHeaders()
                && isValidStaticResourceUrl()
                && isValidZipSetting()
                && isValidStaticResourcePathList();
    }

    /**
     * Is valid Request for adventure
     * @return is valid request
     */
    public boolean isValidRequestForAdventure() {
        // The adventure gate does not look at the static host, version or path list.
        return isValidHeaders()
                && isValidJsonUrl()
                && isValidStoryId()
                && isValidSaveLocation()
                && isValidZipSetting();
    }
}
