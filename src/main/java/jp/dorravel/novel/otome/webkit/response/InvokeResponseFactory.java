/*
 * Holds a map from URI path to a reflected method on a target object. register fills the map.
 * containsMethodPath and getMethodInfo let the caller decide whether and how to answer a request.
 * createResponse or createVoidResponse then builds the WebResourceResponse. A later registration
 * with the same path replaces the earlier one.
 */
package jp.dorravel.novel.otome.webkit.response;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.novel.otome.webkit.NativeCallInterface;

/**
 * Maps the uriPath of each {@link NativeCallInterface} method of a target object to the method and
 * invokes it for a request URL with that path.<br/>
 *
 * Arguments: the query parameters of the URL, in the order they are written, are the method's
 * String arguments in the order it declares them. Their names are free, and values are
 * URL-decoded (UTF-8), e.g. "/native/set?key=name&value=Alice" calls set("name", "Alice").
 * A method without arguments takes a URL without query parameters.<br/>
 *
 * The body of the answer is a sync method's return value as text/plain in UTF-8. It is empty for
 * null and for void, and, with the failure logged, when the arguments don't fit the method or
 * the method throws.
 */
public class InvokeResponseFactory {

	private static final String MIME_TYPE = "text/plain";

	private static final String ENCODING = "UTF-8";

	private Map<String, MethodInfo> mMethodMap = new HashMap<String, MethodInfo>();

	/**
	 * registers the methods of the target annotated with NativeCallInterface
	 * @return count of the registered methods
	 */
	public int register(Object target) {
		int count = 0;
		// getMethods lists only public methods, inherited ones included. The count also includes
		// any method whose path replaced an earlier entry.
		for (Method method : target.getClass().getMethods()) {
			NativeCallInterface annotation = method.getAnnotation(NativeCallInterface.class);
			if (annotation != null) {
				mMethodMap.put(annotation.uriPath(), new MethodInfo(target, method, annotation));
				count++;
			}
		}
		return count;
	}

	public boolean containsMethodPath(String path) {
		return mMethodMap.containsKey(path);
	}

	public MethodInfo getMethodInfo(String path) {
		return mMethodMap.get(path);
	}

	/**
	 * invokes the method registered for the path of the url with the query parameters as arguments
	 */
	public WebResourceResponse createResponse(String url) {
		Uri uri = Uri.parse(url);
		// The path must already be registered; containsMethodPath lets the caller check that
		// before calling.
		MethodInfo methodInfo = getMethodInfo(uri.getPath());

		Object result = null;
		try {
			// A wrong number of arguments makes invoke throw IllegalArgumentException, which the
			// second catch logs. For example, "/native/set?key=name" sent to a two-argument method
			// gives an empty body.
			result = methodInfo.mMethod.invoke(methodInfo.mTarget, getArguments(uri).toArray());
		} catch (InvocationTargetException e) {
			// InvocationTargetException wraps what the method itself threw, so its cause is what
			// gets printed and logged.
			e.getCause().printStackTrace();
			AppLog.loge("[invoke_response_factory] %s failed: %s", uri.getPath(), e.getCause());
		} catch (Exception e) {
			AppLog.loge("[invoke_response_factory] arguments do not fit %s: %s", uri.getPath(), e);
		}

		// Any return value becomes its toString text; for example, an Integer 3 becomes "3".
		return createTextResponse(result == null ? "" : result.toString());
	}

	/**
	 * an empty answer, for the request of an async method
	 */
	public WebResourceResponse createVoidResponse(String url) {
		// The url is not read; the body is always empty.
		return createTextResponse("");
	}

	// query parameter values in the written order, URL-decoded
	private List<String> getArguments(Uri uri) throws UnsupportedEncodingException {
		List<String> args = new ArrayList<String>();
		// The encoded query is split first and each value is decoded after, so escaped "&" and "="
		// stay inside their value: "a=x%26y" gives the single argument "x&y".
		String query = uri.getEncodedQuery();
		if (query == null || query.length() == 0) {
			return args;
		}
		for (String param : query.split("&")) {
			// Empty pieces, as in "a=1&&b=2", are skipped, while a piece with no "=" still adds an
			// empty string argument.
			if (param.length() == 0) {
				continue;
			}
			int index = param.indexOf('=');
			// URLDecoder also turns "+" into a space.
			args.add(URLDecoder.decode((index < 0) ? "" : param.substring(index + 1), ENCODING));
		}
		return args;
	}

	private WebResourceResponse createTextResponse(String body) {
		try {
			return new WebResourceResponse(MIME_TYPE, ENCODING, new ByteArrayInputStream(body.getBytes(ENCODING)));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not reached.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * a registered method with the settings of its NativeCallInterface
	 */
	public static class MethodInfo {

		/**
		 * The receiver passed to invoke: the object that register was given.
		 */
		private final Object mTarget;

		private final Method mMethod;

		private final NativeCallInterface mAnnotation;

		MethodInfo(Object target, Method method, NativeCallInterface annotation) {
			mTarget = target;
			mMethod = method;
			mAnnotation = annotation;
		}

		public boolean isSync() {
			return mAnnotation.sync();
		}

		public boolean isUiThread() {
			return mAnnotation.uiThread();
		}
	}
}
