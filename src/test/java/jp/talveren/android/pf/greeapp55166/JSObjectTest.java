/*
 * Calls methods of the web view's "android" JavaScript interface and checks what each one changes:
 * the navigation bar, the ad SDK log, page loads, started intents and the exit dialog. Every test
 * goes through call, which LocalNotificationTest also uses. The effects show up on the main
 * thread, so each check either polls with await or idles the main looper first.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import net.talveren.asdk.webview.WebViewAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The game page's "android" interface, called as the page calls it after the app's start. */
@RunWith(RobolectricTestRunner.class)
public class JSObjectTest {

    /**
     * Package-private and static so other test classes can call the page interface too; the
     * arguments are passed to callPage as they are, in the order the page would give them.
     */
    static void call(SakeAndroidActivity app, String method, Object... args) throws Exception {
        callPage(app.findViewById(R.id.webView), "android", method, args);
    }

    @Test
    public void showButtonShowsAndHidesNavigationBar() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        View navi = app.findViewById(R.id.navigationbar);
        // true must make the bar VISIBLE and false must make it GONE, not just invisible.
        call(app, "showButton", true);
        await(() -> navi.getVisibility() == View.VISIBLE);
        call(app, "showButton", false);
        await(() -> navi.getVisibility() == View.GONE);
    }

    @Test
    public void paymentSendsEventToAdSdk() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        // The expected AdManager log line holds the price 120.0 and the quantity 1 as given, with
        // null in the other slots shown.
        call(app, "payment", "order-1", "coin_100", "100 coins", 120.0, 1, "JPY");
        // The whole log of that tag is searched as one string, and it is also the assertion
        // message, so a failure prints what was logged.
        String ads = ShadowLog.getLogsForTag("AdManager").toString();
        assertTrue(ads, ads.contains("sendEvent \u8ab2\u91d1\u30fb\u30b3\u30a4\u30f3\u6d88\u8cbb null null null"
                + " \u30b3\u30a4\u30f3 120.0 1 null"));
    }

    @Test
    public void newerRequestedVersionRedirectsToUpdate() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        WebView web = app.findViewById(R.id.webView);
        // Waiting for the start page first means the equality check after the loop shows that none
        // of the four versions caused a load.
        await(() -> WebViewAppInfo.getGreePfUrl().equals(shadowOf(web).getLastLoadedUrl()));
        // None of these four versions counts as newer than the app's build, but 1.0.1 below does,
        // so the comparison is numeric per part and a malformed version is ignored.
        for (String version : new String[] {"1.0.0", "0.9.9", "1.0", "1.0.x"}) {
            call(app, "checkBuildVersion", version, "update");
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebViewAppInfo.getGreePfUrl(), shadowOf(web).getLastLoadedUrl());

        String header = app.getString(R.string.url_redirect_action_header);
        call(app, "checkBuildVersion", "1.0.1", "update");
        shadowOf(Looper.getMainLooper()).idle();
        // A redirect loads the redirect header followed by the given name and "=true"; redirectUrl
        // below builds its address the same way.
        assertEquals(header + "update=true", shadowOf(web).getLastLoadedUrl());
        call(app, "redirectUrl", "event");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(header + "event=true", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void mailAndBrowserIntents() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        call(app, "executeMailApp", "support@example.com", "Inquiry", "Hello");
        // The mail app is started for a result, so the intent is read from the for-result queue,
        // not the plain one.
        Intent mail = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Inquiry", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        // With all arguments null the intent still goes out, as a bare "mailto:" address.
        call(app, "executeMailApp", null, null, null);
        assertEquals("mailto:", shadowOf(app).getNextStartedActivityForResult().intent.getDataString());

        call(app, "loadIntentUrl", "http://example.com/news");
        Intent browser = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/news", browser.getDataString());
    }

    @Test
    public void exitApplicationAsksFirst() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        call(app, "exitApplication");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The first dialog is kept so the second wait can tell a new dialog apart from this one.
        AlertDialog no = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the dialog and leaves the activity running.
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(no.isShowing());
        assertFalse(app.isFinishing());

        call(app, "exitApplication");
        // Waits for a dialog other than the first, so the positive click below cannot land on the
        // dismissed one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != no);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());
    }
}
