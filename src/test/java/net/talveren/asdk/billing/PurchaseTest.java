package net.talveren.asdk.billing;

import static jp.talveren.android.pf.greeapp55166.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import jp.talveren.android.pf.greeapp55166.SakeAndroidActivity;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.webview.R;
import net.talveren.stub.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private SakeAndroidActivity app;
    private StoreBillingService store;

    /** The signed-in game page sends a command through its GreeCommand interface. */
    private void page(String command, String json) throws Exception {
        Object greeCommand = shadowOf(game()).getJavascriptInterface("GreeCommand");
        java.lang.reflect.Method send = greeCommand.getClass().getMethod("sendCommand", String.class, String.class);
        send.setAccessible(true);
        send.invoke(greeCommand, command, json);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private WebView game() {
        return app.findViewById(R.id.webView);
    }

    private PurchaseActivity startPurchase() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    private PurchaseDialog awaitShop() {
        await(() -> ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        return (PurchaseDialog) ShadowDialog.getLatestDialog();
    }

    /** Signs in, registers the store and opens the shop from the page's deposit command. */
    private PurchaseDialog openShop() throws Exception {
        app = launchSignedIn();
        server.userStatus = "0";
        store = StoreBillingService.register();
        page("show_deposit_product_dialog", "{\"applicationId\":\"55166\",\"callback\":\"onDeposited\"}");
        purchase = startPurchase();
        return awaitShop();
    }

    /** The shop page follows a link; the dialog's web view client takes it. */
    private static void link(PurchaseDialog shop, String url) {
        WebView web = shop.getWebView();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    private static AlertDialog alert(String message) {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains(message));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String text(String name) {
        return purchase.getString(RR.string(name));
    }

    private static boolean progressShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** The store's checkout screen was started and closes. */
    private void checkout() throws Exception {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        store.finishCheckout(purchase);
    }

    private PurchaseActivity purchase;

    @Test
    public void purchaseLinkChecksUserStatusAndReleasesLockWhenNotBought() throws Exception {
        PurchaseDialog shop = openShop();
        String buy = "greeapp55166://purchase?product_id=coin100";
        link(shop, buy);
        checkout();
        await(() -> !progressShowing());
        assertTrue(server.transactionLocks.isEmpty());
        assertTrue(shop.isShowing());

        server.userStatus = "-1";
        server.userStatusTitle = "Stop";
        server.userStatusMessage = "Monthly limit reached";
        link(shop, buy);
        click(alert("Stop\nMonthly limit reached"), DialogInterface.BUTTON_POSITIVE);
        await(() -> !progressShowing() && server.transactionLocks.isEmpty());

        server.userStatus = "1";
        link(shop, buy);
        click(alert(text("gree_confirm_parental_consent_message")), DialogInterface.BUTTON_NEGATIVE);
        await(() -> !progressShowing() && server.transactionLocks.isEmpty());
        link(shop, buy);
        click(alert(text("gree_confirm_parental_consent_message")), DialogInterface.BUTTON_POSITIVE);
        checkout();
        await(() -> !progressShowing() && server.transactionLocks.isEmpty());

        server.userStatus = null;
        link(shop, buy);
        click(alert(text("gree_alert_connection_error_message")), DialogInterface.BUTTON_POSITIVE);
        await(() -> !progressShowing());
        assertTrue(shop.isShowing());
        assertFalse(purchase.isFinishing());
    }

    @Test
    public void depositCommandOpensShopAndCallsBackWhenClosed() throws Exception {
        app = launchSignedIn();
        store = StoreBillingService.register();
        page("show_deposit_product_dialog", "{\"applicationId\":\"55166\",\"callback\":\"onDeposited\"}");
        purchase = startPurchase();
        PurchaseDialog shop = awaitShop();
        assertEquals(BillingUrl.getCoinShopUrl() + "&src_app_id=55166",
                shadowOf(shop.getWebView()).getLastLoadedUrl());

        shop.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(purchase::isFinishing);
        app.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:onDeposited({})", shadowOf(game()).getLastLoadedUrl());
    }
}
