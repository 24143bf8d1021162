package net.talveren.asdk.billing;

import android.app.Activity;

import net.talveren.asdk.core.auth.SetupActivity;

/** Signs the user in before billing starts. */
public class BillingSetupActivity {
	public static void setup(Activity activity, SetupActivity.SetupListener listener) {
		throw new UnsupportedOperationException("issue 9");
	}

	public static void relogin(Activity activity) {
		throw new UnsupportedOperationException("issue 9");
	}
}
