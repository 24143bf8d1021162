package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Context;

/** Shows a platform page in its own activity. */
public class DashboardActivity extends Activity {
	public static void show(Context context, String url) {
		throw new UnsupportedOperationException("issue 6");
	}
}
