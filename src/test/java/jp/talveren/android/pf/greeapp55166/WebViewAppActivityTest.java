/*
 * Drives SakeAndroidActivity's handling of deep links, the options menu, the back key, lifecycle
 * pauses, login events, and page commands that show or hide the navigation bar. Pages call into
 * the app through JavaScript interfaces via callPage. Each outcome is read as the last URL the web
 * view was told to load. Tests that start their own server complete login through signIn instead
 * of calling launchSignedIn.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;


import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.webview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class WebViewAppActivityTest {
    /**
     * The home URL. A linked page is loaded as HOME with the target URL-encoded in its url query
     * parameter.
     */
    private static final String HOME = "http://pf-sb.talveren.net/55166";

    /**
     * Builds a VIEW intent carrying the link's JSON arguments in the greeArgs extra.
     */
    private static Intent link(String uri, String greeArgs) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra("greeArgs", greeArgs);
    }

    /**
     * Presses the login button on the login activity the app opened and returns its result to the
     * app. It returns the same controller so the caller can keep driving the lifecycle.
     */
    private static ActivityController<SakeAndroidActivity> signIn(ActivityController<SakeAndroidActivity> ctl) {
        Activity login = openLogin(ctl.get());
        login.findViewById(R.id.webviewapp_native_login_btn).performClick();
        returnLogin(ctl.get(), login);
        return ctl;
    }

    @Test
    public void deepLinkLoadsPageInFrameAfterSignIn() throws Exception {
        startServer();
        // With both keys present, the greeapp55166 scheme loads the url value. The
        // greeappopen55166 link below has only .url and loads that instead.
        var ctl = signIn(launch(
                link("greeapp55166://start", "{\".url\":\"http://a.jp/1\",\"url\":\"https://a.jp/?b=2\"}")));
        assertEquals(HOME + "?url=https%3A%2F%2Fa.jp%2F%3Fb%3D2", loaded(ctl.get()));
        ctl.newIntent(link("greeappopen55166://start", "{\".url\":\"http://a.jp/1\"}"));
        assertEquals(HOME + "?url=http%3A%2F%2Fa.jp%2F1", loaded(ctl.get()));
        // An unknown scheme, a javascript: target and empty arguments each leave the app on the
        // plain home URL.
        for (Intent other : new Intent[] {link("otherapp55166://start", "{\"url\":\"http://a.jp/\"}"),
                link("greeapp55166://start", "{\"url\":\"javascript:alert(1)\"}"), link("greeapp55166://start", "{}")}) {
            assertEquals(HOME, loaded(launch(other).get()));
        }
    }

    @Test
    public void menuAndBackKeyActOnWebView() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        WebView web = app.findViewById(R.id.webView);
        Menu menu = new RoboMenu(app);
        // Fills the RoboMenu so that findItem can return the app's back and reload items.
        app.onCreateOptionsMenu(menu);
        // Adds history entries so that the back item's goBack call has something to act on and can
        // be counted.
        for (String page : new String[] {"/a", "/b", "/c"}) {
            shadowOf(web).pushEntryToHistory(HOME + page);
        }
        app.onOptionsItemSelected(menu.findItem(R.id.webview_menu_back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        app.onOptionsItemSelected(menu.findItem(R.id.webview_menu_reload));
        // Reload runs a script on the page instead of loading a URL. Only the script's prefix,
        // which checks for the app_55166 element, is pinned here.
        assertTrue(loaded(app).startsWith("javascript:if(document.getElementById('app_55166')!=null)"));
        callPage(web, "OutSideContainer", "onContainer", "http://a.jp/");
        assertEquals(HOME + "?url=http%3A%2F%2Fa.jp%2F", loaded(app));
        // A second onContainer call with another URL leaves the last loaded URL on a.jp/.
        callPage(web, "OutSideContainer", "onContainer", "http://a.jp/2");
        assertEquals(HOME + "?url=http%3A%2F%2Fa.jp%2F", loaded(app));
        // onReloadPopupLocal loads the plain home URL.
        callPage(web, "GreePlatformSDK", "onReloadPopupLocal");
        assertEquals(HOME, loaded(app));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed. After both presses the go-back count is 2, only one more
        // than after the menu item, so just one press reaches goBack.
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void timersPauseInBackgroundAndLoginEventsReloadHome() throws Exception {
        startServer();
        // Turned on before the launch below. With it set, stopping the activity pauses the web
        // view and resuming it resumes the web view.
        setting("enableStopJSTimerInBackground", "true");
        var ctl = signIn(launch(null));
        WebView web = ctl.get().findViewById(R.id.webView);
        ctl.pause().stop();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        ctl.restart().resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());

        // The history entries and the load of the second page set up state that the login events
        // must reset.
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "/2");
        web.loadUrl(HOME + "/2");
        // Cookies are wiped so the check below proves that the events set webviewiframe again.
        CookieManager.getInstance().removeAllCookies(null);
        TaskEventDispatcher events = Injector.getInstance(TaskEventDispatcher.class);
        // Events 7 then 6 are dispatched in that order. After both, the back history must be
        // empty, the cookie restored and home loaded.
        events.dispatch(7);
        await(() -> true);
        events.dispatch(6);
        await(() -> true);
        assertFalse(web.canGoBack());
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("webviewiframe=on"));
        assertEquals(HOME, loaded(ctl.get()));
    }

    @Test
    public void pageCommandShowsAndHidesNavigationBarWhoseButtonsActOnWebView() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        WebView web = app.findViewById(R.id.webView);
        ViewGroup bar = app.findViewById(R.id.navigationbar);
        // The page shows the bar without animation, so no animation may be recorded on the bar.
        callPage(web, "GreeCommand", "sendCommand", "show_wa_navigation_bar", "{\"visible\":true,\"animation\":false}");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(shadowOf(bar).getAnimations().isEmpty());
        // The bar's first child holds the buttons. Clicking its first three with a two-entry
        // history yields exactly one goBack and one reload.
        ViewGroup buttons = (ViewGroup) bar.getChildAt(0);
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "/2");
        for (int i = 0; i < 3; i++) {
            buttons.getChildAt(i).performClick();
        }
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Hiding the bar with animation records exactly one animation and leaves the bar GONE.
        callPage(web, "GreeCommand", "sendCommand", "show_wa_navigation_bar", "{\"visible\":false,\"animation\":true}");
        assertEquals(1, shadowOf(bar).getAnimations().size());
        assertEquals(View.GONE, bar.getVisibility());
    }
}
