/*
 * Holds one Volley request queue per instance, built from the given context. get drops every
 * pending request before queuing a new GET, so only the most recent load delivers a page. Its
 * headers are computed by AppClientSetting when the request is sent. On success the body goes to
 * JsView.loadDataWithBaseURL. On failure a status code or 600 is passed to
 * JsViewClient.onReceivedError.
 */
package jp.dorravel.novel.otome.webkit;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.HttpURLConnection;
import java.util.Map;

import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.novel.otome.client.AppClientSetting;

/**
 * Simple network client for JsView
 *
 * Loads web pages with the `Volley` library instead of WebView.loadUrl
 * and passes the result to JsView.loadDataWithBaseURL.
 *
 * Only the status load start / finish callbacks of JsViewClientListener
 * are notified from this class; errors are passed to
 * JsViewClient.onReceivedError.
 *
 */
public class JsViewNetworkClient {

    /**
     * A default error code passed to onReceivedError of the WebView client
     * when no http error code is available.
     */
    public static final int ERROR_DEFAULT_UNKNOWN = 600;

    private RequestQueue mQueue;

    private Context mContext;

    private AppClientSetting mAppClientSetting;

    public JsViewNetworkClient(Context context) {
        mContext = context;
        mQueue = Volley.newRequestQueue(mContext);
        mAppClientSetting = new AppClientSetting(mContext);
    }

    public void get(final String url, final JsView jsView) {
        // Cancelled Volley requests deliver neither callback, so an older page cannot overwrite a
        // newer one.
        cancel();

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                // We only notify load finish, load start callback of JsViewClientListener.
                jsView.getJsViewClientListener().notifyStatusLoadFinish(url);

                // The remote URL is used as the base, so relative links and scripts in the body
                // resolve against it. The MIME type is null and the encoding is UTF-8.
                jsView.loadDataWithBaseURL(url, s, null, "utf-8", null);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // Stays 600 when no HTTP response exists at all, for example on a timeout or no
                // connection.
                int errorCode = ERROR_DEFAULT_UNKNOWN;

                // Use the http status code of the response if it is not 200
                if ((volleyError.networkResponse != null)
                        && (volleyError.networkResponse.statusCode != HttpURLConnection.HTTP_OK)) {
                    AppLog.logd("[js_view_network_client] %d error response", volleyError.networkResponse.statusCode);
                    errorCode = volleyError.networkResponse.statusCode;
                }

                jsView.getJsViewClientListener().notifyStatusLoadFinish(url);
                jsView.getJsViewClient().onReceivedError(
                        jsView,
                        errorCode, // int errorCode
                        "error caused by JsViewNetworkClient", // no meaning
                        url); // String failingUrl
            }
        };

        // getHeaders is overridden so the headers are computed when Volley sends the request, not
        // when it is queued.
        StringRequest request = new StringRequest(Request.Method.GET, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return getHttpHeaders();
            }
        };
        // The tag is set, but cancel selects requests with a filter that accepts everything, not
        // by tag.
        request.setTag(this);

        mQueue.add(request);

        // We only notify load start here;
        // load finish is notified from the listeners above.
        jsView.getJsViewClientListener().notifyStatusLoadStart(url);

        // The queue is started on every call, after the request is added and the start status is
        // notified.
        mQueue.start();
    }

    /**
     * Cancel all requests.
     *
     * First we add a request filter that accepts all requests.
     * Then request queue cancel all requests whose filter returns true.
     * As a result, all requests will be cancelled.
     */
    public void cancel() {
        // The filter returns true for every request, so everything in this queue is cancelled
        // regardless of its tag.
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    public void stop() {
        mQueue.stop();
    }

    public void start() {
        mQueue.start();
    }

    /**
     * Get additional HTTP headers.
     *
     * This method is called from getHeaders of the request.
     */
    protected Map<String, String> getHttpHeaders() {
        // Passes null as the base map, whereas JsView.getAdditionalHttpHeaders passes an empty
        // map.
        return mAppClientSetting.getAdditionalHttpHeaders(null);
    }

}
