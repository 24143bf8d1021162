package net.talveren.asdk.billing;

import android.app.Activity;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.auth.SetupActivity;

/** Signs the user in before billing starts. */
public class BillingSetupActivity {
    /** Signs in and tells the listener how it ended. */
    public static void setup(Activity activity, final SetupActivity.SetupListener listener) {
        // No user listener is passed, and the stored grade is used.
        Authorizer.authorize(activity, new Authorizer.AuthorizeListener() {
            @Override
            public void onAuthorized() {
                listener.onSuccess();
            }

            @Override
            public void onError() {
                listener.onError();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        }, null);
    }

    /**
     * The purchase screen was opened for another user than the signed-in one: it closes, and the
     * sign-in runs again so the local user is read anew.
     */
    public static void relogin(Activity activity) {
        // The screen closes first; the new sign-in has no listeners, so no one is told how it
        // ends.
        activity.finish();
        Authorizer.authorize(activity, null, null);
    }
}
