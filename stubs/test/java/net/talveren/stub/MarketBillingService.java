/*
 * Stand-in for the app store's older billing service (version 1) of a device, which cannot be had
 * here. register() makes it the service that binding "com.android.vending.billing.
 * MarketBillingService.BIND" reaches, through Robolectric's ShadowApplication, as a device binds it.
 * It answers as a device's would but unpaid: billing is supported, a restore finds nothing, and each
 * request is followed by its RESPONSE_CODE broadcast. Only a test's own call, notifyPurchase(), makes
 * an order: the store announces it (IN_APP_NOTIFY) and, asked for it, broadcasts its purchase-state
 * change (signed data and signature, signed with the store's key) until it is confirmed.
 */
package net.talveren.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class MarketBillingService extends IMarketBillingService.Stub {
    private static final String BILLING = "com.android.vending.billing.";
    /** The requests the app sent, in order. */
    public final List<Bundle> requests = new CopyOnWriteArrayList<Bundle>();
    /** Notified orders not yet confirmed, by notification id. */
    public final Map<String, JSONObject> notified = new ConcurrentHashMap<String, JSONObject>();
    /** Order numbers run on across stores, as the store's own do. */
    private static int sOrders = 0;

    /** Makes a new store the one the app binds to. */
    public static MarketBillingService register() {
        MarketBillingService store = new MarketBillingService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING + "MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BILLING + "MarketBillingService"), store);
        return store;
    }

    /** A paid order of the SKU, announced to the app as after a checkout; returns its order id. */
    public synchronized String notifyPurchase(String sku, String developerPayload) throws Exception {
        sOrders++;
        String orderId = String.format("12999763169054705758.%04d", sOrders);
        String notifyId = "notify." + sOrders;
        notified.put(notifyId, new JSONObject().put("notificationId", notifyId).put("orderId", orderId)
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload));
        broadcast(new Intent(BILLING + "IN_APP_NOTIFY").putExtra("notification_id", notifyId));
        return orderId;
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        requests.add(request);
        String method = request.getString("BILLING_REQUEST");
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            return answer;
        }
        try {
            if ("GET_PURCHASE_INFORMATION".equals(method)) {
                JSONArray orders = new JSONArray();
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    if (notified.containsKey(id)) {
                        orders.put(notified.get(id));
                    }
                }
                String json = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
                broadcast(new Intent(BILLING + "PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", json)
                        .putExtra("inapp_signature", StoreBillingService.sign(json)));
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    notified.remove(id);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        answer.putLong("REQUEST_ID", requests.size());
        broadcast(new Intent(BILLING + "RESPONSE_CODE").putExtra("request_id", (long) requests.size())
                .putExtra("response_code", 0));
        return answer;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }
}
