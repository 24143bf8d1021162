package net.talveren.asdk.api.ui;

import android.content.Context;

/** Opens the notification board. */
public class NotificationBoard {
	public static void launch(Context context) {
		throw new UnsupportedOperationException("issue 6");
	}
}
