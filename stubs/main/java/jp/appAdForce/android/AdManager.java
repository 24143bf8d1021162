/*
 * Stand-in for the ad SDK's AdManager (the real SDK reports to the ad network, which cannot be had
 * here): it only logs what it is given, under the tag "AdManager".
 */
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public class AdManager {
	static final String TAG = "AdManager";
	final Context mContext;

	public AdManager(Context context) {
		mContext = context;
	}

	public void sendConversion(String url) {
		Log.i(TAG, "sendConversion " + url);
	}
}
