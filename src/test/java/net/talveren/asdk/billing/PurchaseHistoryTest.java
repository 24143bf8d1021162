/*
 * Tests the purchase history screen when it is reached from the shop dialog, from a failed
 * commit's contact link, and from an outside launch. Page replaces the Robolectric web view
 * shadow: it records JavaScript loads as scripts, reports data loads as about:blank, and really
 * sends POSTs to the server. Orders are written directly into PurchaseDatabase, and the shop is
 * opened through a page command. Each started activity is built by start from the next started
 * intent. loaded replays onPageFinished and returns the scripts the app runs in reply, which items
 * turns into id=title pairs.
 */
package net.talveren.asdk.billing;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talveren.android.pf.greeapp55166.SakeAndroidActivity;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.webview.R;
import net.talveren.stub.StoreBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseHistoryTest.Page.class)
public class PurchaseHistoryTest {
    /**
     * The web view without JavaScript: "javascript:" loads are kept and leave the page as it is; data
     * loaded with a base URL is the history entry "about:blank"; a POST is sent and its answer kept.
     * Pages load at once.
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Holds javascript: URLs in load order. The helpers clear it before each check.
         */
        final List<String> scripts = new ArrayList<>();
        /**
         * Holds the body of the last postUrl call, decoded as UTF-8.
         */
        String posted;
        /**
         * Holds the response body of the last POST, read in full as UTF-8.
         */
        String answer;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Scripts are only recorded and never added to history, so getUrl keeps returning the
            // page's URL.
            if (url.startsWith("javascript:")) {
                scripts.add(url);
            } else {
                pushEntryToHistory(url);
            }
        }

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String historyUrl) {
            // The parent records the call for getLastLoadDataWithBaseURL. The extra entry makes
            // getUrl report the history URL, or about:blank when there is none.
            super.loadDataWithBaseURL(base, data, mime, encoding, historyUrl);
            pushEntryToHistory(historyUrl == null ? "about:blank" : historyUrl);
        }

        /** As a device's web view, it keeps the page shown. */
        @Implementation
        @Override
        protected void clearHistory() {
            // The URL is read before clearing because the list is empty afterwards. Pushing it
            // back keeps getUrl on the page shown.
            String current = getUrl();
            super.clearHistory();
            pushEntryToHistory(current);
        }

        @Implementation
        protected void postUrl(String url, byte[] data) throws IOException {
            // Sends the bytes as a real POST body over HttpURLConnection. If an I/O error occurs,
            // it propagates and posted, answer and the history are left unchanged.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(data);
            answer = new String(c.getInputStream().readAllBytes(), "UTF-8");
            posted = new String(data, "UTF-8");
            pushEntryToHistory(url);
        }
    }

    private SakeAndroidActivity app;
    private StoreBillingService store;
    private PurchaseActivity purchase;

    /** As after the app's start: the wallet resources are not downloaded yet. */
    @Before
    public void noResourcesYet() {
        // Resets the singleton by reflection so each test starts with no BillingResource loaded.
        ReflectionHelpers.setStaticField(BillingResource.class, "sInstance", null);
    }

    /** The stand-in outlives the test: the locks of its purchases go (a paid purchase keeps its lock). */
    @After
    public void releaseLocks() {
        server.transactionLocks.clear();
    }

    /** The page sends a command through its GreeCommand interface. */
    private static void command(WebView web, String name, String json) throws Exception {
        callPage(web, "GreeCommand", "sendCommand", name, json);
    }

    /**
     * Launches the signed-in app, registers billing and has the page open the deposit dialog. It
     * then builds the started PurchaseActivity and waits for its PurchaseDialog. It sets app,
     * store and purchase for the helpers that follow.
     */
    private PurchaseDialog openShop() throws Exception {
        app = launchSignedIn();
        store = StoreBillingService.register();
        command(app.findViewById(R.id.webView), "show_deposit_product_dialog",
                "{\"applicationId\":\"55166\",\"callback\":\"onDeposited\"}");
        purchase = start(PurchaseActivity.class);
        await(() -> ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        return (PurchaseDialog) ShadowDialog.getLatestDialog();
    }

    /** Builds the activity the app started last. */
    private static <T extends Activity> T start(Class<T> type) {
        // Takes the next intent in start order, so calls must follow the order in which the app
        // started activities.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void link(PurchaseDialog shop, String url) {
        WebView web = shop.getWebView();
        // The shop's client must take the link over and return true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    /** Pays the shop's checkout of that product. */
    private void buy(PurchaseDialog shop, String sku) throws Exception {
        // The next checkout is marked paid before the link starts it. The wait then needs
        // PurchaseActivity's PURCHASE intent to be issued before that checkout is finished.
        store.payNextCheckout();
        link(shop, "greeapp55166://purchase?product_id=" + sku);
        await(() -> shadowOf(purchase).peekNextStartedActivity() != null
                && "com.android.vending.billing.PURCHASE".equals(shadowOf(purchase).peekNextStartedActivity().getAction()));
        store.finishCheckout(purchase);
    }

    private static AlertDialog alert(String message) {
        // Matches on the message text, so a showing dialog with a different message is not taken.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Running the main looper lets the click's handlers finish before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(String name) {
        return context().getString(RR.string(name));
    }

    /** Waits, while time passes, for the history dialog. */
    private static PurchaseHistoryDialog historyDialog() {
        // Each poll advances the main looper's clock by one second, so delayed posts get to run.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowDialog.getLatestDialog() instanceof PurchaseHistoryDialog;
        });
        return (PurchaseHistoryDialog) ShadowDialog.getLatestDialog();
    }

    private static Page page(PurchaseHistoryDialog dialog) {
        return Shadow.extract(dialog.getWebView());
    }

    /** The web view has loaded its page; returns the scripts the app ran on it then. */
    private static List<String> loaded(PurchaseHistoryDialog dialog) {
        WebView web = dialog.getWebView();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        // After a data load the URL is about:blank, so the base URL is passed to onPageFinished
        // instead.
        String url = "about:blank".equals(web.getUrl()) ? data.baseUrl : web.getUrl();
        // Scripts are cleared first so only the ones run in reply to this call are returned. They
        // are copied so that later clears do not change the result.
        page(dialog).scripts.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return new ArrayList<>(page(dialog).scripts);
    }

    /** The items appended, in order, as id=title. */
    private static List<String> items(List<String> scripts) {
        List<String> items = new ArrayList<>();
        for (String script : scripts) {
            // For example, appendItem({'id':"order3",'title':"100 coins" gives order3=100 coins.
            // Only the first match in a script counts, and scripts without one are skipped.
            Matcher m = Pattern.compile("appendItem\\(\\{'id':\"(.*?)\",'title':\"(.*?)\"").matcher(script);
            if (m.find()) {
                items.add(m.group(1) + "=" + m.group(2));
            }
        }
        return items;
    }

    /** An order stored on the device, bought by that user. */
    private static void stored(String orderId, String userId, String productId, String name, long time) throws Exception {
        PurchaseDatabase db = new PurchaseDatabase(context());
        // The payload carries the buyer's user id and app 55166. Another user's orders stay out of
        // the list, as the first test shows.
        String json = new JSONObject().put("orderId", orderId).put("productId", productId)
                .put("developerPayload", "user_id=" + userId + ",app_id=55166").toString();
        // The receipt JSON is stored first, and its returned row id links the order to it.
        db.insertOrder(orderId, productId, name, text("gree_order_state_complete"), time, db.insertJSON(json, "sig"));
        db.close();
    }

    private static void back(PurchaseHistoryDialog dialog) {
        // Back arrives at the dialog as a key-up event, and then queued work is run.
        dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyLinkShowsOwnOrdersNewestFirstTenAtATime() throws Exception {
        // Another user's order and an order without a receipt are both stored, and neither appears
        // in the expected list.
        stored("other", "20002", "coin100", "100 coins", 99000);
        PurchaseDatabase db = new PurchaseDatabase(context());
        db.insertOrder("lost", "coin100", "100 coins", text("gree_order_state_sending"), 50000, -1); // its receipt was not stored
        db.close();
        List<String> newestFirst = new ArrayList<>();
        // Times 11000 down to 1000 give eleven own orders, newest first: order11 to order1.
        for (int i = 11; 1 <= i; i--) {
            stored("order" + i, "10001", "coin100", "100 coins", i * 1000);
            newestFirst.add("order" + i + "=100 coins");
        }
        PurchaseDialog shop = openShop();
        noResourcesYet(); // as if the shop's download had not finished: the history downloads them
        // Following the history link closes the shop dialog and starts PurchaseHistoryActivity.
        link(shop, "greeapp55166://wallet_deposit_history");
        assertFalse(shop.isShowing());
        start(PurchaseHistoryActivity.class);
        // The latest dialog right after the start is the progress dialog, which must close once
        // the history dialog shows.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        PurchaseHistoryDialog dialog = historyDialog();
        assertFalse(progress.isShowing());
        assertTrue(shadowOf(dialog.getWebView()).getLastLoadDataWithBaseURL().data.contains("function updateSeeMore("));
        List<String> scripts = loaded(dialog);
        assertTrue(scripts.get(0).contains("'sub-title':'" + text("gree_billing_history_subtitle") + "'"));
        assertEquals("javascript:hideCollation()", scripts.get(1));
        // The first page holds ten items, order11 down to order2.
        assertEquals(newestFirst.subList(0, 10), items(scripts));
        // The flag turns false only on the next page, once order1, the eleventh and last item, is
        // shown.
        assertEquals("javascript:updateSeeMore(10, 10, true)", scripts.get(scripts.size() - 1));

        page(dialog).scripts.clear();
        // The page asks for ten more from offset 10, and only order1 remains.
        command(dialog.getWebView(), "see_more", "{\"offset\":10,\"limit\":10}");
        assertEquals(newestFirst.subList(10, 11), items(page(dialog).scripts));
        assertEquals("javascript:updateSeeMore(11, 10, false)", page(dialog).scripts.get(1));
    }

    @Test
    public void namelessOrderShowsItsProductIdUntilTheNamesArrive() throws Exception {
        PurchaseDialog shop = openShop();
        // Stored without a name, this order shows its product id.
        stored("old", "10001", "coin500", null, 1000);
        buy(shop, "coin100");
        click(alert(text("gree_purchase_complete_message")), DialogInterface.BUTTON_POSITIVE);
        start(PurchaseHistoryActivity.class);
        PurchaseHistoryDialog dialog = historyDialog();
        assertTrue(items(loaded(dialog)).contains("old=coin500"));

        // Once the server has a name for coin500, the dialog must reload with new data, seen as a
        // new LoadDataWithBaseURL object, and then show the name.
        server.products.put("coin500", "500 coins");
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(dialog.getWebView()).getLastLoadDataWithBaseURL();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(dialog.getWebView()).getLastLoadDataWithBaseURL() != first;
        });
        // Removed again so later tests see the server's products as they were.
        server.products.remove("coin500");
        assertTrue(items(loaded(dialog)).contains("old=500 coins"));
    }

    @Test
    public void contactPostsTheReceiptToTheHelpFormAndBackReturnsToTheHistory() throws Exception {
        PurchaseDialog shop = openShop();
        // The order id is taken before buying so that its stored receipt can be found afterwards.
        String order = store.nextOrderId();
        buy(shop, "coin999"); // the platform does not sell it: the commit fails
        click(alert(text("gree_alert_connection_error_message")), DialogInterface.BUTTON_POSITIVE);
        // The receipt row is stored asynchronously after the failed commit, so the test polls the
        // database.
        await(() -> {
            PurchaseDatabase db = new PurchaseDatabase(context());
            boolean stored = db.queryJSONRow(order) != null;
            db.close();
            return stored;
        });
        // what the commit error's link does
        PurchaseHistoryActivity.launch(purchase, order);
        PurchaseHistoryActivity history = start(PurchaseHistoryActivity.class);
        PurchaseHistoryDialog dialog = historyDialog();
        WebView web = dialog.getWebView();
        assertEquals(BillingUrl.getHelpUrl(), web.getUrl());
        // The POST body starts with fixed form fields followed by the receipt data, and the answer
        // names the order.
        assertTrue(page(dialog).posted.startsWith("rnt_type=6,69&payment_receiptdata="));
        assertTrue(page(dialog).answer.contains("<p>Order " + order + "</p>"));
        loaded(dialog);
        // The web view must be visible once the help page has finished loading.
        assertEquals(View.VISIBLE, web.getVisibility());

        // Going to a confirm step and then pressing back returns to the history list, which shows
        // the failed order under its product id.
        web.loadUrl(BillingUrl.getHelpUrl() + "&step=confirm");
        back(dialog);
        assertEquals(List.of(order + "=coin999"), items(loaded(dialog)));

        page(dialog).answer = null;
        // The list's contact command for the order posts its receipt to the help form again.
        command(web, "contact_for_deposit", "{\"id\":\"" + order + "\"}");
        assertTrue(page(dialog).answer.contains("<p>Order " + order + "</p>"));
        web.loadUrl(BillingUrl.getHelpUrl() + "&step=confirm");
        // Back goes from the confirm step to the help form, then to the list at about:blank. A
        // third back closes the dialog and finishes the activity.
        back(dialog);
        assertEquals(BillingUrl.getHelpUrl(), web.getUrl());
        back(dialog);
        assertEquals("about:blank", web.getUrl());
        back(dialog);
        assertFalse(dialog.isShowing());
        assertTrue(history.isFinishing());
    }

    @Test
    public void outsideLaunchNeedsTheCallersExtras() throws Exception {
        app = launchSignedIn();
        Intent outside = new Intent(app, PurchaseHistoryActivity.class);
        // The user_id and app_id extras name whose orders are listed.
        Robolectric.buildActivity(PurchaseHistoryActivity.class,
                new Intent(outside).putExtra("user_id", "10001").putExtra("app_id", "55166")).setup();
        // with none of this user's orders, the no-history text
        assertTrue(loaded(historyDialog()).contains("javascript:document.getElementById(\"container\").innerHTML="
                + "\"<div class='list-item more center'>" + text("gree_billing_history_no_history") + "</div>\";"));

        // Without those extras a system error alert appears, and pressing its positive button
        // finishes the activity.
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class, outside).setup().get();
        click(alert(text("gree_alert_system_error_message")), DialogInterface.BUTTON_POSITIVE);
        assertTrue(history.isFinishing());
    }
}
