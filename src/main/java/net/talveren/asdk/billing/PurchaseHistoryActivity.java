/*
 * Shows the purchase history in a PurchaseHistoryDialog and finishes when that dialog is
 * dismissed. When started from outside, setup first initializes CallerInfo from the intent and
 * sets up a billing helper. When started through launch, which marks the intent as an inside call,
 * that step is skipped. start waits behind a progress dialog until the billing resources are
 * ready. While alive, the activity listens for product list updates, which fill in missing product
 * names in PurchaseDatabase and reload the history page.
 */
package net.talveren.asdk.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.ui.ProgressDialog;

public class PurchaseHistoryActivity extends AbstractAuthorizeActivity
        implements ProductList.UpdateListener {

    private static final String TAG = "PurchaseHistoryActivity";

    private static final String KEY_IS_INSIDE_CALL = "isInsideCall";
    private static final String KEY_ORDER_ID = "orderId";

    private static final int PURCHASE_HISTORY_DIALOG_ID = 1;

    private PurchaseHistoryDialog mHistoryDialog;
    private String mOrderId;

    private ProgressDialog mProgressDialog;

    @Override
    protected boolean setup() {
        final Intent intent = getIntent();
        final boolean isInsideCall = intent.getBooleanExtra(
                KEY_IS_INSIDE_CALL, false);
        if (!isInsideCall) {
            // On failure an error alert finishes the activity once confirmed, and setup returns
            // false.
            boolean initResult = CallerInfo.initialize(getIntent());
            if (!initResult) {
                CallerInfo.showIntentError(this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        });
                return false;
            }

            // mHelper is not declared here; its setup is started without a listener.
            mHelper = new IabHelper(this);
            mHelper.startSetup(null);
        }

        if (intent.hasExtra(KEY_ORDER_ID)) {
            mOrderId = intent.getStringExtra(KEY_ORDER_ID);
        }
        // Matched by removeListener in onDestroy.
        ProductList.addListener(this);

        return true;
    }

    @Override
    protected void start() {
        BillingResource resource = BillingResource.getInstance();
        if (resource.isReady()) {
            showDialog(PURCHASE_HISTORY_DIALOG_ID);
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.init(null, null, true);
            mProgressDialog.show();
            resource.addResourceDownloadListener(new BillingResource.ResourceDownloadListener() {
                @Override
                public void onComplete() {
                    BillingResource
                            .getInstance()
                            .removeResourceDownloadListener(this);
                    // The listener removes itself, and the dialogs are switched on the UI thread.
                    // The history opens only if the progress dialog is still showing, and any
                    // exception there is logged.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                    showDialog(PURCHASE_HISTORY_DIALOG_ID);
                                }
                            } catch (Exception e) {
                                GLog.printStackTrace(TAG, e);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProductList.removeListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case PURCHASE_HISTORY_DIALOG_ID:
            mHistoryDialog = new PurchaseHistoryDialog(this, mOrderId);
            mHistoryDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the history dialog ends the activity.
                            finish();
                        }
                    });
            break;
        }
        return mHistoryDialog;
    }

    static void launch(Context context) {
        launch(context, null);
    }

    /**
     * Marks the start as an inside call, so setup skips CallerInfo initialization; a non-null
     * orderId is passed on to the history dialog.
     */
    static void launch(Context context, String orderId) {
        Bundle extras = new Bundle();
        extras.putBoolean(KEY_IS_INSIDE_CALL, true);
        if (orderId != null) {
            extras.putString(KEY_ORDER_ID, orderId);
        }

        Intent i = new Intent().setClass(context,
                PurchaseHistoryActivity.class)
                .putExtras(extras);
        context.startActivity(i);
    }

    @Override
    public void onUpdate() {
        // Opens its own database connection for the name update and closes it right afterwards.
        PurchaseDatabase db = new PurchaseDatabase(this);
        db.updateProductNames();
        db.close();

        // reload the history page if the dialog has been created
        if (mHistoryDialog != null) {
            // The reload is posted to the UI thread because the dialog's web view must be touched
            // there; before the dialog exists there is nothing to reload.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHistoryDialog.reloadHistoryPage();
                }
            });
        }
    }
}
