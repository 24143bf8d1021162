/*
 * Gives the screen's density factor: pixels per density-independent pixel.
 */
package net.talveren.asdk.webview;

import android.content.Context;

public class WebViewAppUtil {
	public static float getDisplayScale(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
