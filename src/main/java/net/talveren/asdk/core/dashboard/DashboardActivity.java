package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Shows a platform page in its own activity. */
public class DashboardActivity extends Activity {
	public static void show(Context context, String url) {
		context.startActivity(new Intent(context, DashboardActivity.class).putExtra("url", url));
	}
}
