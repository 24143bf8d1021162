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
        shadowOf(cm).setActiveNetworkInfo(null);
        adv.doConv();
        assertNull(shadow.getNextStartedActivity());
        shadowOf(cm).setActiveNetworkInfo(online);
        adv.doConv();
        adv.doConv();
        assertEquals(adv.url, shadow.getNextStartedActivity().getDataString());
        assertNull(shadow.getNextStartedActivity());

        adv.setCheck(false);
        adv.setRedirectScheme("p1", "k1", "greeappopen55166", "start");
        assertEquals("http://ad.adnetwork.example/pingFromAppliRdr.php?appid=p1&s=1&pkid=k1"
                + "&cus=greeappopen55166&cuh=start&uu=" + uu, adv.url);
        adv.doConv();
        adv.doConv();
        assertEquals(adv.url, shadow.getNextStartedActivity().getDataString());
        assertEquals(adv.url, shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void ltvReportsCountWaitOutCoolDownAndStopAfterSixMonthsOrAnswerTwo() throws Exception {
        PlatformServer server = startServer();
        Context c = context();
        new AdvSmaad(c);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -7);
        pref.edit().putLong("smaad-start-date", start.getTimeInMillis()).commit();
        AdvSmaad.reportLTV1(c);
        start.add(Calendar.MONTH, 2);
        pref.edit().putLong("smaad-start-date", start.getTimeInMillis()).commit();
        AdvSmaad.reportLTV1(c);
        AdvSmaad.reportLTV2(c);
        Thread.sleep(2100);
        server.notLtvUsers.add(uuid(c));
        AdvSmaad.reportWithdrawal(c);
        Thread.sleep(2100);
        AdvSmaad.reportLTV2(c);

        List<String> sent = new ArrayList<String>();
        for (PlatformServer.Request r : server.requests) {
            assertEquals("ad/ltvFromAppli.php", r.host + r.path);
            assertEquals(uuid(c), r.query.get("uu"));
            sent.add(r.query.get("report") + " " + r.query.get("cnt"));
        }
        assertEquals("[ltv1 0, withdrawal 1]", sent.toString());
    }
}
