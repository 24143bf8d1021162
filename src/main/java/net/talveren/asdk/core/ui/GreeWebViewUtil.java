package net.talveren.asdk.core.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class GreeWebViewUtil {
	/** Opens the address under "URL" in the device's browser. */
	public static void launchNativeBrowser(Context context, JSONObject params) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.optString("URL")));
		// Needed because context may not be an Activity; starting an activity from any other
		// context without this flag throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
