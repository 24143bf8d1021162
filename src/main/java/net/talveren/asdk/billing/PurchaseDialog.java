/*
 * Shows the coin-shop web page in a popup web view and turns some of its links into native billing
 * actions. The page URL comes from getEndPoint, and each navigation passes through
 * PurchaseDialogWebViewClient. That client checks purchase links first, then deposit-history
 * links, and leaves everything else to the base client. For a valid user, a purchase link shows a
 * progress dialog and requests the user status. UserStatusListener then either purchases through
 * the owning PurchaseActivity or shows an alert; through unlock it deletes the transaction lock
 * and hides the progress dialog.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Scheme;

import org.apache.http.HeaderIterator;

public class PurchaseDialog extends WebViewPopupDialog {

    private static final String TAG = PurchaseDialog.class.getSimpleName();

    /**
     * Event codes returned by getOpenedEvent and getClosedEvent.
     */
    public static final int OPENED = 0;
    public static final int CLOSED = 1;

    private PurchaseDialogWebViewClient mWebViewClient;
    private PurchaseActivity mActivity;
    private GreeWebView mWebView;

    public PurchaseDialog(final PurchaseActivity activity) {
        super(activity);

        mActivity = activity;
        mWebView = getWebView();
        switchDismissButton(true);

    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean processed = true;
        // Back first steps back through the web view's history and closes the dialog only when no
        // history is left; in both cases the key counts as handled.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                dismiss();
            }
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    @Override
    protected void createWebViewClient() {
        mWebViewClient = new PurchaseDialogWebViewClient(getContext());
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        // Null until createWebViewClient has run.
        return mWebViewClient;
    }

    @Override
    protected int getOpenedEvent() {
        return OPENED;
    }

    @Override
    protected int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected String getEndPoint() {
        // Parameters are appended with "&". Example: with app id 123 and a consume coin of 50,
        // "&src_app_id=123&consume_coin=50" is added; a consume coin of 0 or less leaves that
        // parameter out.
        StringBuilder builder = new StringBuilder(BillingUrl.getCoinShopUrl())
                .append("&src_app_id=").append(CallerInfo.getAppId());
        long consumeCoin = CallerInfo.getConsumeCoin();
        if (0 < consumeCoin) {
            builder.append("&consume_coin=").append("" + consumeCoin);
        }
        return builder.toString();
    }

    private class PurchaseDialogWebViewClient extends PopupDialogWebViewClient {

        public PurchaseDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The purchase link is checked before the history link, and only URLs that neither
            // method claims reach the base client. Returning true keeps the web view from loading
            // the URL itself.
            boolean processed = handlePurchaseRequest(url);
            if (!processed) {
                processed = handleHistoryLaunch(url);
            }

            if (!processed) {
                processed = super.shouldOverrideUrlLoading(view, url);
            }

            return processed;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        protected void onDialogClose(String currentUrl) {
        }

        // Checks the user status and then purchases productId, asking for
        // parental consent when required
        private class UserStatusListener implements UserStatus.UserStatusListener{

            @Override
            public void onSuccess(UserStatus result) {
                // A status that arrives after the dialog has closed is ignored.
                if(!isShowing()){
                    return;
                }
                UserStatus status = result;
                if(null == status){
                    return;
                }
                int userStatus = 0;
                // If getUserStatus throws NumberFormatException, the result is dropped after
                // logging.
                try{
                    userStatus = status.getUserStatus();
                }catch(NumberFormatException e){
                    GLog.printStackTrace(TAG, e);
                    return;
                }
                // For a negative status the alert shows the message alone when there is no title,
                // otherwise the title, a newline and the message; OK releases the lock.
                if(userStatus < 0){
                    String message = "";
                    if(TextUtils.isEmpty(status.getTitle())){
                        message = status.getMessage();
                    }else{
                        message = status.getTitle()+"\n"+status.getMessage();
                    }

                    mActivity.showAlertDialog( android.R.drawable.ic_dialog_alert,
                            RR.string("gree_alert_error_title"),
                            message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {
                                    unlock();
                                }
                            });
                }else if(userStatus == 1){
                    // Status 1 requires parental consent. The dialog cannot be cancelled, so the
                    // user must choose yes, which purchases, or no, which releases the lock.
                    new AlertDialog.Builder(mActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(mActivity.getString(RR.string("gree_confirm_parental_consent_title")))
                            .setMessage(mActivity.getString(RR.string("gree_confirm_parental_consent_message")))
                            .setPositiveButton(mActivity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    requestPurchase(productId);
                                }
                            })
                            .setNegativeButton(mActivity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    unlock();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }else{
                    // Any other status, such as 0 or 2, purchases without asking.
                    requestPurchase(productId);
                }
            }

            @Override
            public void onFailure(final int responseCode, final HeaderIterator headers, final String response) {
                if(!isShowing()){
                    return;
                }
                // Every failure shows the same connection error, and OK releases the lock.
                mActivity.showAlertDialog( android.R.drawable.ic_dialog_alert,
                        RR.string("gree_alert_error_title"),
                        RR.string("gree_alert_connection_error_message"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                unlock();
                            }
                        });
            }

            private void unlock(){
                // The progress dialog is hidden whether or not the lock deletion succeeds.
                new TransactionLock().delete(new OnResponseCallback<String>() {

                    @Override
                    public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                        mActivity.dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(int responseCode, HeaderIterator headers, String response) {
                        mActivity.dismissProgressDialog();
                    }
                });
            }

            private void requestPurchase(String productId){
                mActivity.purchase(productId, CallerInfo.getDeveloperPayload());
            }

            /**
             * Set by handlePurchaseRequest before the status request is sent; both purchase paths
             * read it.
             */
            private String productId;
        }

        private boolean handlePurchaseRequest(String url) {
            boolean processed = false;
            // Matches any URL that starts with the app scheme followed by "://purchase"; for
            // example, "...://purchase?product_id=p1" yields the product id "p1".
            String scheme = Scheme.getAppScheme() + "://purchase";
            if (url.startsWith(scheme)) {
                // Such URLs count as handled even without product_id, so the web view never loads
                // them.
                processed = true;
                Uri uri = Uri.parse(url);
                String productId = uri.getQueryParameter("product_id");
                if (productId != null) {
                    // Without a valid user id no status request is made, and OK on the alert
                    // starts login again.
                    if (CallerInfo.isValidUserId()) {
                        UserStatusListener userStatusListener = new UserStatusListener() ;
                        userStatusListener.productId = productId;
                        mActivity.showProgressDialog("gree_billing_progress_message");
                        UserStatus.requestUserStatus(productId, userStatusListener);
                    } else {
                        // Show dialog to guide user to see login screen
                        // again
                        mActivity.showAlertDialog(
                                android.R.drawable.ic_dialog_alert,
                                RR.string("gree_alert_error_title"),
                                RR.string("gree_check_user_id_failed_message"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        BillingSetupActivity
                                                .relogin(mActivity);
                                    }
                                });
                    }
                }
            }
            return processed;
        }

        private boolean handleHistoryLaunch(String url) {
            boolean processed = false;
            String scheme = Scheme.getAppScheme();
            String host = Scheme.getWalletDepositHistoryHost();
            // Only the start of the URL (the app scheme) and its end (the history host string) are
            // checked, not what lies between.
            if (url.startsWith(scheme) && url.endsWith(host)) {
                processed = true;
                // The dialog is closed before the history screen is started.
                PurchaseDialog.this.dismiss();
                PurchaseHistoryActivity.launch(mActivity);

            }
            return processed;
        }

    }

}
