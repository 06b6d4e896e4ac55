/*
 * A base class whose defaults decline every URL: canHandle always returns false and handle always
 * returns null. A subclass must override both methods before it serves any content.
 */
package jp.dorravel.novel.otome.webkit;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * 
 * 
 * subclasses should override method handle() and return appropriate value
 * ex.
 *
 * 	if(url.matches(".*\\.hoge")) {
 * 		return new WebResourceResponse("text/html", "UTF-8", new FileInputStream("/path/to/file.hoge"));
 * 	} else {
 * 		return null;	
 * 	}
 * 
 */
public class WebResourceResponseHandler {

	/**
	 * url resource which can be handled
	 * @return
	 */
	public boolean canHandle(WebView webView, final String url) {
		return false;
	}

	/**
	 * url content which can be created
	 * @return
	 */
	public WebResourceResponse handle(WebView webView, final String url) {
		return null;
	}
	
}
