/*
 * Schedules, fires and cancels local notifications through setLocalNotification, called as the
 * page would through JSObjectTest.call. The arguments are, in order, title, text, ticker, success
 * toast, delay in seconds and notification id, as the assertions show. The alarm goes to the
 * shadow alarm manager; firing it by hand and idling the main looper posts the notification and a
 * toast.
 */
package jp.talveren.android.pf.greeapp55166;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** setLocalNotification from the page: the alarm, the notification it shows, and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    @Test
    public void notificationIsScheduledShownReplacedAndCancelled() throws Exception {
        SakeAndroidActivity app = launchSignedIn();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // The trigger time is bounded by clock readings taken before and after the call; a delay
        // of 600 seconds gives 600000 ms, so the trigger time falls between before + 600000 and
        // now + 600000.
        long before = System.currentTimeMillis();
        JSObjectTest.call(app, "setLocalNotification", "Stamina", "Stamina is full", "Come back", "Notification set", 600, 1);
        assertEquals("Notification set", ShadowToast.getTextOfLatestToast());
        assertEquals(1, alarms.getScheduledAlarms().size());
        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at >= before + 600000 && at <= System.currentTimeMillis() + 600000);

        // a second call replaces the first; an empty success message shows no toast
        JSObjectTest.call(app, "setLocalNotification", "Event", "Event started", "Join now", "", 300, 7);
        // Still one toast: the empty success message of the second call adds none.
        assertEquals(1, ShadowToast.shownToastCount());
        // Still one alarm, so the second call replaced the first instead of adding to it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Only the second call's notification appears, posted under its id 7.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getNotification(7);
        assertEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Event started", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Join now", shown.tickerText.toString());
        assertEquals(SakeAndroidActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing also shows a toast made of the title in brackets followed by the ticker.
        assertEquals("[Event] Join now", ShadowToast.getTextOfLatestToast());

        // an interval of 0 cancels the pending alarm
        JSObjectTest.call(app, "setLocalNotification", "Stamina", "Stamina is full", "Come back", "", 600, 1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        JSObjectTest.call(app, "setLocalNotification", "Stamina", "Stamina is full", "Come back", "", 0, 1);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
