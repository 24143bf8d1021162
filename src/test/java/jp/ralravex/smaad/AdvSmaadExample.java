package jp.ralravex.smaad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;

import jp.talveren.android.pf.greeapp55166.AppTestSupport;
import net.talveren.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad library on the stand-ins: the conversion address opened in the browser, then an LTV
 * report to the ad server. Run with {@code mvn -q test -Dtest=AdvSmaadExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvSmaadExample {
    @Test
    public void run() throws Exception {
        PlatformServer server = AppTestSupport.startServer();
        Activity app = AppTestSupport.launch(null).get();
        // Clears what the launch started, so the next started activity is the browser.
        shadowOf(app).clearNextStartedActivities();
        AdvSmaad adv = new AdvSmaad(app, true);
        adv.setRedirectUrl("poid1", "pkid1", "greeappopen55166://start");
        adv.doConv();
        System.out.println("Browser opened: " + shadowOf(app).getNextStartedActivity().getDataString());
        // The ad domain's cookie carries the library's uuid as smaadltv_app.
        System.out.println("Cookie: " + CookieManager.getInstance().getCookie("http://adnetwork.example/"));
        // Returns at once. The report goes out later.
        AdvSmaad.reportLTV1(app);
        AppTestSupport.await(() -> !server.requests.isEmpty()); // sent on the library's own thread
        System.out.println("Ad server got: " + server.requests);
    }
}
