/*
 * Tests the main web view's client. It checks which links are rewritten into the home page's
 * frame, which load as they stand, and how the id server's autologin link renews the token and
 * returns to its backto page. It also checks how the exclude pattern and enableInlineFrame
 * settings change this, and how a touch without network and key repeats are handled. follow calls
 * the client's shouldOverrideUrlLoading directly, and outcomes are read from the last loaded URL.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.webview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientTest {
    private static final String HOME = "http://pf-sb.talveren.net/55166";

    /**
     * Returns true when the client takes the link over itself rather than leaving the load to the
     * web view.
     */
    private static boolean follow(Activity app, String url) {
        WebView web = app.findViewById(R.id.webView);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void linksLoadInFrameUnlessExcludedAndAutoLoginReturnsToPage() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        assertTrue(follow(app, "http://a.jp/"));
        assertEquals(HOME + "?url=http%3A%2F%2Fa.jp%2F", loaded(app));
        // By default the coin purchase host loads directly rather than being framed under HOME.
        follow(app, "http://coin-sb.talveren.net/buy");
        assertEquals("http://coin-sb.talveren.net/buy", loaded(app));

        String token = Authorizer.getOAuthAccessToken();
        // backto is URL-encoded. After the new sign-in, the app must load the decoded HOME/my and
        // hold a different access token.
        assertTrue(follow(app, Url.getIdUrl() + "?action=autologin&backto=" + URLEncoder.encode(HOME + "/my", "UTF-8")));
        await(() -> (HOME + "/my").equals(loaded(app)));
        assertNotEquals(token, Authorizer.getOAuthAccessToken());

        // With this pattern, a.jp loads directly while the coin host is now framed, so the setting
        // takes the place of the default exclusion.
        setting("webViewAppSdkExcludeUrlPattern", "^http://a\\.jp/.*");
        Activity other = launch(null).get();
        follow(other, "http://a.jp/");
        assertEquals("http://a.jp/", loaded(other));
        follow(other, "http://coin-sb.talveren.net/buy");
        assertEquals(HOME + "?url=http%3A%2F%2Fcoin-sb.talveren.net%2Fbuy", loaded(other));

        // With inline frames off, the layout has the scroll view and the client returns false,
        // leaving a.jp to the web view.
        setting("enableInlineFrame", "false");
        other = launch(null).get();
        assertNotNull(other.findViewById(R.id.webviewapp_scroll));
        assertFalse(follow(other, "http://a.jp/"));
    }

    @Test
    public void touchWithoutNetworkStopsFirstResourceAndKeyRepeatsAreSwallowed() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        WebView web = app.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A null active network means the device is offline. After the touch, only the first
        // resource load shows the alert and the second does not.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        client.onLoadResource(web, HOME + "/1.png");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.reset();
        client.onLoadResource(web, HOME + "/2.png");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A KeyEvent with a repeat count of 1 is consumed, while a fresh press with a repeat count
        // of 0 is passed on.
        assertTrue(client.shouldOverrideKeyEvent(web, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1)));
        assertFalse(client.shouldOverrideKeyEvent(web, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
    }
}
