/*
 * Builds the connection error alert, with a single OK button, when the object is constructed, and
 * show() displays it. shouldShowErrorDialog lets a caller test the network before deciding to show
 * it.
 */
package net.talveren.asdk.api.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.talveren.asdk.webview.R;

/**
 * Tells the user that the network cannot be reached.
 */
public class AsyncErrorDialog {
	private final AlertDialog mDialog;

	public AsyncErrorDialog(Context context) {
		mDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.gree_alert_error_title)
				.setMessage(R.string.gree_alert_connection_error_message)
				.setPositiveButton(R.string.gree_button_ok, null)
				.create();
	}

	public void show() {
		mDialog.show();
	}

	/** True when no network is connected. */
	public static boolean shouldShowErrorDialog(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network and a network that exists but is not connected both count as
		// unreachable.
		return info == null || !info.isConnected();
	}
}
