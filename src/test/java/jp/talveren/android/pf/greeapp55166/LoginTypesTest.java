/*
 * Tests each login type chosen through the app's settings, plus sign-in failures. Type1 opens no
 * login screen, TYPE2 shows a guest button with set text, background and image, TYPE3 offers the
 * terms link and signs in at a tap, TYPE4 signs in as a guest at once, and an unknown type
 * cancels. signedIn waits for the login activity to finish and checks the grade the test server
 * stored for the current access token. Settings carry over within a test, so each type sets or
 * unsets only the keys it depends on.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import java.net.ServerSocket;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.webview.R;
import net.talveren.asdk.webview.WebViewAppInfo;
import net.talveren.asdk.webview.WebViewAppLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTypesTest {

    private static Activity loginScreen() {
        // setup runs the activity through create, start and resume, so a type that finishes at
        // once has done so by the time this returns.
        return Robolectric.buildActivity(WebViewAppLoginActivity.class).setup().get();
    }

    private static void signedIn(Activity login, int grade) {
        // The guest paths expect grade 1, and the TYPE3 path with loginUserGrade "normal" expects
        // 2.
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(Integer.valueOf(grade), server.gradeOf(Authorizer.getOAuthAccessToken()));
    }

    @Test
    public void loginTypesSignInFromTheirScreens() throws Exception {
        startServer();
        setting("loginType", "type1");
        var app = launch(null).get();
        // With type1 the launch starts no login activity for a result and goes straight on to the
        // start page.
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        await(() -> WebViewAppInfo.getGreePfUrl().equals(loaded(app)));

        setting("loginType", "TYPE2");
        setting("loginBackground", "@drawable/game_controller_icon");
        setting("showGuestButton", "true");
        setting("loginGuestButtonText", "@string/app_name");
        setting("loginGuestButtonImage", "webview_sb_b_bg");
        Activity login = loginScreen();
        ImageView background = (ImageView) ((ViewGroup) login.findViewById(R.id.loginImageFrame)).getChildAt(0);
        // An "@drawable/" background is shown as an ImageView, the first child of the image frame,
        // built from that resource.
        assertEquals(R.drawable.game_controller_icon, shadowOf(background.getDrawable()).getCreatedFromResId());
        Button guest = login.findViewById(R.id.webviewAppGuestLoginButton);
        // The "@string/" reference is resolved to the string's text, not shown as written.
        assertEquals("Stage Fighter", guest.getText().toString());
        assertEquals(R.drawable.webview_sb_b_bg, shadowOf(guest.getBackground()).getCreatedFromResId());
        // In TYPE2 only the guest button is offered; the normal login button is GONE.
        assertEquals(View.GONE, login.findViewById(R.id.webviewAppNormalLoginButton).getVisibility());
        guest.performClick();
        signedIn(login, 1);
        // An http address as background puts a WebView in the frame and loads that address in it.
        setting("loginBackground", "http://pf-sb.talveren.net/login_bg");
        WebView page = (WebView) ((ViewGroup) loginScreen().findViewById(R.id.loginImageFrame)).getChildAt(0);
        assertEquals("http://pf-sb.talveren.net/login_bg", shadowOf(page).getLastLoadedUrl());

        setting("loginType", "TYPE3");
        setting("loginBackground", null); // unset: the login layout
        setting("loginUserGrade", "normal");
        setting("showTermsOfUse", "true");
        login = loginScreen();
        // TYPE3 waits for the user instead of finishing by itself.
        assertFalse(login.isFinishing());
        assertEquals(View.GONE, login.findViewById(R.id.webviewAppGuestLoginButton).getVisibility());
        login.findViewById(R.id.webviewapp_native_login_tou).performClick();
        // The terms-of-use link opens the browser on Authorizer's terms address.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Authorizer.getTosUrl(), browser.getDataString());
        // A single ACTION_DOWN at (5, 5) on the tap area is enough to start sign-in.
        login.findViewById(R.id.tapArea).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        signedIn(login, 2);

        setting("loginType", "TYPE4"); // signs in as a guest at once, and goes on at a tap
        // The request log is cleared so the wait below sees only this screen's token request.
        server.requests.clear();
        login = loginScreen();
        await(() -> server.requests.stream().anyMatch(r -> r.path.equals("/oauth/token")));
        // The guest token is fetched but the screen stays until the tap below.
        assertFalse(login.isFinishing());
        login.findViewById(R.id.tapArea).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        signedIn(login, 1);

        setting("loginType", "TYPE5"); // no such type: the caller gets a cancel
        login = loginScreen();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void failedSignInKeepsScreenAndShowsErrorWithoutNetwork() throws Exception {
        startServer();
        var app = launch(null).get();
        Activity login = openLogin(app);
        View button = login.findViewById(R.id.webviewapp_native_login_btn);
        View loading = login.findViewById(R.id.webviewAppLoginLoadingFrame);
        String port = System.getProperty("http.proxyPort");
        // The socket is closed when the try block ends, so the proxy port set here has nothing
        // listening on it and every connection through it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            button.performClick();
            // After a failed attempt with a network still reported, the loading frame is hidden
            // again, the screen stays open and no dialog appears.
            await(() -> loading.getVisibility() == View.GONE);
            assertFalse(login.isFinishing());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // With no active network, the same click shows an alert dialog instead.
            shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            button.performClick();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            // The proxy port is put back even if an assertion fails, so later requests reach the
            // test server.
            System.setProperty("http.proxyPort", port);
        }
        // With the proxy restored the same button signs in, and returnLogin hands the result back
        // so the app loads its start page.
        button.performClick();
        returnLogin(app, login);
        await(() -> WebViewAppInfo.getGreePfUrl().equals(loaded(app)));
    }
}
