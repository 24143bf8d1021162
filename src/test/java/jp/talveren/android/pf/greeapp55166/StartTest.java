/*
 * Checks the app's first and second start under Robolectric against the platform server set up by
 * AppTestSupport. A fresh launch goes through the login activity, while a launch with a sign-in
 * already stored skips it. Results are read from the web view's shadow, the server's token grades
 * and request log, the cookie store, and the logged AdManager calls. launchSignedIn, launch,
 * startServer and await come from AppTestSupport through the static import.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.webview.R;
import net.talveren.asdk.webview.WebViewAppInfo;
import net.talveren.asdk.webview.WebViewAppLoginActivity;
import net.talveren.asdk.webview.WebViewAppNavigationButtonManager;
import net.talveren.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Returns the URL last passed to the main web view's load call, or null if there was none. It
     * does not show that the page finished loading.
     */
    private static String homeLoaded(SakeAndroidActivity app) {
        return shadowOf((android.webkit.WebView) app.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void firstStartSignsInAsGuestAndLoadsHome() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        // Polls because the home load follows the sign-in asynchronously, so an immediate assert
        // could see null.
        await(() -> WebViewAppInfo.getGreePfUrl().equals(homeLoaded(app)));

        // Asks the server which grade it gave the stored access token. This path expects grade 1,
        // and the sign-in-text test below expects 2.
        assertEquals(Integer.valueOf(1), server.gradeOf(Authorizer.getOAuthAccessToken()));
        assertEquals("10001", Authorizer.getLocalUserId());
        ShadowWebView web = shadowOf((android.webkit.WebView) app.findViewById(R.id.webView));
        // The header value must start with the web view product token and version, followed by a
        // semicolon.
        assertTrue(web.getLastAdditionalHttpHeaders().get("X-GREE-User-Agent").startsWith("GreeWebview/1.0.0;"));
        assertEquals(View.VISIBLE, app.findViewById(R.id.webviewapp_statusbar).getVisibility());
        assertEquals(View.INVISIBLE, app.findViewById(R.id.currentUrl).getVisibility());
        ViewGroup navi = app.findViewById(R.id.navigationbar);
        assertEquals(View.GONE, navi.getVisibility());
        assertTrue(navi.getChildAt(0) instanceof WebViewAppNavigationButtonManager);
        // Reads the cookies for the SDK's cookie domain rather than the home URL, and uses the
        // whole cookie string as the failure message.
        String cookies = CookieManager.getInstance().getCookie(Url.getCookieDomain());
        assertTrue(cookies, cookies.contains("webviewiframe=on") && cookies.contains("mdVersion=1.0.0")
                && cookies.contains("mdName=WebViewApp"));
        // AdManager calls can only be seen through their log lines, so the joined log text is
        // searched for each one.
        String ads = ShadowLog.getLogsForTag("AdManager").toString();
        assertTrue(ads, ads.contains("sendConversion greeappopen55166://start") && ads.contains("setLtvCookie")
                && ads.contains("sendStartSession"));
    }

    @Test
    public void signInTextSignsInWithNormalGrade() throws Exception {
        startServer();
        SakeAndroidActivity app = launch(null).get();
        // The app starts login for a result, and its intent is replayed into a real
        // WebViewAppLoginActivity built here.
        Intent loginIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        Activity login = Robolectric.buildActivity(WebViewAppLoginActivity.class, loginIntent).setup().get();
        login.findViewById(R.id.webviewapp_native_login_sign_in_txt).performClick();
        // Polls because the login activity finishes only after the sign-in round trip, not right
        // after the click.
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(Integer.valueOf(2), server.gradeOf(Authorizer.getOAuthAccessToken()));
    }

    @Test
    public void secondStartKeepsSignInAndSkipsLogin() throws Exception {
        // The first launch stores a sign-in. The new server is started only afterwards, so its
        // request list covers just the second launch.
        launchSignedIn();
        PlatformServer server = startServer();
        SakeAndroidActivity again = launch(null).get();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertEquals(WebViewAppInfo.getGreePfUrl(), homeLoaded(again));
        // An empty request list shows that the second start reused the stored token without
        // contacting the server.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void backingOutOfLoginClosesApp() throws Exception {
        startServer();
        SakeAndroidActivity app = launch(null).get();
        Intent loginIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        // Returning RESULT_CANCELED as the login result must finish the main activity.
        shadowOf(app).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
        assertTrue(app.isFinishing());
    }
}
