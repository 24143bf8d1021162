/*
 * Tests the ad library's conversion and LTV reporting under Robolectric, with the JVM proxy
 * pointed at the test server. The conversion test builds the redirect address with the stored
 * UUID, checks that the UUID is set as a cookie, and checks when doConv opens the browser. The LTV
 * tests read the counters the library writes to default shared preferences. They wait on its
 * private sender executor, because reports go out on that thread and not the caller's.
 */
package jp.ralravex.smaad;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.talveren.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdvSmaadTest {

    /**
     * The UUID the library stores in default shared preferences, or null if nothing is stored
     * under that key.
     */
    private static String uuid(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString("smaad-uuid", null);
    }

    @Test
    public void conversionOpensBrowserOnAddressWithLtvUuid() throws Exception {
        Activity app = launch(null).get();
        ShadowActivity shadow = shadowOf(app);
        shadow.clearNextStartedActivities();
        AdvSmaad adv = new AdvSmaad(app, true);
        adv.setRedirectUrl("p1", "k1", "greeappopen55166://start");
        String uu = uuid(app);
        assertEquals("http://ad.adnetwork.example/pingFromAppliRdr.php?appid=p1&s=1&pkid=k1&uu=" + uu
                + "&cus=greeappopen55166&cuh=start", adv.url);
        assertTrue(CookieManager.getInstance().getCookie("http://adnetwork.example/").contains("smaadltv_app=" + uu));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, doConv starts no activity; restoring the network lets the next
        // calls open the browser.
        shadowOf(cm).setActiveNetworkInfo(null);
        adv.doConv();
        assertNull(shadow.getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(online);
        // With the check on, two calls open the browser only once, so the second
        // getNextStartedActivity is null.
        adv.doConv();
        adv.doConv();
        assertEquals(adv.url, shadow.getNextStartedActivity().getDataString());
        assertNull(shadow.getNextStartedActivity());

        // With the check off, every doConv opens the browser, and setRedirectScheme puts uu at the
        // end of the query instead of before cus.
        adv.setCheck(false);
        adv.setRedirectScheme("p1", "k1", "greeappopen55166", "start");
        assertEquals("http://ad.adnetwork.example/pingFromAppliRdr.php?appid=p1&s=1&pkid=k1"
                + "&cus=greeappopen55166&cuh=start&uu=" + uu, adv.url);
        adv.doConv();
        adv.doConv();
        assertEquals(adv.url, shadow.getNextStartedActivity().getDataString());
        assertEquals(adv.url, shadow.getNextStartedActivity().getDataString());
    }

    /** Waits until the reports asked for so far have been handled on the sender's thread. */
    private static void drain() throws Exception {
        ((java.util.concurrent.ExecutorService) field(AdvSmaadLTV.class, null, "SENDER")).submit(() -> { }).get();
    }

    @Test
    public void ltvReportReturnsAtOnceWhileTheServerIsSlow() throws Exception {
        startServer();
        Context c = context();
        new AdvSmaad(c);
        // The old proxy port is saved so that the finally block points later tests back at the
        // test server.
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket slow = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
            // The fake proxy reads request lines up to the blank line that ends the headers, then
            // holds its answer for two seconds.
            new Thread(() -> { // answers "1" two seconds after the request
                try (Socket held = slow.accept()) {
                    java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(held.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                    }
                    Thread.sleep(2000);
                    held.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n1".getBytes("UTF-8"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            long start = System.currentTimeMillis();
            AdvSmaad.reportLTV1(c); // as the app calls it, from the UI thread
            // Returning in under one second shows that reportLTV1 only queues the request. drain
            // then waits for the slow answer, after which the stored send count is one.
            assertTrue(System.currentTimeMillis() - start < 1000);
            drain();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(c).getInt("smaad-ltv-send-count", 0));
    }

    @Test
    public void ltvReportsCountWaitOutCoolDownAndStopAfterSixMonthsOrAnswerTwo() throws Exception {
        PlatformServer server = startServer();
        Context c = context();
        new AdvSmaad(c);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        Calendar start = Calendar.getInstance();
        // The start date is set seven months back before the first report, then moved two months
        // forward (five months back) before the next ones.
        start.add(Calendar.MONTH, -7);
        pref.edit().putLong("smaad-start-date", start.getTimeInMillis()).commit();
        AdvSmaad.reportLTV1(c);
        drain();
        start.add(Calendar.MONTH, 2);
        pref.edit().putLong("smaad-start-date", start.getTimeInMillis()).commit();
        // These two are sent right after the first report and do not appear in the expected list.
        // The later 2.1-second sleeps give the following reports time to clear the cool-down.
        AdvSmaad.reportLTV1(c);
        AdvSmaad.reportLTV2(c);
        drain();
        Thread.sleep(2100);
        // Marking the UUID on the server changes its answer for this user. The withdrawal goes out
        // with count 1, and the final LTV2 is not sent.
        server.notLtvUsers.add(uuid(c));
        AdvSmaad.reportWithdrawal(c);
        drain();
        Thread.sleep(2100);
        AdvSmaad.reportLTV2(c);
        drain();

        List<String> sent = new ArrayList<String>();
        for (PlatformServer.Request r : server.requests) {
            assertEquals("ad/ltvFromAppli.php", r.host + r.path);
            assertEquals(uuid(c), r.query.get("uu"));
            sent.add(r.query.get("report") + " " + r.query.get("cnt"));
        }
        // Only the first LTV1 (count 0) and the withdrawal (count 1) reached the server, each at
        // ad/ltvFromAppli.php with the stored UUID.
        assertEquals("[ltv1 0, withdrawal 1]", sent.toString());
    }
}
