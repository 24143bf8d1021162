package net.talveren.asdk.core;

import android.content.Context;

import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

/**
 * The platform session of the signed-in user.
 */
public class Session {
	public void refreshSessionId(Context context, OnResponseCallback<String> callback) {
		new JsonClient().oauth(Url.getPfUrl() + "?action=session", "GET", null, false, callback);
	}
}
