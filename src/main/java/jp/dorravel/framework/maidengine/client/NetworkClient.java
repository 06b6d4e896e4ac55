/*
 * Wraps a Volley request queue to fetch JSON and binary files over GET, write each successful body
 * to a local cache path through Storage, and report the outcome to caller callbacks. Headers from
 * the subclass's NetworkClientSetting are loaded once at construction into a shared header map.
 * Each request merges that map over Volley's own headers when it is sent. requestParallel and
 * requestSequence build on requestBinary, wrapping the caller's listener to count completions and
 * report progress. Subclasses supply the setting object and can call the protected cache checks.
 */
package jp.dorravel.framework.maidengine.client;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dorravel.framework.maidengine.model.json.ProxyJson;
import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.framework.maidengine.util.Storage;

public abstract class NetworkClient {

	private static final int TIMEOUT = 5000;
	private static final int RETRY = 3;
	/**
	 * DOTALL lets '.' cross line breaks, so JSON that spans several lines passes this pattern.
	 */
	private static final Pattern JSON_REGEX = Pattern.compile("^\\s*(\\{|\\[).*(\\}|\\])\\s*$", Pattern.DOTALL);

	private Context mContext;
	private RequestQueue mQueue;
	/**
	 * Headers that every request reads at send time. Changes made through clearHeaders, addHeader
	 * and addAllHeader therefore also reach requests that are queued but not yet sent.
	 */
	private Map<String, String> mHeader;

	public NetworkClient(Context context) {
		mContext = context;
		// Volley.newRequestQueue already starts the queue, so start() is only needed after stop().
		mQueue = Volley.newRequestQueue(mContext);
		mHeader = new HashMap<String, String>();
		// init runs inside this constructor, so the subclass's getClientSetting is called before
		// the subclass's field initializers and constructor body have run. It must not rely on
		// them.
		init();
	}

	protected void init() {
		AppLog.logd("[network_client] init");
		// Passing null makes the setting build a fresh map, which is then copied into mHeader.
		Map<String, String> additonal_http_headers = getClientSetting(mContext).getAdditionalHttpHeaders(null);
		addAllHeader(additonal_http_headers);
	}

	protected Context getContext() {
		return mContext;
	}

	abstract protected NetworkClientSetting getClientSetting(Context context);

	/** queue 開始*/
	public NetworkClient start() {
		mQueue.start();
		return this;
	}

	/** queue 停止*/
	public NetworkClient stop() {
		mQueue.stop();
		return this;
	}

	/** queue 内の全リクエストをキャンセル */ 
	public NetworkClient cancelAll() {
		// The filter accepts every request, so this cancels everything in the queue, whatever its
		// tag.
		mQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		return this;
	}

	public NetworkClient clearHeaders() {
		mHeader.clear();
		return this;
	}

	public NetworkClient addHeader(String key, String value) {
		mHeader.put(key, value);
		return this;
	}

	public NetworkClient addAllHeader(Map<String, String> header) {
		mHeader.putAll(header);
		return this;
	}

	/**
	 * Returns the live map, not a copy, so edits made by the caller change the headers of later
	 * sends.
	 */
	public Map<String, String> getHeaders() {
		return mHeader;
	}

	/**
	 * Copies header1 and then header2 into a new map, so header2 wins on shared keys. For example,
	 * {A=1,B=2} joined with {B=3} gives {A=1,B=3}. Neither input is changed.
	 */
	private Map<String, String> getJointHeaders(Map<String,String> header1, Map<String,String> header2) {
		Map<String, String> map = new HashMap<String, String>();
		for(Map.Entry<String, String> entry : header1.entrySet()) {
			map.put(entry.getKey(), entry.getValue());
		}
		for(Map.Entry<String, String> entry : header2.entrySet()) {
			map.put(entry.getKey(), entry.getValue());
		}
		return map;
	}
	
	/**
	 * リクエスト Jsonをリクエスト disk_cache可能
	 * @param url リクエストする url
	 * @param saveCachePath キャッシュ保存先
	 * @param callbackOnSuccess 返却用 callback
	 * @param callbackOnError 失敗時 callback
	 * @return this
	 */
	public NetworkClient requestJson(final String url, final String saveCachePath, final Response.Listener<String> callbackOnSuccess,
			final Response.ErrorListener callbackOnError) {
		StringRequest request = new StringRequest(Request.Method.GET, url, 
				new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				AppLog.logd("[network_client] json response came : %s", response);
				// Only a body that passes isJsonResponse is cached and delivered. Anything else
				// goes to the error callback as a VolleyError, so the success callback never sees
				// non-JSON.
				if (isJsonResponse(response)) {
					Storage.saveLocalCache(getContext(), saveCachePath, response.getBytes());
					callbackOnSuccess.onResponse(response);
				} else {
					AppLog.loge("[network_client] response is not json. ->(" + response + ") @%s", url);
					callbackOnError.onErrorResponse(new VolleyError(String.format("response is not json. %s", response)));
				}
			}
		}, callbackOnError) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Volley's own headers come first, and the client's headers override them on the
				// same key. Only header names are logged, not their values.
				Map<String, String> headers = super.getHeaders();
				Map<String, String> map = NetworkClient.this.getHeaders();
				map = getJointHeaders(headers, map);
				for(Map.Entry<String, String> header : map.entrySet()) {
					AppLog.logd("[network_client] header: [%s]", header.getKey());
				}
				return map;
			}
		};
		// Tags the request with this client before it is queued.
		setRequestPolicy(request);
		mQueue.add(request);
		return this;
	}

	public <T extends ProxyJson> NetworkClient requestProxyJson(final Class<T> clazz, final String url, final String save_cache_path,
			final Response.Listener<T> callback_on_success, final Response.ErrorListener callback_on_error) {
		StringRequest request = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						AppLog.logd("[network_client] json response came : %s", response);
						try {
							T proxy_json = ProxyJson.parse(response, clazz);
							// A null parse result is turned into a JsonSyntaxException, so it
							// takes the same parse-failure path in the catch below.
							if (proxy_json == null) {
								throw new JsonSyntaxException("empty json");
							}
							// Maintenance is checked before the error field, so a response flagged
							// both ways is reported as maintenance. Only a response with neither
							// flag is cached, when a path is given, and delivered.
							if(proxy_json.isMaintenance()) {
								AppLog.logd("[network_client] is maintenance");
								callback_on_error.onErrorResponse(new VolleyError("[network_client][error] now maintenance"));
							} else if(proxy_json.hasError()) {
								String result =String.format("[network_client][error] has error %s", proxy_json.getError());
								AppLog.logd(result);
								callback_on_error.onErrorResponse(new VolleyError(result));
							} else {
								if(save_cache_path != null) {
									Storage.saveLocalCache(getContext(), save_cache_path, response.getBytes());
								}
								AppLog.logd("[network_client] parsed json : %s", proxy_json.toString());
								callback_on_success.onResponse(proxy_json);
							}
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
							callback_on_error.onErrorResponse(new VolleyError("[network_client][error] failed to parse json."));
						}
					}
				}, callback_on_error) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = super.getHeaders();
				Map<String, String> map = NetworkClient.this.getHeaders();
				map = getJointHeaders(headers, map);
				for(Map.Entry<String, String> header : map.entrySet()) {
					AppLog.logd("[network_client] header: [%s]", header.getKey());
				}
				return map;
			}
		};
		setRequestPolicy(request);
		mQueue.add(request);
		return this;
	}

	/**
	 * バイナリの取得を行う
	 * @param url リクエストする url
	 * @param saveCachePath キャッシュ保存先
	 * @param listener 成功・失敗時の通知先
	 * @return this
	 */
	public NetworkClient requestBinary(final String url, final String saveCachePath, final ResourceLoaderListener listener) {
		
		ByteArrayRequest request = new ByteArrayRequest(Request.Method.GET, url,
				new Response.Listener<byte[]>() {
					@Override
					public void onResponse(byte[] binary) {
						AppLog.logd("[200] %s", url);
						// The body is written to the cache before the listener is told. The
						// listener receives the URL, not the bytes.
						Storage.saveLocalCache(getContext(), saveCachePath, binary);
						listener.onSuccess(url);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.logd("[xxx] %s", url);
						AppLog.loge("[error] request failure : %s", error.toString());
						listener.onError(url);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = super.getHeaders();
				Map<String, String> map = NetworkClient.this.getHeaders();
				map = getJointHeaders(headers, map);
				return map;
			}
		};
		mQueue.add(request);
		return this;
	}

	public NetworkClient requestParallel(final Map<String, String> urlAndSaveCachePath, final ResourceLoaderListener listener) {
		// An empty map completes at once with the text "No download url" in place of a URL, and no
		// progress is reported.
		if (urlAndSaveCachePath.size() <= 0) {
			listener.onSuccess("No download url");
		} else {
			// One listener is shared by all requests, and its success counter is guarded by
			// synchronizing on that listener.
			ResourceLoaderListener eachResponseListener = new ResourceLoaderListener() {

				private int counts = 0;
				private boolean isErrorAlreadyNotify = false;

				@Override
				public void onProgress(int count, int MAX) {
					// this methods is ignore

				}

				@Override
				public void onSuccess(String url) {
					synchronized (this) {
						++this.counts;
						AppLog.logd("[network_client] progress %d %d", this.counts, urlAndSaveCachePath.size());
						listener.onProgress(this.counts, urlAndSaveCachePath.size());
						// With three URLs, the caller sees onProgress(1,3), (2,3) and (3,3), then
						// onSuccess with the URL that finished last. After any failure the count
						// can reach at most size-1, so onSuccess never fires.
						if (this.counts >= urlAndSaveCachePath.size()) {
							listener.onSuccess(url);
						}
					}					
				}

				@Override
				public void onError(String url) {
					AppLog.loge("[error] parallel request failure : %s", url);
					// Only the first failure reaches the caller; later failures are just logged.
					if(!this.isErrorAlreadyNotify) {
						this.isErrorAlreadyNotify = true;
						listener.onError(url);
					}
				}
			};

			for (Map.Entry<String, String> entry : urlAndSaveCachePath.entrySet()) {
				String url = entry.getKey();
				String save_cache_path = entry.getValue();
				requestBinary(url, save_cache_path, eachResponseListener);
			}
		}
		return this;
	}

	public NetworkClient requestSequence(final Map<String, String> urlAndSaveCachePath, final ResourceLoaderListener listener) {
		if (urlAndSaveCachePath.size() <= 0) {
			listener.onSuccess("No download url");
		} else {
			// Entries are copied into a list in the map's iteration order, which sets the download
			// order.
			final List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>();
			for(Map.Entry<String, String> entry : urlAndSaveCachePath.entrySet()) {
				list.add(entry);
			}
			ResourceLoaderListener eachResponseListener = new ResourceLoaderListener() {
				int position = 0;

				@Override
				public void onProgress(int count, int MAX) {
					// this methods is ignore

				}

				@Override
				public void onSuccess(String url) {
					// Each success advances to the next entry and reuses this same listener, so
					// downloads run one at a time. With two entries, the caller gets
					// onProgress(1,2), then the second request runs, then onProgress(2,2) and
					// onSuccess.
					++position;
					listener.onProgress(position, list.size());

					if(position >= list.size()) {
						listener.onSuccess(url);
					} else {
						String target_url = list.get(position).getKey();
						String target_save_cache_path = list.get(position).getValue();
						requestBinary(target_url, target_save_cache_path, this);
					}
				}

				@Override
				public void onError(String url) {
					AppLog.loge("[error] sequence request failure : %s", url);
					// The failure is passed on and no further request is made, so the remaining
					// entries are not fetched.
					listener.onError(url);
				}
			};
			String url = list.get(0).getKey();
			String save_cache_path = list.get(0).getValue();
			requestBinary(url, save_cache_path, eachResponseListener);
		}
		return this;
	}

	/** function for Json Validation */
	public boolean isJsonResponse(final String json) {
		boolean is_valid = false;
		// The cheap checks run first. Null input, text shorter than two characters, or text that
		// does not start and end with a matching brace pair or bracket pair returns false.
		// Surrounding whitespace also fails here, for example " {}".
		if (json == null || json.length() < 2
				|| !((json.startsWith("{") && json.endsWith("}"))
						|| (json.startsWith("[") && json.endsWith("]")))) {
			return is_valid;
		}
		Matcher matcher = JSON_REGEX.matcher(json);
		is_valid = matcher.find();
		// A final parse into a generic Object with Gson. Any exception marks the text invalid.
		if (is_valid) {
			try {
				Gson gson = new Gson();
				gson.fromJson(json, java.lang.Object.class);
			} catch (Exception e) {
				is_valid = false;
				e.printStackTrace();
			}
		}
		return is_valid;
	}

	protected boolean checkCleanup() {
		boolean result = false;
		// When free space is below the threshold the whole cache is cleared, then space is checked
		// again. The result is true only if space is enough after that step.
		if(!Storage.hasEnoughCacheSpace(mContext, Storage.THRESH_ENOUGTH_CACHE_SIZE)) {
			AppLog.logd("[resource_loader] less cache space. force to clear.");
			Storage.clearCache(mContext);
		}
		if(Storage.hasEnoughCacheSpace(mContext, Storage.THRESH_ENOUGTH_CACHE_SIZE)) {
			result = true;
		}
		return result;
	}

	protected boolean isExistAllDownloadedCache(Collection<String> save_pathes) {
		boolean result = false;
		// Returns false at the first path with no local cache. An empty collection returns true.
		for(String save_path : save_pathes) {
			if(!Storage.hasLocalCache(mContext, save_path)) {
				AppLog.logd("[resource_loader] un-exist : %s", save_path);
				return result;
			}
		}
		result = true;

		return result;
	}

	/**
	 * 各リクエストのポリシー設定
	 * @param request 設定するリクエスト
	 */
	protected void setRequestPolicy(Request request) {
		request.setTag(this);
	}
}
