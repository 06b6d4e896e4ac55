/*
 * Fetches story, offset, main-story-list, QR-preview and resource-list JSON plus binary resource
 * files through the NetworkClient base, using save paths taken from FrameworkConfig, and unzips
 * downloaded archives. Story and offset bodies are parsed so that only their "content" value is
 * written to the cache, while the caller's listener still receives the full body. Higher-level
 * methods chain these steps either in sequence (offset, then story, then resource list, then
 * files) or in parallel through JsonParallelResponseWrapper, which waits for all three JSON
 * responses before file downloads start. File downloads end by checking that every save path
 * exists, then unzipping in parallel, before the caller's ResourceLoaderListener hears success.
 * Instances come from two lazily created statics or from create(), and each one lazily builds its
 * own config and client setting.
 */
package jp.dorravel.framework.maidengine.client;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dorravel.framework.maidengine.FrameworkConfig;
import jp.dorravel.framework.maidengine.model.json.ProxyQrPreviewJson;
import jp.dorravel.framework.maidengine.model.json.ProxyResourceListJson;
import jp.dorravel.framework.maidengine.model.json.ResourceListJson;
import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.framework.maidengine.util.Storage;

public class ResourceLoader extends NetworkClient {

    /////////////////////////////////////////
    // フィールド変数
    /////////////////////////////////////////

    private static ResourceLoader mInstance;
    /**
     * A second shared loader kept apart from mInstance, so callers can run work on an object other
     * than the main one.
     */
    private static ResourceLoader mBackgroundInstance;
    /**
     * Filled on first use by getConfig, which calls the overridable createConfig once per loader.
     */
    private FrameworkConfig mConfig;

    /////////////////////////////////////////
    // インスタンス化
    /////////////////////////////////////////

    /**
     * コンストラクタ
     * @param context コンテキストオブジェクト
     */
    protected ResourceLoader(Context context) {
        super(context);
    }


    /////////////////////////////////////////
    // NetworkClientメソッド
    /////////////////////////////////////////
    private NetworkClientSetting mClientSetting;

    @Override
    protected NetworkClientSetting getClientSetting(Context context) {
        // Built once per loader and reused, so the context passed on later calls is ignored.
        if (mClientSetting == null) {
            // The setting returns no push token, so nothing push-related is supplied through this
            // client.
            mClientSetting = new NetworkClientSetting(context) {
                @Override
                public String getPushToken() {
                    return null;
                }
            };
        }
        return mClientSetting;
    }



    /**
     * マエンジンコンフィグを生成して取得。
     * キャッシュ保存先やキャッシュ最大容量など取得可。
     * マエンジンでは本メソッドをOverrideしてコンフィグ生成可能
     * @return マエンジンコンフィグオブジェクト
     */
    protected FrameworkConfig createConfig() {
        return new FrameworkConfig();
    }

    /**
     * オブジェクトを生成し取得。
     * 保持されているならそのオブジェクトを返す。
     * @return マエンジンコンフィグオブジェクト
     */
    public FrameworkConfig getConfig() {
        // The first call decides the config for the life of this loader; a subclass changes it
        // only by overriding createConfig.
        if (mConfig == null) {
            mConfig = createConfig();
        }

        return mConfig;
    }

    /**
     * インスタンスを取得します。
     * インスタンスが取得できない場合は生成を行います。
     * @param applicationContext アプリケーションコンテキストを指定してください。
     * @return ResourceLoaderオブジェクト
     */
    public static ResourceLoader getInstance(Context applicationContext) {
        // Any Activity is rejected with a RuntimeException, because the loader is kept in a static
        // field and outlives the screen that asked for it.
        if (applicationContext instanceof Activity) {
            throw new RuntimeException("Resource Loader should be use on applicationContext. DON'T use activity context.");
        }

        // Created on the first call only; later calls return the same object whatever context they
        // pass.
        if (mInstance == null) {
            mInstance = new ResourceLoader(applicationContext);
        }

        return mInstance;
    }

    /**
     * バックグラウンドインスタンスを取得します。
     * インスタンスが取得できない場合は生成を行います。
     * @param applicationContext アプリケーションコンテキストを指定してください。
     * @return ResourceLoaderオブジェクト
     */
    public static ResourceLoader getBackgroundInstance(Context applicationContext) {
        if (applicationContext instanceof Activity) {
            throw new RuntimeException("Resource Loader should be use on applicationContext. DON'T use activity context.");
        }

        // Same rule as getInstance, but a distinct object, so the main and background loaders
        // never return each other.
        if (mBackgroundInstance == null) {
            mBackgroundInstance = new ResourceLoader(applicationContext);
        }

        return mBackgroundInstance;
    }


    /**
     * クエストローダーオブジェクトを新規作成します。
     * 内部インスタンスを使用しない場合に使用可能です。
     * @param applicationContext アプリケーションコンテキストを指定してください。
     * @return ResourceLoaderオブジェクト
     */
    public static ResourceLoader create(Context applicationContext) {
        // Skips the Activity check and the static cache, so each call yields a fresh, unshared
        // loader.
        return new ResourceLoader(applicationContext);
    }


    /////////////////////////////////////////
    // ストーリコンテンツをリクエストしキャッシュ保存
    /////////////////////////////////////////

    public ResourceLoader requestStoryJson(final String storyId,
                                           String storyJsonUrl,
                                           final Response.Listener<String> callbackOnSuccess,
                                           final Response.ErrorListener callbackOnError) {
        // Computed before the request is queued so that the callback writes to the same per-story
        // path handed to requestJson.
        final String savePath = getConfig().getStoryJsonFilePath(storyId);

        Response.Listener<String> callbackOnSuccessWrapper = new Response.Listener<String>() {
            @Override
            public void onResponse(String stringJson) {
                // Two characters is the shortest a JSON object can be ("{}"), so anything shorter
                // goes to the error listener instead of the parser. So does a body that does not
                // parse or whose top-level value is not an object.
                if (stringJson != null && stringJson.length() >= 2) {
                    JsonParser parser = new JsonParser();
                    JsonElement element;
                    try {
                        // The cast throws ClassCastException when the top-level value is an array
                        // or primitive; that is caught below along with parse errors.
                        element = ((JsonObject) parser.parse(stringJson)).get("content");
                    } catch (RuntimeException e) {
                        callbackOnError.onErrorResponse(new VolleyError("illegal json response"));
                        return;
                    }
                    Gson gson = new Gson();
                    // Only the "content" value is re-serialized and stored, using the platform
                    // default charset from getBytes().
                    String result = gson.toJson(element);
                    Storage.saveLocalCache(getContext(), savePath, result.getBytes());
                    // The caller gets the whole response body, not the stored "content" part.
                    callbackOnSuccess.onResponse(stringJson);
                } else {
                    callbackOnError.onErrorResponse(new VolleyError("illegal json response"));
                }
            }
        };
        requestJson(storyJsonUrl, savePath, callbackOnSuccessWrapper, callbackOnError);
        return this;
    }

    /////////////////////////////////////////
    // オフセットファイルをリクエストしキャッシュ保存
    /////////////////////////////////////////

    /**
     * オフセットJsonリクエスト
     *
     * @param offsetJsonUrl
     * @param callbackOnSuccess
     * @param callbackOnError
     * @return
     */
    public ResourceLoader requestOffsetJson(String offsetJsonUrl,
                                            final Response.Listener<String> callbackOnSuccess,
                                            final Response.ErrorListener callbackOnError) {
        // Unlike the story path, the offset path takes no story ID, so each offset download
        // replaces the last one.
        final String savePath = getConfig().getOffsetJsonFilePath();

        Response.Listener<String> callbackOnSuccessWrapper = new Response.Listener<String>() {
            @Override
            public void onResponse(String stringJson) {
                // Same validation as requestStoryJson: under two characters, unparsable, or
                // non-object bodies go to the error listener.
                if (stringJson != null && stringJson.length() >= 2) {
                    JsonParser parser = new JsonParser();
                    JsonElement element;
                    try {
                        element = ((JsonObject) parser.parse(stringJson)).get("content");
                    } catch (RuntimeException e) {
                        callbackOnError.onErrorResponse(new VolleyError("illegal json response"));
                        return;
                    }
                    Gson gson = new Gson();
                    String result = gson.toJson(element);
                    Storage.saveLocalCache(getContext(), savePath, result.getBytes());
                    callbackOnSuccess.onResponse(stringJson);
                } else {
                    callbackOnError.onErrorResponse(new VolleyError("illegal json response"));
                }
            }
        };
        requestJson(offsetJsonUrl, savePath, callbackOnSuccessWrapper, callbackOnError);
        return this;
    }

    /////////////////////////////////////////
    // リクエストとプロパティ作成
    /////////////////////////////////////////

    /**
     * リソースリストJsonからリクエストする。
     * コンテンツはキャッシュフォルダにストーリーIDディレクトリ付きで保存
     *
     * @param storyId
     * @param resourceJsonUrl
     * @param callbackOnSuccess
     * @param callbackOnError
     * @return
     */
    public ResourceLoader requestResourceListJson(String storyId,
                                                  String resourceJsonUrl,
                                                  Response.Listener<ProxyResourceListJson> callbackOnSuccess,
                                                  Response.ErrorListener callbackOnError) {
        // The resource list is stored per story, next to that story's JSON.
        String savePath = getConfig().getResourceListJsonFilePath(storyId);
        AppLog.logd("[resource_loader] requestResourceJson url:%s, savePath:%s", resourceJsonUrl, savePath);

        // Passing the class lets the response be delivered already parsed as
        // ProxyResourceListJson.
        requestProxyJson(ProxyResourceListJson.class, resourceJsonUrl, savePath, callbackOnSuccess, callbackOnError);
        return this;
    }

    /**
     * メインストーリーリストJsonからリクエストする。
     * コンテンツはキャッシュフォルダにマスタコンテンツとして保存
     *
     * @param mainStoryListJsonUrl
     * @param callbackOnSuccess
     * @param callbackOnError
     * @return
     */
    public ResourceLoader requestMainStoryListJson(String mainStoryListJsonUrl,
                                                   Response.Listener<String> callbackOnSuccess,
                                                   Response.ErrorListener callbackOnError) {
        String savePath = getConfig().getMainStoryListJsonFilePath();

        // The caller's listener is passed straight through, so no "content" extraction happens for
        // this file.
        requestJson(mainStoryListJsonUrl, savePath, callbackOnSuccess, callbackOnError);
        return this;
    }

    /**
     * QR情報JSONリクエスト
     *
     * @param qrPreviewJsonUrl
     * @param callbackOnSuccess
     * @param callbackOnError
     * @return
     */
    public ResourceLoader requestQrPreviewJson(String qrPreviewJsonUrl,
                                               Response.Listener<ProxyQrPreviewJson> callbackOnSuccess,
                                               Response.ErrorListener callbackOnError) {
        String savePath = getConfig().getQrPreviewJsonFilePath();
        // Parsed as ProxyQrPreviewJson and saved to a single fixed path from the config.
        requestProxyJson(ProxyQrPreviewJson.class,
                qrPreviewJsonUrl,
                savePath,
                callbackOnSuccess,
                callbackOnError);
        return this;
    }

    /////////////////////////////////////////
    // リソースリクエスト
    /////////////////////////////////////////

    /**
     * リソースのURLとローカルパスのマップを生成します。
     * ローカル保存済のコンテンツは除外されます。
     * @param resourceUrl リソースURL本体
     * @param pathList リソースリストJSONから取得したリソースリスト
     * @return キーにリソースURL、バリューにローカルセーブパスが保存されているマップ
     */
    public Map<String, String> getResourceUrlMap(String resourceUrl, List<String> pathList) {
        Map<String, String> result = new HashMap<>();
        for (String urlPath: pathList) {
            // Plain concatenation: with resourceUrl "R/" and urlPath "img/a.png" the key is
            // "R/img/a.png" and the value "img/a.png", so a separator must sit in one of the two
            // parts.
            String url = resourceUrl + urlPath;
            String saveCachePath = urlPath;
            // Paths already cached are left out, and repeated paths collapse into one entry
            // because the URL is the map key.
            if (!Storage.hasLocalCache(getContext(), saveCachePath)) {
                result.put(url, saveCachePath);
            }
        }
        return result;
    }

    /**
     * zipファイルリストを解凍するためのリストを生成して返します。
     * 解凍済のzipファイルは除外されます。
     * @param pathList リソースパスのリスト
     * @return 解凍するzipファイルのパスを格納したリスト
     */
    public List<String> getUnzipList(List<String> pathList) {
        List<String> result = new ArrayList<>();

        for (String cachePath: pathList) {
            // Non-zip paths never enter the list.
            if (Storage.isZipFile(cachePath)) {
                String unzipFilePath = Storage.getUnzipFilePath(cachePath);
                // A zip counts as done when its unzip path is cached, so an archive that is
                // downloaded but not yet extracted is still listed.
                if (!Storage.hasLocalCache(getContext(), unzipFilePath)) {
                    result.add(cachePath);
                }
            }
        }

        return result;
    }

    /**
     * リソースリストを使用してリソースをリクエストします。
     * ダウンロートとアンジッピングが連続で行われます。
     * @param resourceListJson リソースリストJSON
     * @param resourceUrl リソースURL本体
     * @param listener リスナーオブジェクト
     * @param zipPassPhrase Zipファイルを解凍するためのパスワードフレーズ
     * @return 自身のオブジェクト
     */
    public ResourceLoader requestResource(ResourceListJson resourceListJson,
                                          final String resourceUrl,
                                          final ResourceLoaderListener listener,
                                          String zipPassPhrase) {
        // A null list is reported as an error with a null URL.
        if (resourceListJson == null) {
            AppLog.loge("[resource_loader] json is null.");
            listener.onError(null);
            return this;
        }

        // JSONからリソースパスのリストを取得
        List<String> resourceUrlPathArray = resourceListJson.getResourcePathList();
        // Nothing to fetch counts as success, reported with a null URL.
        if (resourceUrlPathArray == null || resourceUrlPathArray.isEmpty()) {
            AppLog.loge("[resource_loader] no resource url");
            listener.onSuccess(null);
            return this;
        }

        // リソースのリクエスト処理を行う
        Map<String, String> resourceUrlMap = getResourceUrlMap(resourceUrl, resourceUrlPathArray);
        // Built from the full path list, not from the download map, so archives downloaded earlier
        // but never extracted are included.
        final List<String> zipFileList = getUnzipList(resourceUrlPathArray);
        return requestResource(resourceUrlMap, zipFileList, listener, zipPassPhrase);
    }

    /**
     * ダウンロード対象のマップと解凍するzipファイルのリストを使用して処理します。
     * ダウンロード完了後、全ファイルの存在を確認してから解凍します。
     * @param resourceUrlMap キーにリソースURL、バリューにローカルセーブパスが保存されているマップ
     * @param zipFileList 解凍するzipファイルのリスト
     * @param listener リスナーオブジェクト
     * @param zipPassPhrase zipのパスワード(暗号化されていない場合は null で OK)
     * @return 自身のオブジェクト
     */
    private ResourceLoader requestResource(final Map<String, String> resourceUrlMap,
                                          final List<String> zipFileList,
                                          final ResourceLoaderListener listener,
                                          final String zipPassPhrase) {
        // Sits between requestParallel and the caller, adding a file-existence check and the unzip
        // step before success is reported.
        final ResourceLoaderListener downloadFilesVerifyListener = new ResourceLoaderListener() {
            @Override
            public void onSuccess(final String url) {
                // Checks every save path in the map, not only the files fetched by this call.
                if (!isExistAllDownloadedCache(resourceUrlMap.values())) {
                    AppLog.loge("[resource_loader] download complete but un-exist resource");
                    listener.onError(url);
                } else {
                    // The caller's success is sent from the Runnable, after unzipping finishes,
                    // not when this method returns.
                    boolean isSuccessUnzip = Storage.unzipCacheFileParallel(getContext(), zipFileList, zipPassPhrase, new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(url);
                        }
                    });

                    // A false return from the unzip call is reported as an error for the same URL.
                    if (!isSuccessUnzip) {
                        AppLog.loge("[resource_loader] unzip failure");
                        listener.onError(url);
                    }

                    AppLog.logd("unzip Success : " + isSuccessUnzip);
                }
            }

            @Override
            public void onError(String url) {
                // Download errors and progress pass straight through to the caller.
                listener.onError(url);
            }

            @Override
            public void onProgress(int count, int MAX) {
                listener.onProgress(count, MAX);
            }
        };
        // The verify listener replaces the caller's listener here, so the caller only hears
        // success once files exist and the unzip step has run.
        requestParallel(resourceUrlMap, downloadFilesVerifyListener);
        return this;
    }

    /**
     * リクエストを行います。
     * @param request リソースリクエストデータ
     * @param listener リスナーオブジェクト
     * @param versionUpCacheClear バージョンアップ時にキャッシュクリアを実施するか。
     *                            static_resources では true, assetsでは false を推奨します。
     * @return リクエストが有効なら true (リクエスト成功＝ダウンロード成功ではない)
     */
    public boolean requestStaticResource(ResourceLoaderRequest request, ResourceLoaderListener listener, boolean versionUpCacheClear) {
        boolean result = false;
        // Checked first, so an invalid request changes neither the cache nor the headers.
        if (request.isValidRequestForStaticResource()) {

            // When true, Storage.updateCacheWithClean runs with the request's static version
            // before any path is worked out, so the cache checks below run against the result.
            if (versionUpCacheClear) {
                // リソース削除(最新版チェック)
                Storage.updateCacheWithClean(getContext(), request.getStaticVersion());
            }

            // ヘッダー設定
            addAllHeader(request.getHeaders());

            // リクエスト処理
            List<String> staticPathList = request.getStaticResourcePathList();
            // Download targets and unzip targets both come from the request object, not from
            // getResourceUrlMap and getUnzipList.
            Map<String, String> resourceUrlMap = request.getBinaryRequestUrlAndSavePathMap(getContext(), staticPathList);
            List<String> unzipPathList = request.getUnzipPathList(getContext(), staticPathList);
            requestResource(resourceUrlMap, unzipPathList, listener, request.getZipPassword());

            // True only means the work was queued; the listener reports the real outcome later.
            result = true;
        } else {
            // An invalid request is reported through the listener as well as by the false return.
            AppLog.loge("[resource_loader] invalid request");
            listener.onError(null);
        }
        return result;
    }

    /**
     * ストーリーJsonとリソースJsonを順に呼び出します。
     * 本メソッドは requestStoryJson と requestResourceListJson と requestResource をひとまとめにして実行します。
     *
     * @param storyId ストーリーID
     * @param storyJsonUrl ストーリーJSONのURL
     * @param resourceUrl リソースURL
     * @param resourceJsonUrl リソースJSONのURL
     * @param resourcePassword リソース解凍パスワード
     * @param listener リスナーオブジェクト
     */
    public boolean requestStoryAndResource(final String storyId,
                                           final String storyJsonUrl,
                                           final String resourceUrl,
                                           final String resourceJsonUrl,
                                           final String resourcePassword,
                                           final ResourceLoaderListener listener) {
        boolean result = false;
        AppLog.logd("[resource_loader] requestStoryAndResource");
        // checkCleanup runs before any request; when it fails, nothing is queued and the listener
        // gets the message "cache is not enough".
        if (!checkCleanup()) {
            AppLog.logd("[resource_loader] cleanup failed.");
            listener.onError("cache is not enough");
        } else {
            // Strict chain: the resource list is requested only after the story JSON succeeds, and
            // files only after the resource list succeeds.
            requestStoryJson(storyId, storyJsonUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AppLog.logd("[resource_loader] requestStory success");
                            requestResourceListJson(storyId, resourceJsonUrl, new Response.Listener<ProxyResourceListJson>() {
                                @Override
                                public void onResponse(ProxyResourceListJson json) {
                                    // The parsed resource list goes to the public requestResource,
                                    // which downloads only files not already cached.
                                    final ResourceListJson contentJson = json.getContent();
                                    requestResource(contentJson, resourceUrl, listener, resourcePassword);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    AppLog.loge("[resource_loader] error resource list json");
                                    // A resource-list failure is reported with the story JSON URL,
                                    // the same one a story failure uses.
                                    listener.onError(storyJsonUrl);
                                }
                            });
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            listener.onError(storyJsonUrl);
                        }
                    });
            // True means the chain started, not that it finished.
            result = true;
        }
        return result;
    }

    /**
     * プリフェッチ
     * @param request リクエスト
     * @param listener リスナーオブジェクト
     * @return リクエストが有効で実行されたなら true
     */
    public boolean requestPrefetchResource(final ResourceLoaderRequest request, final ResourceLoaderListener listener) {
        boolean result = false;
        // An invalid request returns false and the listener is not called.
        if (!request.isValidRequestForAdventure()) {
            // リクエストが不十分
        } else {
            // ヘッダー設定
            addAllHeader(request.getHeaders());

            // リクエスト：リソースリストのJSON
            requestResourceListJson(request.getStoryId(), request.getResourceListJsonUrl(), new Response.Listener<ProxyResourceListJson>() {
                // Uses the resource list just fetched to build a second request that carries the
                // file paths to download.
                @Override
                public void onResponse(ProxyResourceListJson json) {
                    // リクエスト：リソース本体
                    ResourceLoaderRequest newRequest = ResourceLoaderRequest.create(request, json);
                    // False keeps the existing cache, so a prefetch never clears files by version.
                    requestStaticResource(newRequest, listener, false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Pending requests on this loader are cancelled before the caller hears the
                    // error.
                    cancelAll();
                    listener.onError(request.getResourceListJsonUrl());
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * まとめてリクエストを行う。requestAdventureにおいて、パラレルな通信結果の場合に、
     * ３つの通信結果が揃い、リソースリストJSONが取得できてから onResponse を呼び出す。
     * エラー時は最初の一回のみ通信をキャンセルしてリスナーに通知する。
     */
    private abstract class JsonParallelResponseWrapper
            implements Response.Listener<ProxyResourceListJson>, Response.ErrorListener {
        /**
         * Success count across three requests: offset and story share the string listener, and the
         * resource list uses the JSON listener.
         */
        private int counter = 0;
        private ProxyResourceListJson json = null;
        private ResourceLoaderListener listener = null;
        /**
         * Lets only the first failure cancel and notify, even when several of the three requests
         * fail.
         */
        private boolean isFirstError = true;

        final Response.Listener<String> wrapperStringSuccessListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				synchronized (this) {
					// Example: offset succeeds (1), resource list succeeds (2, json set), story
					// succeeds (3), so onResponse(json) fires once all three are in.
					counter++;
					// The json check means a third success cannot forward before the resource list
					// has arrived.
					if (counter >= 3 && json != null) {
						JsonParallelResponseWrapper.this.onResponse(json);
					}
				}
			}
        };
        final Response.Listener<ProxyResourceListJson> wrapperJsonSuccessListener = new Response.Listener<ProxyResourceListJson>() {
            @Override
            public void onResponse(ProxyResourceListJson proxyResourceListJson) {
                synchronized (this) {
                    // The parsed list is stored before the count so the check on the next line can
                    // forward it.
                    json = proxyResourceListJson;
                    counter++;
                    if (counter >= 3 && json != null) {
                        JsonParallelResponseWrapper.this.onResponse(json);
                    }
                }
            }
        };

        /**
         * The caller's listener is kept for error reporting; subclasses supply onResponse for the
         * success path.
         */
        public JsonParallelResponseWrapper(ResourceLoaderListener listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // networkResponse is null for errors with no HTTP reply, so the status code is logged
            // only when present.
            if (volleyError != null && volleyError.networkResponse != null) {
                AppLog.logd("[resource_loader] [%d] error (story/offset/resource_list) json", volleyError.networkResponse.statusCode);
            } else {
                AppLog.logd("[resource_loader] [???] error (story/offset/resource_list) json");
            }
            synchronized (this) {
                // Later errors from the other two requests are dropped once the first has been
                // handled.
                if (isFirstError) {
                    isFirstError = false;
                    cancelAll();
                    listener.onError("TODO: set url");
                }
            }
        }

        /**
         * Offset and story requests both take this listener, which is how two of the three counts
         * arrive.
         */
        public Response.Listener<String> getWrapperStringSuccessListener() {
            return wrapperStringSuccessListener;
        }

        /**
         * Only the resource-list request takes this listener, since it alone supplies the JSON
         * that is passed on.
         */
        public Response.Listener<ProxyResourceListJson> getWrapperJsonSuccessListener() {
            return wrapperJsonSuccessListener;
        }
    }

    /** オフセットJSON取得後、ストーリーJSONとリソースを順にリクエストする */
    public boolean requestOffsetAndStoryAndResource(final String offsetUrl,
                                                    final String storyId,
                                                    final String storyJsonUrl,
                                                    final String resourceUrl,
                                                    final String resourceJsonUrl,
                                                    final String resourcePassword,
                                                    final ResourceLoaderListener listener) {
        AppLog.logd("[resource_loader] requestOffsetAndStoryAndResource");
        AppLog.logd("[resource_loader] offsetUrl       : %s", offsetUrl);
        AppLog.logd("[resource_loader] storyId         : %s", storyId);
        AppLog.logd("[resource_loader] storyJsonUrl    : %s", storyJsonUrl);
        AppLog.logd("[resource_loader] resourceUrl     : %s", resourceUrl);
        AppLog.logd("[resource_loader] resourceJsonUrl : %s", resourceJsonUrl);
        boolean result;
        // The cleanup check runs here and again inside requestStoryAndResource once the offset has
        // arrived.
        if (!checkCleanup()) {
            AppLog.logd("[resource_loader] cleanup failed.");
            listener.onError("cache is not enough");
            result = false;
        } else {
            final Response.Listener<String> wrapperStringSuccessListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AppLog.logd("[resource_loader] [200] offset json");
                    // The offset body is not used here; its arrival only starts the story,
                    // resource-list and file chain.
                    requestStoryAndResource(storyId, storyJsonUrl, resourceUrl, resourceJsonUrl, resourcePassword, listener);
                }
            };
            final Response.ErrorListener wrapperErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Status is logged only when the error carries an HTTP response.
                    if (volleyError != null && volleyError.networkResponse != null) {
                        AppLog.logd("[resource_loader] [%d] error offset json", volleyError.networkResponse.statusCode);
                    } else {
                        AppLog.logd("[resource_loader] [???] error offset json");
                    }
                    // Offset failures report the offset URL, unlike later steps, which report the
                    // story URL.
                    listener.onError(offsetUrl);
                }
            };
            // Offset JSON goes through requestOffsetJson, so its "content" value is cached before
            // the success listener runs.
            requestOffsetJson(offsetUrl, wrapperStringSuccessListener, wrapperErrorListener);
            result = true;
        }
        return result;
    }


    /**
     * オフセットJSON・ストーリーJSON・リソースリストJSONを並行してリクエストし、
     * 全て揃ってからリソース本体をリクエストする。
     * @param request リクエスト
     * @param listener リスナーオブジェクト
     * @return 実行成功なら true
     */
    public boolean requestAdventure(final ResourceLoaderRequest request, final ResourceLoaderListener listener) {
        boolean result = false;
        // No request is queued when cleanup fails.
        if (!checkCleanup()) {
            AppLog.logd("[resource_loader] cleanup failed.");
            listener.onError("cache is not enough");
        } else {
            // Success from all three JSON requests leads here, where the resource list becomes a
            // file request.
            JsonParallelResponseWrapper wrapperListener = new JsonParallelResponseWrapper(listener) {
                @Override
                public void onResponse(ProxyResourceListJson json) {
                    // リクエスト：リソース本体
                    ResourceLoaderRequest newRequest = ResourceLoaderRequest.create(request, json);
                    // True clears the cache when the static version changes, unlike the prefetch
                    // path.
                    requestStaticResource(newRequest, listener, true);
                }
            };

            // The validity check comes after cleanup; an invalid request returns false without
            // calling the listener.
            if (!request.isValidRequestForAdventure()) {
                AppLog.loge("[resource_loader] invalid request for adventure");
            } else {
                // ヘッダー設定
                addAllHeader(request.getHeaders());

				// リクエスト：オフセットJSON
                requestOffsetJson(request.getOffsetJsonUrl(), wrapperListener.getWrapperStringSuccessListener(), wrapperListener);

				// リクエスト：ストーリーJSON
                requestStoryJson(request.getStoryId(), request.getStoryJsonUrl(), wrapperListener.getWrapperStringSuccessListener(), wrapperListener);

                // リクエスト：リソースリストのJSON
                requestResourceListJson(request.getStoryId(), request.getResourceListJsonUrl(), wrapperListener.getWrapperJsonSuccessListener(), wrapperListener);

                // Headers are set before the three requests are queued; they run in parallel, so
                // their responses can come back in any order.
                result = true;
            }
        }
        return result;
    }

}
