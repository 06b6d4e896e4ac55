/*
 * String predicates: JSON that org.json can parse, an http or https prefix matched by a regex, and
 * a URI host containing "android". Null input gives false in each check. The JSON check tries an
 * object first, then an array, and treats a parse exception as false.
 */
package jp.dorravel.framework.maidengine.util;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatCheck {


    /**
     * URL判定用の正規表現
     */
    private static Pattern REGEX_URL
            = Pattern.compile("^(http)s?:\\/\\/", Pattern.CASE_INSENSITIVE);


    /**
     * Json形式であるか?
     *
     * @param jsonString
     * @return
     */
    public static boolean isJson(String jsonString) {
        // Null input or fewer than 2 characters skips parsing; "{}" and "[]" are the shortest
        // strings that pass.
        return (jsonString != null
                && jsonString.length() >= 2
                && (isJsonObject(jsonString) || isJsonArray(jsonString)));
    }

    /**
     * JsonObject形式であるか?
     *
     * @param jsonString
     * @return
     */
    private static boolean isJsonObject(String jsonString) {
        boolean ret = false;
        // Constructing the JSONObject is the test itself: success means parseable, and
        // JSONException means not.
        try {
            new JSONObject(jsonString);
            ret = true;
        } catch (JSONException e) {
            // no code.
        }
        return ret;
    }

    /**
     * JsonArray形式であるか?
     *
     * @param jsonString
     * @return
     */
    private static boolean isJsonArray(String jsonString) {
        boolean ret = false;
        try {
            new JSONArray(jsonString);
            ret = true;
        } catch (JSONException e) {
            // no code.
        }
        return ret;
    }

    /**
     * httpのフォーマットか
     *
     * @param url
     * @return
     */
    public static boolean isHttpUrl(String url) {
        boolean ret = false;
        if (url != null && url.length() > 7) {
            Matcher match = REGEX_URL.matcher(url);
            ret = match.find();
        }
        return ret;
    }

    /**
     * Android用のパスであるか
     *
     * @param url
     * @return
     */
    public static boolean isAndroidUrl(String url) {
        boolean ret = false;

        if (url == null) {
            return ret;
        }

        Uri uri = Uri.parse(url);
        // getHost is null for strings with no scheme or authority, which gives false; the contains
        // check is case-sensitive, so "Android" does not match.
        String authority = uri.getHost();
        ret = authority != null && authority.contains("android");

        return ret;
    }

}
