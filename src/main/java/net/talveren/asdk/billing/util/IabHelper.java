/*
 * Holds one bound service and at most one checkout in progress. startSetup sets mService when the
 * connection arrives, and each later call reads it. The inventory query and consume copy mService,
 * run on a shared thread pool and post their results to the main looper. The checkout keeps its
 * request code and listener in fields until handleActivityResult matches the answer. dispose
 * clears the connection, the service and any pending listener.
 */
package net.talveren.asdk.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Talks to the app store's in-app billing service (version 3): binds it, checks that in-app items
 * are supported, lists the owned purchases, runs the store's checkout and consumes purchases.
 * Listeners are called on the UI thread. The purchase signature is not checked here: the platform
 * checks it when the order is committed.
 */
public class IabHelper {
    /**
     * Non-negative codes come from the store; the negative IABHELPER_ codes mark failures detected
     * in this class.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Passed to every service call, and only the "inapp" item type is ever requested.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Main-looper handler, so the listeners posted through it run on the UI thread whatever thread
     * did the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One pool for all helpers; a cached pool creates threads as needed and reuses idle ones.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    /**
     * Null until the connection arrives, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the checkout in progress; the listener is cleared once its
     * result is delivered.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        // Holds the application context, so no activity is kept and the binding belongs to the
        // application.
        mContext = context.getApplicationContext();
    }

    /** Binds the store's service; the listener (may be null) hears whether billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                // A null interface is reported to the listener as billing unavailable.
                if (mService == null) {
                    result = unavailable();
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(),
                                ITEM_TYPE_INAPP);
                        // The store's answer is kept as the result code, so a non-zero answer such
                        // as 3 reaches the listener unchanged.
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "In-app billing is not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up.");
                    }
                }
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then see no service; if the system reconnects, onServiceConnected
                // runs again and calls the setup listener a second time.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // When the bind is refused, for example because the service is not found, the listener
        // hears unavailable at once on the caller's thread.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE) && listener != null) {
            listener.onIabSetupFinished(unavailable());
        }
    }

    /** Lists the owned purchases off the UI thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Read once on the caller's thread, so a later change to mService does not reach the
        // worker mid-query.
        final IInAppBillingService service = mService;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
                try {
                    String continuation = null;
                    // Pages through the owned purchases, asking again with each continuation token
                    // until a reply carries none.
                    do {
                        if (service == null) {
                            result = unavailable();
                            break;
                        }
                        Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(),
                                ITEM_TYPE_INAPP, continuation);
                        int response = owned.getInt(RESPONSE_CODE);
                        // A failing page stops the loop, and purchases from earlier pages stay in
                        // the inventory passed on.
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Error refreshing inventory.");
                            break;
                        }
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The lists are matched by index: the i-th signature belongs to the i-th
                        // purchase data.
                        for (int i = 0; i < data.size(); i++) {
                            inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                        }
                        continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continuation != null);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
                } catch (JSONException e) {
                    // Raised by the Purchase constructor; reading stops at that item.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data in inventory.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed even on failure, holding whatever was read
                        // before it.
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        });
    }

    /**
     * Starts the store's checkout for the SKU; its answer comes to the activity's onActivityResult
     * with the request code, which must be handed to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            // Needs a finished setup: with mService null this throws NullPointerException, which
            // is not caught here.
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
                    extraData);
            int response = buy.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item.");
            } else {
                PendingIntent checkout = buy.getParcelable("BUY_INTENT");
                // Stored before the launch; if the launch throws, the catch below clears the
                // listener so no result is matched to it.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(checkout.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure path ends here with a null purchase, called on the caller's thread and not
        // posted.
        listener.onIabPurchaseFinished(failure, null);
    }

    /** @return false when the result is not the checkout's */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or with no checkout pending, is left for the
        // activity to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so each checkout result is delivered once.
        mPurchaseListener = null;
        // A missing Intent gives a bad-response code; a missing RESPONSE_CODE extra reads as 0,
        // the OK code.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
        // Checked in order: cancel, any other non-OK result code, then the store's code, so
        // RESULT_OK with no Intent reports IABHELPER_BAD_RESPONSE from the third branch.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(
                    new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            Purchase purchase = null;
            try {
                String json = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                // Both extras are required; either one missing, or data that fails to parse, gives
                // a bad-response result.
                if (json != null && signature != null) {
                    purchase = new Purchase(json, signature);
                }
            } catch (JSONException e) {
                purchase = null;
            }
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
            }
        }
        // True for any answer matched to the pending checkout, whether it succeeded or not.
        return true;
    }

    /** Consumes the purchase at the store off the UI thread, so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Copied as in queryInventoryAsync; a null service reports a remote-exception result.
        final IInAppBillingService service = mService;
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    if (service == null) {
                        throw new RemoteException("not bound");
                    }
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(),
                            purchase.getToken());
                    // A non-zero store code passes through unchanged as the result code.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed." : "Error consuming.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while consuming.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        });
    }

    /** Unbinds the service; the helper is not used afterwards. */
    public void dispose() {
        // Unbinds only once, since unbindService throws IllegalArgumentException for a connection
        // that is not bound; a second dispose, or one before startSetup, skips it.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        // A checkout still open then finds no listener, and handleActivityResult returns false for
        // its answer.
        mPurchaseListener = null;
    }

    /**
     * Code 3, the store's billing-unavailable code, reported when the bind is refused, when no
     * service interface is obtained and when a query finds no service.
     */
    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }
}
