/*
 * Sends push broadcasts to the app under the signed-in session and checks what they lead to. A
 * registration broadcast stores its id in shared preferences. A message broadcast makes the app
 * fetch unread counts, update the status bar badge and post a notification that opens
 * SakeAndroidActivity.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import net.talveren.asdk.webview.WebViewAppBudgeCountView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static void push(Context context, String action, String key, String value) {
        // The broadcast carries the app's package as both category and target package, so only
        // this app's receiver gets it.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action).addCategory(context.getPackageName())
                .setPackage(context.getPackageName()).putExtra(key, value));
    }

    @Test
    public void pushKeepsRegistrationNotifiesAndRefreshesCounts() throws Exception {
        startServer().unread.clear();
        SakeAndroidActivity app = launchSignedIn();
        push(app, "REGISTRATION", "registration_id", "reg-1");
        await(() -> "reg-1".equals(app.getSharedPreferences("net.talveren.asdk.c2dm", 0).getString("registration_id", null)));

        TextView badge = (TextView) ((ViewGroup) ((ViewGroup) app.findViewById(
                net.talveren.asdk.webview.R.id.webviewapp_statusbar)).getChildAt(1)).getChildAt(2);
        // A separately built badge view is used to check how it formats counts: the status bar
        // badge above shows 100, while this one is expected to read "99+".
        WebViewAppBudgeCountView budge = new WebViewAppBudgeCountView(app);
        server.unread.put(3, 100);
        push(app, "RECEIVE", "message", "Stamina is full");
        await(() -> "100".equals(badge.getText().toString()));
        assertEquals("99+", budge.getText().toString());

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The notification text is the pushed message.
        assertEquals("Stamina is full", shadowOf(n).getContentText());
        assertEquals(R.drawable.app_notification_logo, n.getSmallIcon().getResId());
        assertEquals(SakeAndroidActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
