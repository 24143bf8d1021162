package net.talveren.asdk.api.ui;

import android.content.Context;

/** Opens the platform dashboard. */
public class Dashboard {
	public static void launch(Context context) {
		throw new UnsupportedOperationException("issue 6");
	}
}
