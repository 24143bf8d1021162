package net.talveren.asdk.api.notifications.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives push messages for the app. */
public class GreeC2DMReceiver extends BroadcastReceiver {
	public GreeC2DMReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
