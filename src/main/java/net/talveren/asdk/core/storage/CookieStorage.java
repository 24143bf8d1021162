package net.talveren.asdk.core.storage;

import android.webkit.CookieManager;

import net.talveren.asdk.core.util.Url;

/**
 * The web view's cookie store as seen by the SDK's own requests.
 */
public class CookieStorage {
	public static String getCookieFor(String host) {
		return CookieManager.getInstance().getCookie("http://" + host + "/");
	}

	public static void setOriginalCookie(String name, String value) {
		CookieManager.getInstance().setCookie(Url.getCookieDomain(), name + "=" + value + ";");
	}

	public static void sync() {
		// Writes the in-memory cookies to storage so that changes survive the process ending.
		CookieManager.getInstance().flush();
	}
}
