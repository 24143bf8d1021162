/*
 * Tests the version-1 billing path, where the store's older billing service is used and the app's
 * V1BillingService receives its callbacks. signIn registers both store stubs, and page sends a
 * command and builds the purchase screen. serve stands in for the system: it runs V1BillingService
 * once for each start intent aimed at it and records the action. Because serve always returns
 * true, it is chained with && inside await conditions, so pending starts are run on every poll.
 * The results are checked in the BILLING_REQUEST values the market stub received, in the order
 * states of PurchaseDatabase and in the server's commits.
 */
package net.talveren.asdk.billing.v1;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jp.talveren.android.pf.greeapp55166.SakeAndroidActivity;
import net.talveren.asdk.billing.PurchaseActivity;
import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.billing.PurchaseDialog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.webview.R;
import net.talveren.stub.MarketBillingService;
import net.talveren.stub.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class V1BillingTest {
    /**
     * The same applicationId and callback are sent with every command; onDone is the callback the
     * confirm test waits for.
     */
    private static final String DEPOSIT = "{\"applicationId\":\"55166\",\"callback\":\"onDone\"}";
    private SakeAndroidActivity app;
    private MarketBillingService market;
    private PurchaseActivity purchase;
    /** The actions the billing service was started with. */
    private final List<String> started = new ArrayList<String>();

    /** Signs in, with both billing services of the store on the device. */
    private void signIn() throws Exception {
        app = launchSignedIn();
        StoreBillingService.register();
        market = MarketBillingService.register();
    }

    /** The game page, in focus again, sends the command, which starts the purchase screen. */
    private void page(String command) throws Exception {
        // The game gets focus back first, as it would when an earlier purchase screen closes.
        app.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        callPage(app.findViewById(R.id.webView), "GreeCommand", "sendCommand", command, DEPOSIT);
        // Pops the next started activity; if the game started none, building the activity fails.
        purchase = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** The system's part: each start the app asked for runs the billing service once. */
    private boolean serve() {
        Intent start;
        // Drains the queue; starts for other components are popped and dropped.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (start.getComponent() != null && start.getComponent().getClassName().equals(V1BillingService.class.getName())) {
                started.add(start.getAction());
                // The start id is the number of starts served so far: 1 for the first, 2 for the
                // second.
                Robolectric.buildService(V1BillingService.class, start).create().startCommand(0, started.size());
            }
        }
        return true;
    }

    private List<String> requested() {
        // In the order the market stub received the requests.
        return market.requests.stream().map(b -> b.getString("BILLING_REQUEST")).collect(Collectors.toList());
    }

    /** Awaits a showing alert with that text, as its message or as its own text view. */
    private static AlertDialog alert(String text) {
        AlertDialog[] found = new AlertDialog[1];
        // Searches all shown dialogs, not only the latest; the last one that matches wins. The
        // array lets the lambda set the result.
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                View view = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getView() : null;
                if (d.isShowing() && d instanceof AlertDialog && (shadowOf((AlertDialog) d).getMessage()
                        + (view instanceof TextView ? ((TextView) view).getText().toString() : "")).contains(text)) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(String name) {
        return context().getString(RR.string(name));
    }

    /** The order's state as stored on the device. */
    private String state(String orderId) {
        PurchaseDatabase db = new PurchaseDatabase(context());
        Cursor c = db.queryAllOrderHistoryItem();
        String state = null;
        while (c.moveToNext()) {
            if (c.getString(PurchaseDatabase.ORDER_ID_INDEX).equals(orderId)) {
                state = c.getString(PurchaseDatabase.STATE_INDEX);
            }
        }
        c.close();
        db.close();
        // null when no row has that order id.
        return state;
    }

    @Test
    public void startChecksSupportAndRestoresTransactions() throws Exception {
        signIn();
        PurchaseDatabase db = new PurchaseDatabase(context());
        // The row without a stored receipt must not keep the start from going on to restore the
        // transactions.
        db.insertOrder("lost", "coin100", null, text("gree_order_state_sending"), 0, -1); // its receipt was not stored
        db.close();
        page("show_deposit_product_dialog");
        await(() -> serve() && started.contains(V1Controller.ACTION_RESPONSE_CODE));
        // The support check comes first and the restore second, with no other requests.
        assertEquals(List.of("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS"), requested());
        Bundle restore = market.requests.get(1);
        assertEquals(context().getPackageName(), restore.getString("PACKAGE_NAME"));
        assertTrue(restore.containsKey("NONCE"));
        await(() -> ShadowDialog.getLatestDialog() instanceof PurchaseDialog);

        // a device without the store's first billing service
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
        purchase.finish();
        page("show_deposit_product_dialog");
        click(alert(text("gree_billing_not_supported_message")), DialogInterface.BUTTON_POSITIVE);
        assertTrue(purchase.isFinishing());
        // Where the service cannot be bound, no further requests reach the market stub.
        assertEquals(2, market.requests.size());
    }

    @Test
    public void purchaseStateChangeIsStoredCommittedAndConfirmed() throws Exception {
        signIn();
        page("show_deposit_product_dialog");
        // Returns the new order's id; the purchase reaches the app through the service starts that
        // serve() runs.
        String order = market.notifyPurchase("coin100", "user_id=10001,app_id=55166");
        // An empty notified list means the notification was confirmed back to the market.
        await(() -> serve() && server.committedOrders.contains(order) && market.notified.isEmpty());
        await(() -> text("gree_order_state_complete").equals(state(order)));
        assertTrue(started.containsAll(List.of(V1Controller.ACTION_GET_PURCHASE_INFORMATION,
                V1Controller.ACTION_PURCHASE_STATE_CHANGED)));
        assertTrue(requested().containsAll(List.of("GET_PURCHASE_INFORMATION", "CONFIRM_NOTIFICATIONS")));
    }

    @Test
    public void uncompletedOrdersAreResentAtStartAndInCheckOnlyMode() throws Exception {
        signIn();
        page("show_deposit_product_dialog");
        // the platform does not sell coin999: the order stays uncommitted
        String order = market.notifyPurchase("coin999", "user_id=10001,app_id=55166");
        // coin999 is not sold, so the commit fails and the order is stored with the connection
        // error state.
        await(() -> serve() && text("gree_order_state_connection_error").equals(state(order)));
        purchase.finish();

        page("show_deposit_product_dialog");
        // Declining the resend at start closes the purchase screen.
        click(alert("could not be sent"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(purchase.isFinishing());

        server.products.put("coin999", "999 coins");
        try {
            page("confirm_deposit_order_sending");
            click(alert(text("gree_alert_resend_uncommitted_order_completed_message")), DialogInterface.BUTTON_POSITIVE);
            await(() -> "javascript:onDone({\"result\":\"completed\"})".equals(
                    shadowOf((WebView) app.findViewById(R.id.webView)).getLastLoadedUrl()));
            assertTrue(purchase.isFinishing());
            await(() -> text("gree_order_state_complete").equals(state(order)));
            assertTrue(server.committedOrders.contains(order));
        } finally {
            server.products.remove("coin999");
        }
    }
}
