/*
 * Tests the notification board that opens from the status bar. The test server is given entries of
 * several kinds and ages, then the board's list adapter is read row by row. The rows show the text
 * and an image, entries older than a week are dropped, and every fetched entry is written to a
 * cache file. A second opening checks that target entries follow the latest reply while invites
 * are kept. Failure when signed out shows an error dialog.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.talveren.asdk.api.ui.NotificationBoard;
import net.talveren.asdk.webview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationBoardTest {
    /** The platform's dates are UTC. */
    private static String hoursAgo(int hours) {
        // Formats as "yyyy-MM-dd HH:mm:ss" in UTC, so substring(0, 11) keeps the date and the
        // trailing space; for example, 24 hours back yields "yyyy-MM-dd " of yesterday in UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    private static NotificationBoard openBoard(Activity app) {
        ((ViewGroup) ((ViewGroup) app.findViewById(R.id.webviewapp_statusbar)).getChildAt(1)).getChildAt(0).performClick();
        return Robolectric.buildActivity(NotificationBoard.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static ViewGroup row(ListAdapter list, int i) {
        // Passing a null convertView makes the adapter build a new row each time; child 0 is the
        // image and child 1 the text.
        return (ViewGroup) list.getView(i, null, null);
    }

    private static Bitmap image(ListAdapter list, int i) {
        return ((BitmapDrawable) ((ImageView) row(list, i).getChildAt(0)).getDrawable()).getBitmap();
    }

    @Test
    public void boardListsTheUsersNotificationsWithTheirImages() throws Exception {
        startServer().notifications.clear();
        String yesterday = hoursAgo(24).substring(0, 11);
        server.addNotification("target", "t1", "Stamina is full", yesterday + "12:05:00"); // after noon: 24-hour clock
        server.addNotification("invite", "i1", "Join my team", yesterday + "06:00:00");
        server.addNotification("other", "o1", "Last week's event", hoursAgo(8 * 24));
        server.addNotification("target", "w1", "Six days ago", hoursAgo(6 * 24 + 20));
        TimeZone zone = TimeZone.getDefault();
        // The board reads the default time zone while the list loads, so it is switched before
        // launch and restored in the finally block once the list is ready.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // a device nine hours ahead of UTC
        SakeAndroidActivity app = launchSignedIn();
        ListAdapter list = openBoard(app).getListAdapter();
        try {
            // Waiting for row 1's image as well keeps the later pixel check from running before
            // images are loaded.
            await(() -> list.getCount() == 3 && image(list, 1) != null); // last week's entry is dropped
        } finally {
            TimeZone.setDefault(zone);
        }
        // Row 0 is the target entry from yesterday at 12:05.
        assertEquals("Stamina is full", ((TextView) row(list, 0).getChildAt(1)).getText().toString());
        // The expected pixel is fully opaque, with the low 24 bits of "t1".hashCode() as its RGB.
        assertEquals(0xFF000000 | ("t1".hashCode() & 0xFFFFFF), image(list, 0).getPixel(1, 1)); // the served colour
        // The cache under the app's "notification" directory still holds o1, so the age cut-off is
        // applied when showing entries, not when storing them.
        String cached = new String(Files.readAllBytes(new File(app.getDir("notification", 0), "notification_json_all.0").toPath()));
        assertTrue(cached, cached.contains("\"o1\""));

        // target entries are replaced by each reply, invites are kept
        server.notifications.clear();
        ListAdapter again = openBoard(app).getListAdapter();
        // Two requests in total show the second opening fetched anew; the empty reply then leaves
        // only the cached invite.
        await(() -> server.requests.stream().filter(r -> r.path.endsWith("/notification/@app")).count() == 2
                && again.getCount() == 1);
        assertEquals("Join my team", ((TextView) row(again, 0).getChildAt(1)).getText().toString());
    }

    @Test
    public void failedListShowsTheErrorDialog() throws Exception {
        startServer();
        SakeAndroidActivity app = launch(null).get(); // not signed in: the list is refused
        // The board still opens, and the refused list request ends in an alert dialog.
        openBoard(app);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
