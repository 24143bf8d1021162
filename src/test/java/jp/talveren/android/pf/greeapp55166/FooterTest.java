/*
 * Tests the native footer shown when enableInlineFrame is false, using the test server's footer
 * and banner answers. Most tests sign in through the login screen and then inspect the second
 * child of the web view area, where the footer sits. They cover text items with colours, sizes and
 * touch states; settings that show no footer; the icon banner with badges and refresh while in
 * front; and how a finished page scrolls the surrounding ScrollView.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;

import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.webview.R;
import net.talveren.stub.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** The native footer of the no-iframe mode (enableInlineFrame false). */
@RunWith(RobolectricTestRunner.class)
public class FooterTest {

    @Before
    public void noIframe() throws Exception {
        startServer();
        CoreData.put("enableInlineFrame", "false");
    }

    /**
     * Lets JSON be written with single quotes inside Java strings. Every single quote is swapped,
     * so texts must not contain one.
     */
    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /**
     * Builds one footer item whose command calls go_<text>(). It adds an image address on the
     * server's img path only when image is given.
     */
    private static String item(String text, String size, String position, String image) {
        return json("{'text':'" + text + "','font_size':'" + size + "','image_position':'" + position + "','command':'go_"
                + text + "()'" + (image == null ? "" : ",'image_url':'" + Url.getPfUrl() + "img?name=" + image + "'") + "}");
    }

    private static ViewGroup footer(SakeAndroidActivity app) {
        ViewGroup area = app.findViewById(R.id.webviewapp_area);
        // The footer is the area's second child; with fewer children there is no footer yet, and
        // null is returned.
        return area.getChildCount() > 1 ? (ViewGroup) area.getChildAt(1) : null;
    }

    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static long requests(String action) {
        return server.requests.stream().filter(r -> action.equals(r.query.get("action"))).count();
    }

    /**
     * Keeps the main looper running for 300 ms so late answers can change the screen before the
     * test asserts that nothing happened.
     */
    private static void settle() {
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void footerShowsTenTextLinesWithColoursSizesAndCommands() throws Exception {
        // Eleven items are offered but ten lines are expected, so the footer shows at most ten.
        StringBuilder items = new StringBuilder(item("t0", "small", "left", null) + "," + item("t1", "large", "left", null));
        for (int i = 2; i < 11; i++) {
            items.append(",").append(item("t" + i, "medium", "left", null));
        }
        // button_text is not a colour string, so the text colour asserted below is the fallback.
        server.footer = json("{'visible':true,'items':[" + items + "],'color':{'background':'#102030','button_background':'#ABCDEF',"
                + "'button_text':'blue-ish','button_pressed_background':'#FF0000','button_pressed_text':'#00FF00'}}");
        SakeAndroidActivity app = launchSignedIn();
        await(() -> footer(app) != null);
        ViewGroup footer = footer(app);
        assertEquals(0xFF102030, color(footer));
        assertEquals(10, footer.getChildCount());
        ViewGroup line = (ViewGroup) footer.getChildAt(1);
        TextView text = (TextView) line.getChildAt(1);
        assertEquals("t1", text.getText().toString());
        assertEquals(0xFFABCDEF, color(line));
        assertEquals(0xFF334455, text.getCurrentTextColor()); // the bad colour string fell back
        // In this display the large item's text is 21 px and the small first item's is 7 px.
        assertEquals(21f, text.getTextSize(), 0.1f);
        assertEquals(7f, ((TextView) ((ViewGroup) footer.getChildAt(0)).getChildAt(1)).getTextSize(), 0.1f);

        // Pressing switches the text's background and colour to the pressed colours, and releasing
        // restores the normal ones.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0xFFFF0000, color(text));
        assertEquals(0xFF00FF00, text.getCurrentTextColor());
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(0xFFABCDEF, color(text));
        assertEquals(0xFF334455, text.getCurrentTextColor());
        text.performClick();
        assertEquals("javascript:go_t1()", shadowOf((WebView) app.findViewById(R.id.webView)).getLastLoadedUrl());

        // The footer's handler is read by reflection to reach its looper thread, which must end
        // once the activity is destroyed.
        Object nativeFooter = field(net.talveren.asdk.webview.WebViewAppActivity.class, app, "mFooter");
        Thread footerThread = ((android.os.Handler) field(nativeFooter.getClass(), nativeFooter, "FooterHandler")).getLooper().getThread();
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(app);
        await(() -> !footerThread.isAlive()); // the footer's thread ends with the screen
    }

    @Test
    public void hiddenFailedOrUnparseableSettingsShowNoFooter() throws Exception {
        // Three cases: visible false even with banner_visible true, no answer at all (null), and a
        // body that is not JSON.
        String[] settings = { json("{'visible':false,'banner_visible':true,'items':[" + item("a", "small", "left", null) + "]}"),
                null, "<html>busy</html>" };
        launchSignedIn();
        for (String setting : settings) {
            server.footer = setting;
            server.requests.clear();
            SakeAndroidActivity app = launch(null).get();
            // Each launch must ask for the footer setting, and no banner request may follow it.
            await(() -> requests("ggp_footer_get") > 0);
            settle();
            assertNull(setting, footer(app));
            assertEquals(0, requests("ggp_footer_banner"));
        }
    }

    private static String banner(String badge) {
        StringBuilder items = new StringBuilder();
        // Six banner entries: the first carries the badge, the second points at an image the
        // server lacks, and the rest share one icon.
        for (int i = 0; i < 6; i++) {
            items.append(i == 0 ? "" : ",").append(json("{'app_id':'5500" + i + "','icon':'" + (i == 0 ? badge : "")
                    + "','image_url':'" + Url.getPfUrl() + "img?name=" + (i == 1 ? "missing" : "icon") + "'}"));
        }
        return "{\"items\":[" + items + "]}";
    }

    @Test
    public void bannerShowsIconsOpensDashboardAndRefreshesOnlyInFront() throws Exception {
        // The img picture is needed because the footer items' image addresses use that name.
        server.images.put("icon", PlatformServer.png(4, 4, 0x2255AA));
        server.images.put("img", PlatformServer.png(4, 4, 0xAA5522));
        server.footer = json("{'visible':true,'banner_visible':true,'update_interval':30,'items':["
                + item("left", "small", "left", "img") + "," + item("right", "small", "right", "img") + "]}");
        server.banner = banner("N");
        SakeAndroidActivity app = launchSignedIn();
        await(() -> footer(app) != null && footer(app).getChildCount() == 3);
        ViewGroup bar = (ViewGroup) footer(app).getChildAt(0);
        // The bar shows five of the six entries.
        assertEquals(5, bar.getChildCount());
        TextView badge = (TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("N", badge.getText().toString());
        // An entry with an empty icon value hides its badge.
        assertEquals(View.GONE, ((ViewGroup) bar.getChildAt(2)).getChildAt(1).getVisibility());
        ImageView missing = (ImageView) ((ViewGroup) bar.getChildAt(1)).getChildAt(0);
        // The entry whose image is missing shows the built-in controller icon instead.
        assertEquals(R.drawable.game_controller_icon, shadowOf(missing.getDrawable()).getCreatedFromResId());

        ((ViewGroup) bar.getChildAt(3)).getChildAt(0).performClick();
        // Clicking the fourth icon (app id 55003) opens the dashboard on that app's address,
        // tagged as coming from the footer.
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(Url.getAppsUrl() + "55003?webview_footer=1&from_ggpfooter=55166&app_code=GWAAR000001",
                dashboard.getStringExtra("url"));

        server.banner = banner("7");
        await(() -> { // a first load still in flight may answer after the refresh: keep the clock going until it shows
            if ("7".equals(((TextView) ((ViewGroup) ((ViewGroup) footer(app).getChildAt(0)).getChildAt(0)).getChildAt(1)).getText())) {
                return true;
            }
            // Each pass advances the clock by 30 s, the configured update_interval, so a refresh
            // can fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return false;
        });
        assertEquals(5, ((ViewGroup) footer(app).getChildAt(0)).getChildCount());
        ViewGroup left = (ViewGroup) footer(app).getChildAt(1), right = (ViewGroup) footer(app).getChildAt(2);
        // The left item shows its image in the first slot and the right item in the last, hiding
        // the other slot.
        assertEquals(View.VISIBLE, left.getChildAt(0).getVisibility());
        assertEquals(View.GONE, left.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, right.getChildAt(2).getVisibility());

        // While paused, 90 seconds of clock bring no new banner request; after resume, one
        // arrives.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(app);
        long before = requests("ggp_footer_banner");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        settle();
        assertEquals(before, requests("ggp_footer_banner"));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(app);
        await(() -> { // the resume reaches the footer's own thread at some point: keep the clock going
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return requests("ggp_footer_banner") > before;
        });
    }

    @Test
    public void finishedPageScrollsToItsRefOrToTheTop() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        WebView web = app.findViewById(R.id.webView);
        ScrollView scroll = app.findViewById(R.id.webviewapp_scroll);
        // A 3000 px web view inside a 400 px scroll view leaves room to scroll.
        web.getLayoutParams().height = 3000; // a long page
        scroll.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 320, 400);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        String page = Url.getPfUrl() + "game";

        scroll.scrollTo(0, 300);
        // A finished page without a fragment scrolls back to the top.
        client.onPageFinished(web, page);
        assertEquals(0, scroll.getScrollY());

        // With #news, script asks the page for that element's offset. The reply of 120 is
        // multiplied by scaledDensity to give pixels.
        client.onPageFinished(web, page + "#news");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("getElementById(\"news\")"));
        callPage(web, "noiframeScroll", "onElementOffsetTop", 120); // as the page answers
        assertEquals((int) (120 * app.getResources().getDisplayMetrics().scaledDensity), scroll.getScrollY());

        // With enableScrollToTop false, the scroll stays put. After a user move on the web view it
        // also stays, even with the setting cleared.
        CoreData.put("enableScrollToTop", "false");
        client.onPageFinished(web, page);
        assertEquals(120, scroll.getScrollY());
        CoreData.put("enableScrollToTop", null);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)); // the user scrolls
        client.onPageFinished(web, page);
        assertEquals(120, scroll.getScrollY());
    }
}
