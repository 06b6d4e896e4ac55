package jp.dorravel.novel.otome.webkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation interface for js object method definition<br/>
 * It's required to specify uri path to match its request path
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface NativeCallInterface {

	/**
	 * uri path of the http request from WebView<br/>
	 * path must starts with "/", e.g. "/Helloworld"
	 */
	String uriPath();

	/**
	 * whether the method is invoked synchronously or asynchronously. defaults to false
	 */
	boolean sync() default false;

	/**
	 * whether the method runs on UI thread or not. defaults to false
	 */
	boolean uiThread() default false;

}
