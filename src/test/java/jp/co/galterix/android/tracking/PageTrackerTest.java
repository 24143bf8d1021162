/*
 * Tests PageTracker against the test HTTP server. Tracking before start throws. A screen tracked
 * while tracking is disabled is not sent, yet it still becomes the next request's previous screen.
 * Both sent requests share one non-empty track id, and stop ends the worker thread.
 */
package jp.co.galterix.android.tracking;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;

import java.util.Map;

import jp.co.galterix.android.TrackingSettings;
import net.talveren.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTrackerTest {

    @Test
    public void tracksScreensWithPreviousScreenUntilStopped() throws Exception {
        PlatformServer server = startServer();
        TrackingSettings settings = new TrackingSettings(context(), "55166", "user-1");
        PageTracker tracker = new PageTracker(settings);
        assertThrows(IllegalStateException.class, () -> tracker.track("top"));

        tracker.start();
        tracker.track("top");
        settings.setTrackingEnabled(false);
        tracker.track("shop");
        settings.setTrackingEnabled(true);
        tracker.track("gacha/result 1");
        await(() -> server.requests.size() == 2);
        // The worker is found by its thread name and captured before stop, so the test can join it
        // afterwards and show that it exits within five seconds.
        Thread task = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("TrackTask")).findFirst().get();
        tracker.stop();
        task.join(5000);
        assertFalse(task.isAlive());

        Map<String, String> first = server.requests.get(0).query;
        Map<String, String> second = server.requests.get(1).query;
        assertEquals("track/p/track", server.requests.get(1).host + server.requests.get(1).path);
        // The first request has no previous screen, so the joined string ends with a space for the
        // empty value.
        assertEquals("55166 user-1 top ", first.get("_app") + " " + first.get("_xuniq") + " "
                + first.get("_xtrack") + " " + first.get("_pre_xtrack"));
        assertEquals("55166 user-1 gacha/result 1 shop", second.get("_app") + " " + second.get("_xuniq") + " "
                + second.get("_xtrack") + " " + second.get("_pre_xtrack"));
        assertFalse(first.get("_xtid").isEmpty());
        assertEquals(first.get("_xtid"), second.get("_xtid"));
    }
}
