package net.talveren.asdk.api;

import android.app.Activity;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;

public class GreePlatform {
	public static String getLocalUserId() {
		// Null until a sign-in has read and stored the local user.
		return Authorizer.getLocalUserId();
	}

	/**
	 * Makes sure the SDK knows its context when an activity starts before the application set it up.
	 */
	public static void activityOnCreate(Activity activity, boolean isGameActivity) {
		// Only when nothing is set up yet, so an activity never replaces what the application set.
		if (Core.getInstance() == null) {
			Core.initialize(activity);
		}
	}
}
