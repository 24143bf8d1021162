/*
 * Drives the purchase screen end to end under Robolectric: the signed-in game page sends a deposit
 * or confirm command, the game starts PurchaseActivity, and the test builds that activity from the
 * started intent. The tests then act as the shop page and the store. They follow purchase links
 * through the shop dialog's WebViewClient, finish the checkout with the registered store stub and
 * press or tap the alerts that follow. Results are read back from the test server's records, the
 * order history database, the activity result and the game web view's last URL. The fields app,
 * store and purchase are shared by the helpers and replaced as the tests go. text() and state() go
 * through purchase, so they need a purchase screen to exist.
 */
package net.talveren.asdk.billing;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import jp.talveren.android.pf.greeapp55166.SakeAndroidActivity;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.webview.R;
import net.talveren.stub.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test builds its own activities, and the helpers idle the main looper by hand so posted work
 * is done before an assertion.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The signed-in game activity; game() and reopen() read it.
     */
    private SakeAndroidActivity app;
    /**
     * Stays null until a test registers the store stub; guardsCloseTheScreenOrSignInAgain first
     * runs without it to get the not-supported alert.
     */
    private StoreBillingService store;
    /**
     * The current purchase screen, replaced on each reopen; text() and state() use it as their
     * context, so they throw NullPointerException while it is unset.
     */
    private PurchaseActivity purchase;

    /** The signed-in game page sends a command through its GreeCommand interface. */
    private void page(String command, String json) throws Exception {
        // Only sends the command; callers that expect a purchase screen follow with
        // startPurchase() to build it.
        callPage(game(), "GreeCommand", "sendCommand", command, json);
    }

    private WebView game() {
        return app.findViewById(R.id.webView);
    }

    private PurchaseActivity startPurchase() throws Exception {
        // Pops the intent from the started-activity queue, so each call uses up one start; if
        // nothing was started, getComponent() throws NullPointerException.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the activity's startup has run, and may have
        // shown dialogs, before this returns.
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    private PurchaseDialog awaitShop() {
        // Only the latest dialog counts, so an alert shown over the shop keeps this wait from
        // passing.
        await(() -> ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        return (PurchaseDialog) ShadowDialog.getLatestDialog();
    }

    /** Signs in, registers the store and opens the shop from the page's deposit command. */
    private PurchaseDialog openShop() throws Exception {
        app = launchSignedIn();
        // With "0" the tests expect a purchase link to go straight to checkout; "-1", "1" and null
        // each lead to an alert instead (see
        // purchaseLinkChecksUserStatusAndReleasesLockWhenNotBought).
        server.userStatus = "0";
        // Registered before the command; without it the purchase screen shows the
        // billing-not-supported alert instead of the shop.
        store = StoreBillingService.register();
        page("show_deposit_product_dialog", "{\"applicationId\":\"55166\",\"callback\":\"onDeposited\"}");
        purchase = startPurchase();
        return awaitShop();
    }

    /** The shop page follows a link; the dialog's web view client takes it. */
    private static void link(PurchaseDialog shop, String url) {
        WebView web = shop.getWebView();
        // True means the client took the link itself instead of letting the web view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    /** Awaits the alert showing that text, as its message or as its own text view. */
    private static AlertDialog alert(String message) {
        // Only the latest dialog is checked, and it must be showing, so an older or dismissed
        // alert with the same text does not satisfy the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shown((AlertDialog) ShadowDialog.getLatestDialog()).contains(message));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String shown(AlertDialog dialog) {
        View view = shadowOf(dialog).getView();
        // A null message becomes the text "null" in the concatenation, e.g. "null" + "Order X
        // could not be sent", which still contains the text searched for.
        return shadowOf(dialog).getMessage() + (view instanceof TextView ? ((TextView) view).getText().toString() : "");
    }

    /** Taps the link in the alert's text view, where its layout places the link. */
    private static void tapLink(AlertDialog dialog) {
        TextView text = (TextView) shadowOf(dialog).getView();
        // Width exactly 1000 px and a height spec of 0 (UNSPECIFIED), so the text lays out at its
        // full height; the layout call after it makes getLayout() non-null.
        text.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        text.layout(0, 0, 1000, text.getMeasuredHeight());
        Spanned spanned = (Spanned) text.getText();
        // Takes the first URL span; an alert text without one throws
        // ArrayIndexOutOfBoundsException here.
        URLSpan link = spanned.getSpans(0, spanned.length(), URLSpan.class)[0];
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(spanned.getSpanStart(link));
        int x = 0;
        // Scans pixel columns from 0 to the first x whose character offset reaches the link's
        // start, e.g. the first x over the link's first letter.
        while (layout.getOffsetForHorizontal(line, x) < spanned.getSpanStart(link)) {
            x++;
        }
        // One pixel below the line's top, shifted by the padding, so the point is inside the
        // link's line in view coordinates.
        float y = layout.getLineTop(line) + 1 + text.getTotalPaddingTop();
        // Both a down and an up event at the same point are sent, making a full tap on the span.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x + text.getTotalPaddingLeft(), y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + text.getTotalPaddingLeft(), y, 0));
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the tasks the click posted, so dismissals, new dialogs and finish() are done before
        // the caller checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String text(String name) {
        return purchase.getString(RR.string(name));
    }

    private static boolean progressShowing() {
        // Looks at every shown dialog, not only the latest, because an alert can sit over the
        // progress dialog.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** The store's checkout screen was started and closes. */
    private void checkout() throws Exception {
        await(() -> {
            // peek does not remove the intent, so the checkout start stays queued for the store
            // stub.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            // Any other activity started first is popped and the wait goes on, so the checkout
            // intent reaches the front of the queue.
            if (next != null && !"com.android.vending.billing.PURCHASE".equals(next.getAction())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the sign-in's login screen
                return false;
            }
            return next != null;
        });
        // Once the checkout has started, the store stub finishes it against the current purchase
        // screen.
        store.finishCheckout(purchase);
    }

    /** The closed shop gives the focus back to the game, whose page opens the shop again. */
    private void reopen() throws Exception {
        await(purchase::isFinishing);
        // Focus goes back to the game before the next command;
        // depositCommandOpensShopAndCallsBackWhenClosed shows that regaining focus is when the
        // game runs its page callback.
        app.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        page("show_deposit_product_dialog", "{\"applicationId\":\"55166\",\"callback\":\"onDeposited\"}");
        purchase = startPurchase();
    }

    /** The order's state as stored on the device ("null" when not stored). */
    private String state(String orderId) {
        // Opens the database with the purchase screen as context, so a purchase screen must have
        // been built.
        PurchaseDatabase db = new PurchaseDatabase(purchase);
        android.database.Cursor c = db.queryAllOrderHistoryItem();
        String state = null;
        while (c.moveToNext()) {
            // Column 0 holds the order id; the last matching row wins, and non-matching rows keep
            // the earlier value.
            state = c.getString(0).equals(orderId) ? c.getString(PurchaseDatabase.STATE_INDEX) : state;
        }
        c.close();
        db.close();
        // With no matching row the result is the text "null", so startsWith checks on it fail and
        // await keeps polling.
        return String.valueOf(state);
    }

    @Test
    public void paidCheckoutIsCommittedConsumedAndStoredComplete() throws Exception {
        PurchaseDialog shop = openShop();
        // The order id is taken before paying, so the test can look for it in the server's commits
        // and the database.
        String order = store.nextOrderId();
        store.payNextCheckout();
        link(shop, "greeapp55166://purchase?product_id=coin100");
        checkout();
        AlertDialog done = alert(text("gree_purchase_complete_message"));
        assertTrue(server.committedOrders.contains(order));
        // Not owned any more means the purchase was consumed after the commit.
        assertFalse(store.owns("coin100"));
        // the consume's "complete" and the commit's "complete (synchronised)" are written in either order
        await(() -> state(order).startsWith(text("gree_order_state_complete")));
        // The result intent's "results" extra carries the order id back to the game.
        assertTrue(shadowOf(purchase).getResultIntent().getStringExtra("results").contains(order));
        // Both the game's and the shop's web views are reloaded exactly once after the purchase.
        assertEquals(1, shadowOf(game()).getReloadInvocations());
        assertEquals(1, shadowOf(shop.getWebView()).getReloadInvocations());
        // The negative button only closes the alert; the positive one, pressed later, opens the
        // purchase history.
        click(done, DialogInterface.BUTTON_NEGATIVE);

        // the platform already has the next order: the duplicate answer is consumed all the same
        reopen();
        shop = awaitShop();
        String again = store.nextOrderId();
        // Marking the order committed in advance makes the server answer the commit as a
        // duplicate.
        server.committedOrders.add(again);
        store.payNextCheckout();
        link(shop, "greeapp55166://purchase?product_id=coin100");
        checkout();
        click(alert(text("gree_purchase_complete_message")), DialogInterface.BUTTON_POSITIVE);
        // The stored state also ends with the order id in brackets, e.g. "... (order-2)".
        await(() -> state(again).startsWith(text("gree_order_state_complete")) && state(again).endsWith("(" + again + ")"));
        assertFalse(store.owns("coin100"));
        assertEquals(PurchaseHistoryActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        await(purchase::isFinishing);
    }

    @Test
    public void purchaseLinkChecksUserStatusAndReleasesLockWhenNotBought() throws Exception {
        PurchaseDialog shop = openShop();
        String buy = "greeapp55166://purchase?product_id=coin100";
        // No paid checkout is queued, so the checkout closes without a purchase; the test expects
        // the lock released and the shop left open.
        link(shop, buy);
        checkout();
        await(() -> !progressShowing());
        assertTrue(server.transactionLocks.isEmpty());
        assertTrue(shop.isShowing());

        server.userStatus = "-1";
        server.userStatusTitle = "Stop";
        server.userStatusMessage = "Monthly limit reached";
        link(shop, buy);
        // The title and the message are joined by a newline in the alert text.
        click(alert("Stop\nMonthly limit reached"), DialogInterface.BUTTON_POSITIVE);
        await(() -> !progressShowing() && server.transactionLocks.isEmpty());

        server.userStatus = "1";
        link(shop, buy);
        // Declining parental consent ends with no progress dialog and no transaction lock left
        // held.
        click(alert(text("gree_confirm_parental_consent_message")), DialogInterface.BUTTON_NEGATIVE);
        await(() -> !progressShowing() && server.transactionLocks.isEmpty());
        link(shop, buy);
        // Agreeing goes on to the store's checkout, as with status "0".
        click(alert(text("gree_confirm_parental_consent_message")), DialogInterface.BUTTON_POSITIVE);
        checkout();
        await(() -> !progressShowing() && server.transactionLocks.isEmpty());

        // With no status given, the test expects a connection error alert, while the shop stays
        // open and the screen does not finish.
        server.userStatus = null;
        link(shop, buy);
        click(alert(text("gree_alert_connection_error_message")), DialogInterface.BUTTON_POSITIVE);
        await(() -> !progressShowing());
        assertTrue(shop.isShowing());
        assertFalse(purchase.isFinishing());
    }

    @Test
    public void guardsCloseTheScreenOrSignInAgain() throws Exception {
        startServer();
        // With an empty intent the screen shows a system error alert and finishes once it is
        // dismissed.
        purchase = Robolectric.buildActivity(PurchaseActivity.class, new Intent()).setup().get();
        click(alert(text("gree_alert_system_error_message")), DialogInterface.BUTTON_POSITIVE);
        assertTrue(purchase.isFinishing());

        app = launchSignedIn();
        // The user and app ids are given, but no store stub is registered yet, so billing is not
        // supported.
        Intent intent = new Intent(app, PurchaseActivity.class).putExtra("user_id", "10001").putExtra("app_id", "55166");
        purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        click(alert(text("gree_billing_not_supported_message")), DialogInterface.BUTTON_POSITIVE);
        assertTrue(purchase.isFinishing());

        store = StoreBillingService.register();
        // A user id other than the signed-in one; consume_coin 50 is appended to the shop URL, as
        // asserted below.
        intent.putExtra("user_id", "20002").putExtra("consume_coin", 50L);
        purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        PurchaseDialog shop = awaitShop();
        assertTrue(shadowOf(shop.getWebView()).getLastLoadedUrl().endsWith("&src_app_id=55166&consume_coin=50"));
        link(shop, "greeapp55166://purchase?product_id=coin100");
        // Cleared so the wait below sees only requests made after the alert is pressed.
        server.requests.clear();
        click(alert(text("gree_check_user_id_failed_message")), DialogInterface.BUTTON_POSITIVE);
        assertTrue(purchase.isFinishing());
        // After the user-id check fails, the test expects a request to /oauth/token, that is, a
        // fresh sign-in.
        await(() -> server.requests.stream().anyMatch(r -> r.path.equals("/oauth/token")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the link is tapped where real text layout places it
    public void uncommittedOrdersAreResentBeforeTheShopOpens() throws Exception {
        PurchaseDialog shop = openShop();
        // a paid order the platform refuses (it does not sell coin999) is not consumed
        String order = store.nextOrderId();
        store.payNextCheckout();
        link(shop, "greeapp55166://purchase?product_id=coin999");
        checkout();
        // The refused commit shows a connection error alert.
        click(alert(text("gree_alert_connection_error_message")), DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.owns("coin999"));
        // Dismissing the shop lets the purchase screen finish, which reopen() waits for.
        shop.dismiss();

        reopen();
        // At the next start the unsent order is resent and fails again; the positive button
        // retries, giving a second failure alert.
        click(alert("could not be sent"), DialogInterface.BUTTON_POSITIVE);
        click(alert("could not be sent"), DialogInterface.BUTTON_NEGATIVE);
        // the purchase, the resend at start and the retry
        assertEquals(3, server.requests.stream().filter(r -> "google_iab_commit".equals(r.query.get("act"))).count());
        reopen();
        // Tapping the alert's link opens the purchase history for that order and closes the
        // purchase screen.
        tapLink(alert("could not be sent"));
        assertTrue(purchase.isFinishing());
        Intent history = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(order, history.getStringExtra("orderId"));

        // Now the server sells coin999, so the next resend succeeds and the order is consumed.
        server.products.put("coin999", "999 coins");
        reopen();
        click(alert(text("gree_alert_resend_uncommitted_order_completed_message")), DialogInterface.BUTTON_POSITIVE);
        assertFalse(store.owns("coin999"));
        awaitShop();
        // Takes coin999 off the product list again, as it was at the start of the test.
        server.products.remove("coin999");
    }

    /** The page asks whether orders are left unsent; its callback gets the answer. */
    private void confirm(String answer) {
        // For example "noreceipt" waits for javascript:onChecked({"result":"noreceipt"}) as the
        // game web view's last loaded URL.
        await(() -> ("javascript:onChecked({\"result\":\"" + answer + "\"})").equals(shadowOf(game()).getLastLoadedUrl()));
    }

    @Test
    public void confirmDepositOrderCommandAnswersThePage() throws Exception {
        app = launchSignedIn();
        String command = "{\"applicationId\":\"55166\",\"callback\":\"onChecked\"}";
        page("confirm_deposit_order_sending", command);
        purchase = startPurchase();
        // Without a registered store stub, billing is not supported and the page gets "failure".
        click(alert(text("gree_billing_not_supported_message")), DialogInterface.BUTTON_POSITIVE);
        confirm("failure");

        store = StoreBillingService.register();
        page("confirm_deposit_order_sending", command);
        purchase = startPurchase();
        // With the store present but nothing owned, the answer is "noreceipt".
        confirm("noreceipt");
        assertTrue(purchase.isFinishing());

        // An owned coin100 with this user's and app's payload is resent, and the page gets
        // "completed".
        store.own("coin100", "user_id=10001,app_id=55166");
        page("confirm_deposit_order_sending", command);
        purchase = startPurchase();
        click(alert(text("gree_alert_resend_uncommitted_order_completed_message")), DialogInterface.BUTTON_POSITIVE);
        confirm("completed");
        assertTrue(purchase.isFinishing());

        // coin999 is not sold, so its resend fails and stays unsent.
        store.own("coin999", "user_id=10001,app_id=55166");
        page("confirm_deposit_order_sending", command);
        Intent check = shadowOf(app).getNextStartedActivity();
        ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class, check).setup();
        purchase = screen.get();
        AlertDialog failed = alert("could not be sent");
        server.requests.clear();
        page("confirm_deposit_order_sending", command);
        // The second command reaches the screen that is still open, through onNewIntent rather
        // than as a new activity.
        screen.newIntent(shadowOf(app).getNextStartedActivity());
        // Waits for a new failure alert, not the one already showing from the first command.
        await(() -> ShadowDialog.getLatestDialog() != failed && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shown((AlertDialog) ShadowDialog.getLatestDialog()).contains("could not be sent"));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The second command sent a commit again, since the requests were cleared after the first
        // one.
        assertTrue(server.requests.stream().anyMatch(r -> "google_iab_commit".equals(r.query.get("act"))));
        confirm("cancelled");
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void depositCommandOpensShopAndCallsBackWhenClosed() throws Exception {
        PurchaseDialog shop = openShop();
        // The shop URL is the coin shop URL with src_app_id of the game appended.
        assertEquals(BillingUrl.getCoinShopUrl() + "&src_app_id=55166", shadowOf(shop.getWebView()).getLastLoadedUrl());
        shop.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(purchase::isFinishing);
        app.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the shop closes and the game regains focus, the page's callback runs with an empty
        // JSON object.
        assertEquals("javascript:onDeposited({})", shadowOf(game()).getLastLoadedUrl());
    }
}
