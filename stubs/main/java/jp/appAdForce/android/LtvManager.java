/*
 * Stand-in for the ad SDK's LtvManager: it only logs what it is given, under the tag "AdManager".
 */
package jp.appAdForce.android;

import android.util.Log;

public class LtvManager {
	public LtvManager(AdManager adManager) {
	}

	public void setLtvCookie() {
		Log.i(AdManager.TAG, "setLtvCookie");
	}
}
