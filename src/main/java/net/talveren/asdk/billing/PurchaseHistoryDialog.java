/*
 * Shows a popup web view in one of two modes, chosen by whether an order id is given. With no
 * order id, it loads an HTML history page taken from BillingResource. When that page finishes
 * loading, the dialog localizes it and fills it through javascript: URLs with the user's orders
 * from PurchaseDatabase, adding more when the page sends see-more commands. With an order id, it
 * posts that order's stored receipt to the help URL instead, and the page can trigger the same
 * post for a listed item. The web view stays hidden until a page finishes, and back presses walk
 * web history before returning to the history page or dismissing.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryDialog extends WebViewPopupDialog {
    private static final String TAG = PurchaseHistoryDialog.class.getSimpleName();

    public static final int OPENED = 0;
    public static final int CLOSED = 1;

    /**
     * Sent as the rnt_type value in every receipt post built by getPostData.
     */
    private static final String GREE_IAP_RNT_TYPE = "6,69";

    private PurchaseHistoryDialogWebViewClient mWebViewClient;
    /**
     * Set only after the base constructor has run, since field initializers run after super(); the
     * constructor below relies on it being set.
     */
    private GreeWebView mWebView = getWebView();
    private final String mCacheDir;
    /**
     * Non-null only in contact mode, where it selects the help URL as endpoint and stops show from
     * loading the history page.
     */
    private String mOrderId;

    private static final String CONTACT_FOR_DEPOSIT_KEY_ID = "id";

    public PurchaseHistoryDialog(Context context, String orderId) {
        super(context);

        mWebView.addNewListener(new OnPurchaseHistoryDialogCommandListener());
        // Base URL for the history page, so relative links in its HTML resolve inside the app
        // cache directory; onPageFinished matches on this prefix.
        mCacheDir = "file://" + context.getCacheDir().getAbsolutePath() + "/";

        mWebView.setVisibility(View.INVISIBLE);
        setTitleType(2);
        if (orderId != null) {
            setTitle(context.getString(RR.string("gree_billing_contact_title")));
            setRequestType(REQUEST_TYPE_POST);
            mOrderId = orderId;
            // The receipt is read from the database here, at construction; with no stored receipt
            // row the post body is empty.
            setPostData(getPostData(orderId));
        } else {
            setTitle(context.getString(RR.string("gree_billing_history_title")));
        }
    }

    protected void createWebViewClient() {
        mWebViewClient = new PurchaseHistoryDialogWebViewClient(getContext());
    }

    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    protected int getOpenedEvent() {
        return OPENED;
    }

    protected int getClosedEvent() {
        return CLOSED;
    }

    protected String getEndPoint() {
        return mOrderId == null ? null : BillingUrl.getHelpUrl();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Walks back only through pages reached from the history page; on the history page
            // itself, or with nothing to go back to, the dialog closes.
            if (mWebView.canGoBack() && !isDisplayingHistoryPage()) {
                // Steps back only when the current entry is past index 1, e.g. from index 3 to 2;
                // at index 0 or 1 the history page is reloaded instead.
                if (1 < mWebView.copyBackForwardList().getCurrentIndex()) {
                    mWebView.goBack();
                    if (!isDisplayingHistoryPage()) {
                        return ret;
                    }
                }
                loadHistoryPage();
                // Clearing the back list after the reload keeps later back presses from reaching
                // the pages left behind.
                mWebView.clearHistory();
            } else {
                dismiss();
            }
        } else {
            // Any other key goes to the base dialog's onKeyDown and its result is returned.
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    private boolean isDisplayingHistoryPage() {
        return mWebView.getUrl().equals("about:blank");
    }

    @Override
    public void show() {
        super.show();

        if (mOrderId == null) {
            loadHistoryPage();
        }
    }

    /**
     * Load the purchase history HTML page.
     */
    private void loadHistoryPage() {
        mWebView.loadDataWithBaseURL(mCacheDir, BillingResource.getInstance().getHistoryData(),
            "text/html", "utf-8", null);
    }

    private void setupHistoryPage() {
        // Passes the translated texts to the page's localize() and sets both collation texts to
        // empty, then hides that section.
        String url =
            "javascript:localize(" + "{'collation-message':'','collation-button':'',"
                + "'sub-title':'"
                + getContext().getString(RR.string("gree_billing_history_subtitle")) + "',"
                + "'sub-message':'"
                + getContext().getString(RR.string("gree_billing_history_description")) + "',"
                + "'see-more-message':'"
                + getContext().getString(RR.string("gree_billing_history_see_more")) + "',"
                + "'see-more-loading-message':'"
                + getContext()
                    .getString(RR.string("gree_billing_history_see_more_loading_message")) + "',"
                + "})";
        mWebView.loadUrl(url);
        mWebView.loadUrl("javascript:hideCollation()");
    }

    /*
     * Append up to maxFetchCount of the user's order history items, starting
     * after the first "from" items, and update the "see more" state.
     */
    private void updateList(int from, int maxFetchCount) {
        // newFrom counts items already shown plus those appended now; validCount counts own orders
        // seen in this scan, skipped ones included.
        int newFrom = from;
        int validCount = 0;
        PurchaseDatabase db = new PurchaseDatabase(getContext());

        Cursor globalRowCursor = db.queryAllOrderHistoryItemOrderByTimeStamp();
        if (globalRowCursor != null) {
            // Example: from 10 and maxFetchCount 10 give to 20; the first 10 own orders only raise
            // validCount, then the next 10 are appended until newFrom reaches 20.
            int to = from + maxFetchCount;

            while (newFrom < to && globalRowCursor.moveToNext()) {
                String orderId = globalRowCursor.getString(0);
                Cursor orderHistoryItem = db.queryJSONRow(orderId);

                if (orderHistoryItem != null) {
                    // isMyOrder compares the history order id with column 1 of its receipt row, or
                    // null when there is no row; rejected rows are neither counted nor shown.
                    String orderIdForPurchasedItem = orderHistoryItem.moveToFirst() ? orderHistoryItem.getString(1) : null;

                    if (PurchaseDatabase.isMyOrder(orderId, orderIdForPurchasedItem)) {
                        validCount++;
                        // skip already displayed items.
                        if (newFrom < validCount) {
                            newFrom++;

                            appendItem(globalRowCursor.getString(0), globalRowCursor.getString(1),
                                globalRowCursor.getString(2), globalRowCursor.getString(3),
                                globalRowCursor.getLong(4));
                        }
                    }
                    orderHistoryItem.close();
                }
            }
            // True when at least one more history row follows; that row has not been checked with
            // isMyOrder.
            boolean hasMore = globalRowCursor.moveToNext();
            globalRowCursor.close();

            String url =
                String.format(Locale.US, "javascript:updateSeeMore(%d, %d, %s)", newFrom,
                    maxFetchCount, hasMore);
            mWebView.loadUrl(url);
        }

        db.close();

        // Also reached when the query returned no cursor; the page's container content is then
        // replaced by the no-history message.
        if (validCount == 0) {
            addNoHistoryDescription();
        }
    }

    private void addNoHistoryDescription() {
        String url =
            "javascript:document.getElementById(\"container\").innerHTML=\"<div class='list-item more center'>"
                + getContext().getString(RR.string("gree_billing_history_no_history"))
                + "</div>\";";
        mWebView.loadUrl(url);
    }

    private void appendItem(String orderId, String itemGroupId, String itemGroupName, String status,
            long timestamp) {
        // Formats in the device's default locale and time zone; the timestamp is milliseconds
        // since the epoch, as Date expects.
        DateFormat df = DateFormat.getDateTimeInstance();
        Date date = new Date(timestamp);
        String dateText = df.format(date);

        // With no group name, the group id is shown instead and ProductList.requestUntilSuccess is
        // called for that id.
        if (TextUtils.isEmpty(itemGroupName)) {
            itemGroupName = itemGroupId;
            ProductList.requestUntilSuccess(itemGroupId);
        }

        String url =
            "javascript:appendItem({'id':" + toJsString(orderId) + ",'title':"
                + toJsString(itemGroupName) + ",'status':" + toJsString(status) + ",'date':"
                + toJsString(dateText) + ",'button-title':"
                + toJsString(getContext().getString(RR.string("gree_billing_history_button_title")))
                + "})";

        mWebView.loadUrl(url);
    }

    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    public void reloadHistoryPage() {
        // only reload while the local history page is shown. Its URL is "about:blank", not the
        // base URL it was loaded with, so the check is the one back navigation uses.
        if (isDisplayingHistoryPage()) {
            loadHistoryPage();
        }
    }

    private void inquiry(String orderId) {
        mWebView.postUrl(BillingUrl.getHelpUrl(), getPostData(orderId).getBytes());
    }

    private String getPostData(String orderId) {
        PurchaseDatabase db = new PurchaseDatabase(getContext());
        Cursor transactionCursor = db.queryJSONRow(orderId);

        String queryString = "";

        if (transactionCursor != null && transactionCursor.moveToFirst()) {
            String json = transactionCursor.getString(PurchaseDatabase.JSON_INDEX);
            String sig = transactionCursor.getString(PurchaseDatabase.SIGNATURE_INDEX);
            transactionCursor.close();

            // The body is rnt_type= and the constant, then &payment_receiptdata= and the
            // URL-encoded JSON holding orderId, json and signature.
            String receiptData = new ReceiptData(orderId, json, sig).toJson();
            db.close();
            queryString =
                "rnt_type=" + GREE_IAP_RNT_TYPE + "&payment_receiptdata="
                    + URLEncoder.encode(receiptData);
        } else {
            if (transactionCursor != null) {
                transactionCursor.close(); // no receipt row
            }
            db.close();
        }

        return queryString;
    }

    protected class OnPurchaseHistoryDialogCommandListener
            extends
                WebViewPopupDialog.OnPopupCommandListener {

        protected OnPurchaseHistoryDialogCommandListener() {
            super();
        }

        @Override
        public void onContactForDeposit(CommandInterface sender, JSONObject params) {

            // A command without an id is ignored; an id that cannot be read as a string is only
            // logged.
            if (params.has(CONTACT_FOR_DEPOSIT_KEY_ID)) {

                try {
                    inquiry(params.getString(CONTACT_FOR_DEPOSIT_KEY_ID));
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
        }

        @Override
        public void onSeeMore(CommandInterface sender, JSONObject params) {
            try {
                // Both offset and limit must be present; otherwise the error is logged and nothing
                // is loaded.
                int offset = params.getInt("offset");
                int maxcount = params.getInt("limit");
                updateList(offset, maxcount);
            } catch (JSONException e) {
                GLog.e(TAG, e.getMessage());
            }
        }
    }

    private class PurchaseHistoryDialogWebViewClient extends PopupDialogWebViewClient {
        /**
         * Kept only when a resubmission prompt arrived without a resend message; it is sent when
         * the next prompt arrives.
         */
        private Message mDontResend;

        public PurchaseHistoryDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Only the local history page is set up and filled with the first 10 items; the view
            // stays invisible until then. A help page opened straight with an order id is shown
            // once it has loaded.
            if (url.startsWith(mCacheDir)) {
                setupHistoryPage();
                updateList(0, 10);
            }
            // Made visible after every finished load, including help pages.
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onDialogClose(String url) {
            // ignored.
        }

        /*
         * To avoid duplicate post in back history.
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {

            if (mDontResend != null) {
                // Resend only once.
                mDontResend.sendToTarget();
            } else {
                mDontResend = dontResend;
                if (resend != null) {
                    // At first call, send the post data.
                    resend.sendToTarget();
                    mDontResend = null;
                }
            }
        }
    }
}
