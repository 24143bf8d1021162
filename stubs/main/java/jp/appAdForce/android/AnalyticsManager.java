/*
 * Stand-in for the ad SDK's AnalyticsManager: it only logs what it is given, under the tag "AdManager".
 */
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public class AnalyticsManager {
	public static void sendEvent(Context context, String category, String action, String label, String value,
			String orderKind, double price, int quantity, String currency) {
		Log.i(AdManager.TAG, "sendEvent " + category + " " + action + " " + label + " " + value + " " + orderKind
				+ " " + price + " " + quantity + " " + currency);
	}

	public static void sendStartSession(Context context) {
		Log.i(AdManager.TAG, "sendStartSession");
	}
}
