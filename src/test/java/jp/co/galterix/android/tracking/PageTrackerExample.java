package jp.co.galterix.android.tracking;

import jp.co.galterix.android.TrackingSettings;
import jp.talveren.android.pf.greeapp55166.AppTestSupport;
import net.talveren.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Page tracking on the stand-ins: two screens tracked, as the tracking server receives them. Run
 * with {@code mvn -q test -Dtest=PageTrackerExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTrackerExample {
    @Test
    public void run() throws Exception {
        PlatformServer server = AppTestSupport.startServer();
        // The 55166 and user-1 values are the app id and user sent as _app and _xuniq.
        PageTracker tracker = new PageTracker(new TrackingSettings(AppTestSupport.context(), "55166", "user-1"));
        tracker.start();
        tracker.track("top");
        tracker.track("shop");
        // The tracking requests go out on another thread. await runs the main looper until both
        // arrive, or fails after 10 s.
        AppTestSupport.await(() -> server.requests.size() == 2);
        // Stopped only after both arrived, so neither request is cut off.
        tracker.stop();
        for (PlatformServer.Request r : server.requests) {
            System.out.println("Tracking server got: " + r);
        }
    }
}
