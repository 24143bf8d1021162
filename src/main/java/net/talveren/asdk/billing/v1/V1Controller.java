package net.talveren.asdk.billing.v1;

import android.app.Activity;

import net.talveren.asdk.billing.PurchaseActivity;

import org.apache.http.HeaderIterator;

/**
 * Owns one V1BillingService bound to the activity, and restores transactions when it is created.
 */
public class V1Controller {

    public interface V1ControllerListener {
        void onSuccess(int statusCode, String results);

        void onFailure(int statusCode, HeaderIterator headerIterator, String results);
    }

    /**
     * Action of the IN_APP_NOTIFY broadcast sent by Google Play.
     */
    static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";

    /**
     * Action of the PURCHASE_STATE_CHANGED broadcast sent by Google Play.
     */
    static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    /**
     * Action of the RESPONSE_CODE broadcast sent by Google Play.
     */
    static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

    /**
     * Extra key of the request identifier.
     */
    static final String INAPP_REQUEST_ID = "request_id";

    /**
     * Extra key of the response code.
     */
    static final String INAPP_RESPONSE_CODE = "response_code";

    /**
     * Extra key of the signature of the signed data.
     */
    static final String INAPP_SIGNATURE = "inapp_signature";

    /**
     * Extra key of the signed purchase data.
     */
    static final String INAPP_SIGNED_DATA = "inapp_signed_data";

    /**
     * Action for restoring transactions.
     */
    static final String ACTION_RESTORE_TRANSACTIONS = "net.talveren.asdk.billing.RESTORE_TRANSACTIONS";

    /**
     * Action for getting purchase information.
     */
    static final String ACTION_GET_PURCHASE_INFORMATION = "net.talveren.asdk.billing.GET_PURCHASE_INFORMATION";

    /**
     * Action for confirming notifications.
     */
    static final String ACTION_CONFIRM_NOTIFICATIONS = "net.talveren.asdk.billing.CONFIRM_NOTIFICATIONS";

    /**
     * Extra key of the notification IDs.
     */
    static final String NOTIFICATION_ID = "notification_id";

    private V1BillingService mService = null;
    private Activity mActivity = null;

    public V1Controller(Activity activity) {
        mActivity = activity;
        mService = new V1BillingService();
        mService.setContext(activity);

        // Only a PurchaseActivity checks billing support; any other activity is assumed supported.
        boolean billingSupported = true;
        if (mActivity instanceof PurchaseActivity) {
            billingSupported = V1BillingServiceInvoker.checkBillingSupported(mService);
        }

        // The cast is safe only because billingSupported can be false just when mActivity is a
        // PurchaseActivity.
        if (!billingSupported) {
            ((PurchaseActivity)mActivity).showBillingUnsupportedAlertDialog();
        } else {
            V1BillingServiceInvoker.restoreTransactions(mService);
        }
    }

    /**
     * Unbinds the service. The controller must not be used after this, because mService stays
     * referenced while mActivity is null.
     */
    public void destroy() {
        mService.unbind();
        mActivity = null;
    }

    public V1BillingService getService() {
        return mService;
    }
}
