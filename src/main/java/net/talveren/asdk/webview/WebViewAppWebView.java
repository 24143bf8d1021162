/*
 * Extends the shared web view so that every loadUrl carries an extra user-agent request header,
 * and gives it an app-specific setUp. setUp sets the URL pattern to exclude, optionally clears the
 * cache, stores two cookies and turns on geolocation, database storage and multiple windows. Touch
 * and focus events are forwarded to an optional listener. Two helpers inject JavaScript that
 * reports back through page-side bridge objects. reloadIframe also sets a flag that isReload reads
 * once and then clears.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

public class WebViewAppWebView extends GreeWebView {
	HashMap<String, String> mExtraHeaders = null;
	OnInternalTouchListener mListener = null;

	public interface OnInternalTouchListener {
		public void onInternalWindowFocusChanged(boolean hasFocus);
		public void onInternalTouchEvent(MotionEvent event);
	}

	public WebViewAppWebView(Context context) {
		super(context);
	}

	public WebViewAppWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewAppWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void pause() {
		try {
			// onPause is looked up by name and invoked reflectively. Any failure is only printed,
			// and pauseTimers still runs, which pauses JavaScript timers for every WebView in the
			// process.
			WebView.class.getMethod("onPause").invoke(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		pauseTimers();
	}

	protected void resume() {
		// The order is the reverse of pause: timers restart first, then onResume is invoked
		// reflectively, with failures only printed.
		resumeTimers();
		try {
			WebView.class.getMethod("onResume").invoke(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	public void setUp() {
		super.setUp();

		String default_regexp = "^" + Url.getCoinUrl().replace("/", "\\/").replace(".", "\\.") + ".*";
		String regexp_str = CoreData.get(WebViewAppInfo.getExcludeUrlPatternKey(), default_regexp);
		// The toast appears only in debug mode, and only when the configured pattern differs from
		// the default.
		if(Boolean.parseBoolean(CoreData.get("debug","false")) && !default_regexp.equals(regexp_str)){
			Toast.makeText(getContext(), "url pattern:" + regexp_str, Toast.LENGTH_LONG).show();
		}
		// An empty configured value skips compiling, so no exclude pattern is set here. An invalid
		// non-empty one makes Pattern.compile throw.
		if(regexp_str.length() > 0){
			Pattern pattern = Pattern.compile(regexp_str);
			WebViewAppInfo.setExcludeUrlPattern(pattern);
		}

		// Clear cache
		Boolean enableClearCache = Boolean.valueOf(CoreData.get("enableClearCache", "true"));
		// Boolean.valueOf accepts only "true" in any case, so with the default "true" the cache is
		// cleared, and any other configured string leaves it.
		if(enableClearCache){
			clearCache(true);
		}

		//Setup cookie
		CookieStorage.setOriginalCookie("mdVersion", WebViewAppInfo.getVersion(getContext()));
		CookieStorage.setOriginalCookie("mdName", WebViewAppInfo.getName());

		WebSettings webSettings = getSettings();
		// getDir creates the private directory if it is missing, so both storage paths exist
		// before they are handed to the settings.
		String geolocationDbPath = getContext().getDir("geolocation", Context.MODE_PRIVATE).getPath();
		webSettings.setGeolocationDatabasePath(geolocationDbPath);
		webSettings.setGeolocationEnabled(true);
		String sqlCachePath = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(sqlCachePath);
		webSettings.setDatabaseEnabled(true);

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
	}

	public void loadUrl(String url) {
		loadUrlWithAdditionalHeader(url);
	}

	public void loadUrl(String url, Map<String, String> extraHeaders) {
		if (extraHeaders != null) {
			// The header is put into the caller's own map, so that map is changed. A null map
			// falls back to the cached header map instead.
			extraHeaders.put("X-GREE-User-Agent", WebViewAppInfo.getWebViewAdditionalHeader(getContext()));
			super.loadUrl(url, extraHeaders);
		} else {
			loadUrlWithAdditionalHeader(url);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The listener sees each event before the WebView handles it. The result still comes from
		// the superclass.
		if (mListener != null)
			mListener.onInternalTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus changes go only to the listener; the superclass method is not called here.
		if (mListener != null)
			mListener.onInternalWindowFocusChanged(hasFocus);
	}

	public void setInternalListener(OnInternalTouchListener listener) {
		mListener = listener;
	}

	private void loadUrlWithAdditionalHeader(String url) {
		// The header map is built lazily on the first load and reused after that, so the header
		// value is computed once per instance.
		if (mExtraHeaders == null) {
			mExtraHeaders = new HashMap<String, String>();
			mExtraHeaders.put("X-GREE-User-Agent", WebViewAppInfo.getWebViewAdditionalHeader(getContext()));
		}
		super.loadUrl(url, mExtraHeaders);
	}

	private boolean isReload = false;
	public void reloadIframe(){
		// The flag lets a later isReload call tell this reload apart from other loads.
		isReload = true;
		// If the page has an element with id app_ followed by the application id, the container is
		// asked to reload; otherwise the current href is passed to OutSideContainer.onContainer.
		super.loadUrl("javascript:if(document.getElementById('app_" + CoreData.get("applicationId") + "')!=null){try{GREE.container({method:'reload'});}catch(e){console.log(e);}}else{OutSideContainer.onContainer(location.href);}");
	}

	/**
	 * Reads and clears the flag, so it returns true once per reloadIframe call and false after
	 * that.
	 */
	public boolean isReload(){
		boolean result = false;
		if(isReload){
			isReload = false;
			result = true;
		}
		return result;
	}

	/**
	 * [ja] エレメントの座標情報をコンテナに送信する
	 * [en] Send the coordinate information of an element to the container.
	 * @param ref id of the element
	 */
	public void getCallbackElement(String ref){
		// escape the id so it stays inside the JavaScript string literal
		String escapedRef = (ref == null) ? null : ref.replace("\\", "\\\\").replace("\"", "\\\"");
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again: a"b becomes a\"b. The script sends the body's scroll height first,
		// then the element's top offset, to the noiframeScroll bridge.
		super.loadUrl("javascript:var elem_max = document.body.scrollHeight;"
				+ "var elem_pos = document.getElementById(\"" + escapedRef + "\").offsetTop;"
				+ "noiframeScroll.onBodyScrollHeight(elem_max);"
				+ "noiframeScroll.onElementOffsetTop(elem_pos);");
	}
}
