/*
 * Runs an in-app purchase screen. setup checks the caller's intent, and start begins billing
 * setup; once setup succeeds, the inventory is queried so owned purchases and stored uncompleted
 * v1 orders are resent before the purchase dialog opens. A purchase launched through purchase() is
 * stored locally on a background thread and then committed; afterwards the activity sets its
 * result, broadcasts a reload and shows a completion dialog. A check-only mode, read from an
 * intent extra at setup or on a new intent, skips the purchase dialog and reports the outcome of
 * the pending-order check as a state broadcast. All paths share one progress dialog field, and
 * several callbacks use its presence to decide whether to carry on.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.List;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.IabResult;
import net.talveren.asdk.billing.util.Inventory;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.billing.v1.UncommittedV1OrderResender;
import net.talveren.asdk.billing.v1.V1Controller;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Scheme;

import org.apache.http.HeaderIterator;

public class PurchaseActivity extends AbstractAuthorizeActivity {
    private static final String TAG = PurchaseActivity.class.getSimpleName();

    /**
     * Id passed to showDialog; onCreateDialog builds the purchase dialog only for this id.
     */
    private static final int PURCHASE_DIALOG_ID = 0;

    /**
     * Created by the first showDialog call and null until then. Callbacks check it to choose
     * between opening it and finishing. Dismissing it finishes the activity, so closing it is how
     * the normal flow ends.
     */
    private PurchaseDialog mDialog;

    /**
     * Non-null exactly while a progress dialog is showing, because dismissProgressDialog clears
     * it. Commit success and connection error read it to decide whether to show anything further.
     */
    private ProgressDialog mProgressDialog;

    /**
     * When true, results go out as a state broadcast from sendBroadcastToDeposit and the purchase
     * dialog is only opened if it already exists elsewhere in the flow.
     */
    private boolean mNeedCheckOnly = false;


    /**
     * Created in start and released in onDestroy. The v1 support check and the v1 resend both use
     * its service.
     */
    private V1Controller mV1Controller = null;


    /**
     * Returns false to stop startup when CallerInfo can't be initialized from the intent, and the
     * error dialog's button then finishes the activity. Otherwise the check-only flag is read,
     * defaulting to false when the extra is absent.
     */
    @Override
    protected boolean setup() {
        if (!CallerInfo.initialize(getIntent())) {
            CallerInfo.showIntentError(PurchaseActivity.this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            return false;
        }

        mNeedCheckOnly = getIntent().getBooleanExtra("check_uncommitted_order_only", false);

        return true;
    }

    /**
     * Billing setup is asynchronous, so the flow continues in mSetupFinishedListener. The v1
     * controller is created here because the inventory callbacks may need its service. ProductList
     * is requested alongside; storeOrderInformation later reads product names from it.
     */
    @Override
    protected void start() {
        mHelper = new IabHelper(this);
        mHelper.startSetup(mSetupFinishedListener);

        mV1Controller = new V1Controller(this);

        ProductList.requestUntilSuccess();
    }

    /**
     * Re-reads the flag from the new intent and re-runs the check only when it is set. It uses
     * mGotInventoryListener, which ends in the resend-completed dialog when nothing is pending,
     * unlike the startup path.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        mNeedCheckOnly = intent.getBooleanExtra("check_uncommitted_order_only", false);

        if (mNeedCheckOnly) {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }

    /**
     * Any id other than PURCHASE_DIALOG_ID returns the current mDialog unchanged, which may be
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case PURCHASE_DIALOG_ID:
            mDialog = new PurchaseDialog(this);
            mDialog.setTitleType(WebViewPopupDialog.TITLE_TYPE_NONE);
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            break;
        }
        return mDialog;
    }

    /**
     * The billing helper sees every result first; only results it does not claim reach the
     * superclass. This is how a launched purchase flow gets back to its finished listener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            GLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Releases the controller and clears the field after the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mV1Controller != null) {
            mV1Controller.destroy();
        }
        mV1Controller = null;
    }

    /**
     * In check-only mode, reports state 3 before finishing, so the caller learns the check failed.
     */
    @Override
    protected void error() {
        if (mNeedCheckOnly) {
            sendBroadcastToDeposit(3);
        }
        finish();
    }

    /**
     * In check-only mode, reports state 2 before finishing.
     */
    @Override
    protected void cancel() {
        if (mNeedCheckOnly) {
            sendBroadcastToDeposit(2);
        }
        finish();
    }

    /**
     * Launches the billing flow with request code 370 and the payload from CallerInfo. The
     * listener runs once onActivityResult passes the result to the helper.
     */
    public void purchase(final String productId, String developerPayload) {
        mHelper.launchPurchaseFlow(this, productId, 370,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        GLog.d(TAG, "Purchase finished: " + result + ", purchase: " + info);
                        // Failures never reach the commit step. Response -1005 deletes the
                        // transaction lock: if that succeeds, only the progress dialog closes and
                        // the activity stays open; if it fails, the system error is shown. Any
                        // other failure shows the system error, and its OK button leads to
                        // error().
                        if (result.isFailure()) {
                            if (result.getResponse() == -1005) {
                                new TransactionLock().delete(new OnResponseCallback<String>() {
                                    @Override
                                    public void onSuccess(int code, HeaderIterator iter,
                                            String body) {
                                        dismissProgressDialog();
                                    }

                                    @Override
                                    public void onFailure(int code, HeaderIterator iter, String body) {
                                        handleSystemError();
                                    }
                                });
                            } else {
                                handleSystemError();
                            }
                        } else {
                            GLog.d(TAG, "Purchase successful.");
                            // A successful purchase is only stored and committed when its SKU
                            // equals the requested product id; a mismatch is ignored silently.
                            if (info.getSku().equals(productId)) {
                                // Storing starts on its own thread and is not awaited, so the
                                // commit request can run before the row is written.
                                storeOrderInformation(info);
                                new Commit(PurchaseActivity.this).request(info, mHelper,
                                        new Commit.CommitListener() {
                                            @Override
                                            public void onSuccess(int code, String body) {
                                                // A null helper is treated as a torn-down activity:
                                                // only the progress dialog is cleared, with no
                                                // result or dialog.
                                                if (mHelper == null) {
                                                    GLog.e(TAG, "Activity is already destoryed.");
                                                    dismissProgressDialog();
                                                    return;
                                                }

                                                // The flag must be read before dismissProgressDialog
                                                // clears the field. If no progress dialog was up,
                                                // the result, the reload broadcast and the
                                                // completion dialog are all skipped.
                                                boolean progressWasShowing = mProgressDialog != null;
                                                dismissProgressDialog();
                                                if (progressWasShowing) {
                                                    final String results = body;
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // TextUtils.isEmpty also covers null, so a null or
                                                            // empty commit body gives RESULT_OK with no data.
                                                            // Any other body goes back to the caller as the
                                                            // "results" extra.
                                                            if (!TextUtils.isEmpty(results)) {
                                                                Intent data = new Intent();
                                                                data.putExtra("results", results);
                                                                setResult(RESULT_OK, data);
                                                            } else {
                                                                setResult(RESULT_OK);
                                                            }

                                                            GLog.d(TAG, "sendBroadcast for GreeWebView");
                                                            // ACTION_SEND with this type acts as the filter key
                                                            // for receivers that reload their view after a
                                                            // purchase.
                                                            sendBroadcast(
                                                                    new Intent(Intent.ACTION_SEND)
                                                                            .setType("GREEApp/Reload"));
                                                            showPurchaseCompletedDialog();
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onFailure(int code, HeaderIterator iter,
                                                    String body) {
                                                GLog.d(TAG, "response code: " + code + ", body: "
                                                            + body);
                                                // Same torn-down check as onSuccess; otherwise the
                                                // connection error is shown, which itself only
                                                // appears if a progress dialog was up.
                                                if (mHelper == null) {
                                                    GLog.e(TAG, "Activity is already destoryed.");
                                                    dismissProgressDialog();
                                                    return;
                                                }
                                                showConnectionError();
                                            }
                                        });
                            }
                        }
                    }
                }, CallerInfo.getDeveloperPayload());
    }

    /**
     * The progress dialog is closed first so the non-cancelable error alert is not hidden behind
     * it.
     */
    private void handleSystemError() {
        dismissProgressDialog();
        showSystemError();
    }

    /**
     * The database writes run on a new thread. Locking on the PurchaseDatabase class serializes
     * them with any other code holding that monitor. The JSON row goes in first because the order
     * row stores its returned id. Each run opens and closes its own database.
     */
    private void storeOrderInformation(final Purchase info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PurchaseDatabase.class) {
                    PurchaseDatabase db = new PurchaseDatabase(PurchaseActivity.this);
                    long jsonId = db.insertJSON(info.getOriginalJson(), info.getSignature());
                    db.insertOrder(info.getOrderId(), info.getSku(),
                            ProductList.getName(info.getSku()),
                            getOrderState(PurchaseState.valueOf(info.getPurchaseState())),
                            info.getPurchaseTime(), jsonId);
                    db.close();
                }
            }
        }).start();
    }

    /**
     * PURCHASED maps to the "sending" label; any other state maps to the "cancelled" label. The
     * label is stored as text, in the current locale.
     */
    private String getOrderState(PurchaseState state) {
        int resid;
        if (state == PurchaseState.PURCHASED) {
            resid = RR.string("gree_order_state_sending");
        } else {
            resid = RR.string("gree_order_state_cancelled");
        }
        return getString(resid);
    }

    /**
     * The message is a string resource name resolved through RR.string, not display text. A call
     * while one is already showing does nothing, so the first message stays. The dialog is not
     * cancelable, so only dismissProgressDialog removes it.
     */
    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(RR.string(message)));
            mProgressDialog.show();
        }
    }

    /**
     * Clearing the field after dismiss allows the next showProgressDialog to create a new dialog.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Acts only if a progress dialog was showing, like commit success. The alert is posted to the
     * UI thread whatever thread the failure callback runs on. Its null listener means OK only
     * closes it and the activity stays open.
     */
    private void showConnectionError() {
        boolean progressWasShowing = mProgressDialog != null;
        dismissProgressDialog();
        if (progressWasShowing) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog(android.R.drawable.ic_dialog_alert,
                            RR.string("gree_alert_error_title"),
                            RR.string("gree_alert_connection_error_message"), null);
                }
            });
        }
    }

    /**
     * OK goes through error(), so check-only callers get state 3 and the activity finishes.
     */
    private void showSystemError() {
        showAlertDialog(android.R.drawable.ic_dialog_alert, RR.string("gree_alert_error_title"),
                RR.string("gree_alert_system_error_message"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        error();
                    }
                });
    }

    /**
     * Resolves the message resource and delegates to the String overload.
     */
    AlertDialog showAlertDialog(int icon, int title, int message, DialogInterface.OnClickListener l) {
        return showAlertDialog(icon, title, getString(message), l);
    }

    /**
     * Non-cancelable, so only the OK button closes it. A null listener makes OK a plain close.
     */
    AlertDialog showAlertDialog(int icon, int title, String message, DialogInterface.OnClickListener l) {
        AlertDialog dialog = new AlertDialog.Builder(PurchaseActivity.this).setIcon(icon)
                .setTitle(getString(title)).setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), l).setCancelable(false).create();
        dialog.show();
        return dialog;
    }

    /**
     * Shown when billing setup fails; OK leads to error().
     */
    public AlertDialog showBillingUnsupportedAlertDialog() {
        return showAlertDialog(android.R.drawable.ic_dialog_alert,
                RR.string("gree_alert_error_title"),
                RR.string("gree_billing_not_supported_message"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        error();
                    }
                });
    }

    private void showCommitErrorAlertDialog(final String orderId) {
        final String scheme = new StringBuilder(Scheme.getCurrentAppScheme()).append("://")
                .append(Scheme.getWalletDepositHistoryHost()).toString();

        ListenableLinkMovementMethod method = new ListenableLinkMovementMethod();
        method.setOnUrlClickListener(new ListenableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView tv, Uri url) {
                if (url.toString().equals(scheme)) {
                    if (mNeedCheckOnly) {
                        sendBroadcastToDeposit(2);
                    }
                    finish();
                    PurchaseHistoryActivity.launch(PurchaseActivity.this, orderId);
                }
            }
        });

        TextView message = new TextView(this);
        message.setMovementMethod(method);
        message.setText(createResendErrorHtml(scheme));

        AlertDialog dialog = new AlertDialog.Builder(PurchaseActivity.this).setView(message)
                .setPositiveButton(RR.string("gree_button_retry_commit_order"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mHelper.queryInventoryAsync(mGotInventoryListener);
                            }
                        })
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mNeedCheckOnly) {
                                    sendBroadcastToDeposit(2);
                                    finish();
                                } else if (mDialog != null) {
                                    mDialog.dismiss();
                                } else {
                                    finish();
                                }
                            }
                        })
                .setCancelable(false).create();

        // The progress dialog is closed just before the alert appears, so the alert replaces it.
        dismissProgressDialog();
        dialog.show();
    }

    /**
     * OK in check-only mode sends state 1 and finishes unless the purchase dialog exists. Outside
     * that mode, OK opens the purchase dialog if it hasn't been created yet, so the user can go on
     * to buy.
     */
    private void showResendCompletedDialog() {
        dismissProgressDialog();
        new AlertDialog.Builder(this)
                .setMessage(RR.string("gree_alert_resend_uncommitted_order_completed_message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mNeedCheckOnly) {
                            sendBroadcastToDeposit(1);
                            if (mDialog == null)
                                finish();
                        } else if (mDialog == null) {
                            showDialog(PURCHASE_DIALOG_ID);
                        }
                    }
                }).create().show();
    }

    /**
     * The template's format specifier receives the scheme. The leading break puts a blank line
     * before the text, and Html.fromHtml turns link markup into spans that the movement method can
     * click.
     */
    private Spanned createResendErrorHtml(String scheme) {
        String template = getString(RR
                .string("gree_alert_resend_uncommitted_order_error_message"));
        String message = String.format(template, scheme);

        return Html.fromHtml("<html><body><br>" + message + "</body></html>");
    }


    /**
     * Owned purchases are resent first. Both the not-found and completed outcomes then check for
     * v1 orders, so both kinds are cleared before the flow ends. onFailed shows the commit error
     * for the purchase it reports.
     */
    private void resendUncommitedOrder(List<Purchase> purchases) {
        showProgressDialog("gree_resend_uncommitted_order_progress");
        new UncommittedOrderResender().execute(PurchaseActivity.this, mHelper, purchases,
                new UncommittedOrderResender.ResendListener() {

                    // Pending v1 orders take priority over any of the endings below.
                    @Override
                    public void onNotFound() {
                        // When no order was found, the progress dialog closes; outside check-only
                        // mode the purchase dialog opens, as at a startup with nothing pending.
                        if (checkResendUncompletedV1Order()) {
                            resendUncommitedV1Order();
                        } else if (mNeedCheckOnly) {
                            dismissProgressDialog();
                            sendBroadcastToDeposit(0);
                            if (mDialog == null) {
                                finish();
                            }
                        } else {
                            dismissProgressDialog();
                            if (mDialog == null) {
                                showDialog(PURCHASE_DIALOG_ID);
                            }
                        }
                    }

                    // The resend-completed dialog appears only when no v1 order is left to resend.
                    @Override
                    public void onCompleted() {
                        if (checkResendUncompletedV1Order()) {
                            resendUncommitedV1Order();
                        } else {
                            showResendCompletedDialog();
                        }
                    }

                    @Override
                    public void onFailed(Purchase info) {
                        showCommitErrorAlertDialog(info.getOrderId());
                    }
                });
    }

    /**
     * Unlike the owned-purchase path, nothing else is checked afterwards. Not-found closes the
     * progress dialog and ends as if nothing had been pending; completion and failure use the same
     * dialogs as the owned-purchase path.
     */
    private void resendUncommitedV1Order() {
        showProgressDialog("gree_resend_uncommitted_order_progress");
        new UncommittedV1OrderResender().execute(mV1Controller.getService(),
                new UncommittedV1OrderResender.V1ResendListener() {

                    @Override
                    public void onNotFound() {
                        dismissProgressDialog();
                        if (mNeedCheckOnly) {
                            sendBroadcastToDeposit(0);
                            if (mDialog == null) {
                                finish();
                            }
                        } else if (mDialog == null) {
                            showDialog(PURCHASE_DIALOG_ID);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        showResendCompletedDialog();
                    }

                    @Override
                    public void onFailed(ReceiptData info) {
                        showCommitErrorAlertDialog(info.getOrderId());
                    }
                });
    }

    /**
     * State codes as sent in this class: 0 when nothing was pending, 1 after a resend the user
     * confirmed, 2 on cancel or leaving for history, 3 on error. Receivers match on the
     * ACTION_SEND type, and the code travels in the "uncommitted_order_state" extra.
     */
    private void sendBroadcastToDeposit(int result) {
        GLog.d(TAG, "sendBroadcast for Deposit (state : " + result + ")");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("GREEApp/CheckUncommittedOrder");
        intent.putExtra("uncommitted_order_state", result);
        sendBroadcast(intent);
    }

    /**
     * Both buttons dismiss the purchase dialog, which finishes the activity through its dismiss
     * listener; the history button launches history first. The dialog is not cancelable, so one of
     * the two must be pressed.
     */
    private AlertDialog showPurchaseCompletedDialog() {
        AlertDialog dialog = new AlertDialog.Builder(PurchaseActivity.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(RR.string("gree_purchase_complete_title")))
                .setMessage(getString(RR.string("gree_purchase_complete_message")))
                .setPositiveButton(getString(RR.string("gree_button_purchase_history")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PurchaseHistoryActivity.launch(PurchaseActivity.this);
                                mDialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDialog.dismiss();
                            }
                        })
                .setCancelable(false).create();

        dialog.show();
        return dialog;
    }

    /**
     * Startup decision order once setup succeeds: owned purchases first, then stored v1 orders,
     * then either state 0 and finish in check-only mode or the purchase dialog. Setup failure
     * shows the unsupported alert; inventory failure goes to error().
     */
    IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
                showBillingUnsupportedAlertDialog();
            } else {
                mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        GLog.d(TAG, "Query inventory finished.");
                        if (result.isFailure()) {
                            GLog.d(TAG, "Failed to query inventory: " + result);
                            error();
                        } else {
                            GLog.d(TAG, "Query inventory was successful.");
                            List<Purchase> ownedItems = inv.getAllPurchases();
                            if (!ownedItems.isEmpty()) {
                                resendUncommitedOrder(ownedItems);
                            } else if (checkResendUncompletedV1Order()) {
                                resendUncommitedV1Order();
                            } else {
                                if (mNeedCheckOnly) {
                                    sendBroadcastToDeposit(0);
                                    finish();
                                } else {
                                    showDialog(PURCHASE_DIALOG_ID);
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Used for retries and for check-only requests on a new intent. It follows the same order as
     * startup, but when nothing is pending it shows the resend-completed dialog rather than
     * opening the purchase dialog.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            GLog.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                GLog.d(TAG, "Failed to query inventory: " + result);
                error();
            } else {
                GLog.d(TAG, "Query inventory was successful.");
                List<Purchase> ownedItems = inventory.getAllPurchases();
                if (!ownedItems.isEmpty()) {
                    resendUncommitedOrder(ownedItems);
                } else if (checkResendUncompletedV1Order()) {
                    resendUncommitedV1Order();
                } else {
                    showResendCompletedDialog();
                }
            }
        }
    };

    /**
     * Both conditions must hold: the local database has an uncompleted order, and the v1 service
     * reports support. The database query runs first, so the service is only asked when an order
     * exists. The database is opened and closed on the calling thread each time.
     */
    private boolean checkResendUncompletedV1Order() {
        PurchaseDatabase db = new PurchaseDatabase(PurchaseActivity.this);
        boolean result = db.hasUncompletedOrder()
                && mV1Controller.getService().isV1BillingSupported();
        db.close();
        return result;
    }
}
