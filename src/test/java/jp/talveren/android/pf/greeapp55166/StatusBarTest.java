package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.talveren.asdk.api.ui.NotificationBoard;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.webview.R;
import net.talveren.asdk.webview.WebViewAppBoardButton;
import net.talveren.asdk.webview.WebViewAppBudgeCountView;
import net.talveren.asdk.webview.WebViewAppStatusBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {
    /**
     * CoreData outlives a test, so every setting changed here is unset again for the next test.
     */
    @After
    public void resetSettings() {
        CoreData.put("status_bar_color", null);
        CoreData.put("useSmallStatusBar", null);
        CoreData.put("smallStatusBarSize", null);
    }

    /** The dashboard page loaded by the activity the app started last. */
    static String dashboardLoaded(SakeAndroidActivity app) {
        // This consumes the next started activity and requires it to be the dashboard.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        DashboardActivity page = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // The dashboard's web view is the first child of its content view.
        return shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void boardButtonOpensDashboardAndNotificationButtonOpensBoard() throws Exception {
        CoreData.put("status_bar_color", "White");
        SakeAndroidActivity app = launchSignedIn();
        ViewGroup bar = app.findViewById(R.id.webviewapp_statusbar);
        // The color "White" selects the white background drawable.
        assertEquals(R.drawable.webview_sb_w_bg, shadowOf(bar.getBackground()).getCreatedFromResId());
        View board = bar.getChildAt(0);
        assertTrue(board instanceof WebViewAppBoardButton);

        board.performClick();
        // A click on the board button vibrates for 100 ms.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(Url.getPfUrl() + "?action=dashboard", dashboardLoaded(app));

        ((ViewGroup) bar.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(NotificationBoard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With no active network, neither button starts an activity; an alert is shown instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Clearing the pending intents lets the null check below prove that the clicks started
        // nothing.
        shadowOf(app).clearNextStartedActivities(); // the login screen's
        board.performClick();
        ((ViewGroup) bar.getChildAt(1)).getChildAt(0).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // "grey" gives the other background. The color is read when a bar is built, so a new bar
        // is checked here.
        CoreData.put("status_bar_color", "grey");
        assertEquals(R.drawable.webview_sb_b_bg, shadowOf(new WebViewAppStatusBar(app).getBackground()).getCreatedFromResId());
    }

    @Test
    public void countsFetchedAfterSignInShowTypes0And3() throws Exception {
        // Only types 0 and 3 are summed on the badge: 4 + 3 = 7. Type 1's 50 is not counted.
        startServer().unread.clear();
        server.unread.put(0, 4);
        server.unread.put(3, 3);
        server.unread.put(1, 50);
        SakeAndroidActivity app = launchSignedIn();
        ViewGroup button = (ViewGroup) ((ViewGroup) app.findViewById(R.id.webviewapp_statusbar)).getChildAt(1);
        // The badge is the third child of the notification button.
        TextView badge = (TextView) button.getChildAt(2);
        await(() -> "7".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        // A count view built now shows the same total with a leading space.
        assertEquals(" 7", new WebViewAppBudgeCountView(app).getText().toString());

        // Type 3 goes from 3 to 5, so the next total is 4 + 5 = 9.
        server.unread.put(3, 5);
        ActivityController<SakeAndroidActivity> closed = launch(null); // a screen of this start that is closed
        TextView closedBadge = (TextView) ((ViewGroup) ((ViewGroup) closed.get().findViewById(R.id.webviewapp_statusbar)).getChildAt(1)).getChildAt(2);
        // The screen is destroyed before the update, and its badge must stay at 7 while the live
        // screen moves to 9.
        closed.destroy();
        Injector.getInstance(NotificationCounts.class).updateCounts(); // as on a push
        await(() -> "9".equals(badge.getText().toString()));
        assertEquals("7", closedBadge.getText().toString());

        // the next start keeps the sign-in: no login event, the counts still come
        RuntimeEnvironment.getApplication().onCreate();
        ViewGroup again = (ViewGroup) ((ViewGroup) launch(null).get().findViewById(R.id.webviewapp_statusbar)).getChildAt(1);
        await(() -> "9".equals(((TextView) again.getChildAt(2)).getText().toString()));
    }

    @Test
    public void smallStatusBarFloatsADraggableDashboardButton() throws Exception {
        // With the small status bar set, the full bar is gone and a floating dashboard button is
        // shown instead.
        CoreData.put("useSmallStatusBar", "8");
        CoreData.put("smallStatusBarSize", "large");
        startServer().unread.clear();
        SakeAndroidActivity app = launchSignedIn();
        assertEquals(View.GONE, app.findViewById(R.id.webviewapp_statusbar).getVisibility());
        View floating = (View) app.findViewById(R.id.dashboardButton).getParent();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) floating.getLayoutParams();
        // 85 is Gravity.BOTTOM | Gravity.RIGHT (80 | 5), so the button starts in the bottom right
        // corner.
        assertEquals(85, lp.gravity);
        // The "large" size is 80 scaled pixels wide; for example, at scaledDensity 1.5 it is 120
        // px.
        assertEquals((int) (80 * app.getResources().getDisplayMetrics().scaledDensity), lp.width);
        View budge = floating.findViewById(jp.talveren.android.pf.greeapp55166.R.id.budgecount);
        // All unread counts were cleared, so the count hides once it is fetched.
        await(() -> budge.getVisibility() == View.GONE);

        View button = floating.findViewById(R.id.dashboardButton);
        button.performClick();
        assertEquals(Url.getPfUrl() + "?action=dashboard", dashboardLoaded(app));

        // The button starts away from the left edge, so reaching 0 below comes from the move.
        assertTrue(floating.getLeft() > 0);
        // A move to (-50, -50) stops at the top left corner rather than going off screen.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_MOVE, -50, -50, 0));
        assertEquals(0, floating.getLeft());
        assertEquals(0, floating.getTop());

        WebView web = app.findViewById(R.id.webView);
        // A touch on the page animates the floating button.
        shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertNotNull(floating.getAnimation());
    }
}
