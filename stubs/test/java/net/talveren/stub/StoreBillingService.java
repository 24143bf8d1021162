/*
 * Stand-in for the app store's in-app billing service (version 3) of a device, which cannot be had
 * here. register() makes it the service that binding "com.android.vending.billing.
 * InAppBillingService.BIND" reaches, through Robolectric's ShadowApplication, as a device binds it.
 * It answers unpaid: its checkout comes back cancelled, and nothing is owned. Only a test's own
 * call changes that: payNextCheckout() makes the next checkout pay, own() puts an owned purchase
 * in it. Purchases are signed with the store's own key; the platform stand-in checks them.
 */
package net.talveren.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class StoreBillingService extends IInAppBillingService.Stub {
    /**
     * The key pair is new on every run, so a purchase key that the app carries cannot verify these
     * signatures; the real store signs with one key fixed per app.
     */
    private static final KeyPair KEYS = keys();
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private boolean mPayNext = false;
    private int mOrders = 0;

    /** Makes a new store the one the app binds to. */
    public static StoreBillingService register() {
        StoreBillingService store = new StoreBillingService();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /** Whether the signature is the store's for that purchase data. */
    public static boolean isSigned(String json, String signature) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(KEYS.getPublic());
            s.update(json.getBytes("UTF-8"));
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void payNextCheckout() {
        mPayNext = true;
    }

    /** Puts a paid, not yet consumed purchase of the SKU in the store; returns its order id. */
    public synchronized String own(String sku, String developerPayload) throws Exception {
        return purchase(sku, developerPayload).getString("orderId");
    }

    /** The order id the next purchase will get. */
    public synchronized String nextOrderId() {
        return String.format("GPA.1234-5678-%04d", mOrders + 1);
    }

    public synchronized boolean owns(String sku) {
        return mOwned.containsKey(sku);
    }

    /** The checkout screen closes: the buyer gets its result as onActivityResult, as on a device. */
    public synchronized void finishCheckout(Activity buyer) throws Exception {
        ShadowActivity shadow = shadowOf(buyer);
        Intent checkout = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (checkout == null || !"com.android.vending.billing.PURCHASE".equals(checkout.getAction())) {
            throw new IllegalStateException("no checkout was started: " + checkout);
        }
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        data.putExtra("RESPONSE_CODE", 1);
        if (mPayNext) {
            mPayNext = false;
            JSONObject p = purchase(checkout.getStringExtra("sku"), checkout.getStringExtra("developerPayload"));
            String[] owned = mOwned.get(p.getString("productId"));
            resultCode = Activity.RESULT_OK;
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", owned[0]);
            data.putExtra("INAPP_DATA_SIGNATURE", owned[1]);
        }
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here. The real service also answers 0 for "subs" where
        // subscriptions are available.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        if (mOwned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
        Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                mOrders, checkout, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuation) {
        // Every owned purchase comes back in one answer with no INAPP_CONTINUATION_TOKEN, and type
        // and continuation are ignored. The real service can split a long list across calls.
        ArrayList<String> skus = new ArrayList<String>(mOwned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : mOwned.values()) {
            data.add(owned[0]);
            signatures.add(owned[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String token) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(token)) {
                mOwned.remove(owned.getKey());
                return 0;
            }
        }
        return 8;
    }

    private JSONObject purchase(String sku, String developerPayload) throws Exception {
        mOrders++;
        JSONObject p = new JSONObject().put("orderId", String.format("GPA.1234-5678-%04d", mOrders))
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", "token." + mOrders);
        String json = p.toString();
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(KEYS.getPrivate());
        s.update(json.getBytes("UTF-8"));
        mOwned.put(sku, new String[] { json, Base64.getEncoder().encodeToString(s.sign()), "token." + mOrders });
        return p;
    }

    /** The store's signature of purchase data, as its first billing service signs it too. */
    static String sign(String json) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(KEYS.getPrivate());
        s.update(json.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
