/*
 * Turns signed market purchase data into a commit request to the billing server, then records a
 * per-order status text in the purchase database once the server answers. request checks and
 * decodes the data and sends the original strings. CommitOnResponseCallback reads the server's
 * "status" field, starts updatePurchaseState with it, and then reports to the V1CommitListener.
 * The database writes run on a new thread, order by order, under a lock on PurchaseDatabase.class.
 */
package net.talveren.asdk.billing.v1;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import net.talveren.asdk.billing.BillingUrl;
import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send commit request to the server.
 * 
 */
public class V1Commit {

    private static final String TAG = V1Commit.class.getSimpleName();

    /**
     * onSuccess is called only when the response carries a "status" that parses as an integer.
     * Every other server reply, and every transport failure, ends in onFailure with the HTTP
     * status code.
     */
    public static interface V1CommitListener {
        /**
         * Call this method if the request was sent to server successfully.
         * 
         * @param purchaseState
         * purchase state received from market.
         * @param status
         * commit status returned from server.
         * @param resultsString
         * "results" array of the server response as a string, or null.
         */
        public void onSuccess(V1BillingService.PurchaseStateChanged purchaseState, int status, String resultsString);

        /**
         * Call this method if the request failed.
         * 
         * @param statusCode
         * HTTP status code
         * @param headerIterator
         * header iterator.
         * @param response
         * server response.
         */
        public void onFailure(int statusCode, HeaderIterator headerIterator, String response);
    }

    /**
     * These are the status values the server may return. For a purchased order, any other value
     * stops the database update task.
     */
    public static final int STATUS_DUPLICATE_ERROR = -1;
    public static final int STATUS_JSON_ERROR = -2;
    public static final int STATUS_FAILURE = -3;

    public static final int STATUS_SUCCESS = 0;
    /**
     * Kept for the database-update thread, which uses it to load string resources and to open the
     * database.
     */
    private Context mContext = null;

    /**
     * Constructor
     * 
     * @param context
     * A valid context.
     */
    public V1Commit(Context context) {
        mContext = context;
    }

    /**
     * Send commit request to the server.
     * 
     * @param signedData
     * signed data received from market.
     * @param signature
     * signature received from market.
     * @param listener
     * the listener where you want to receive callback.
     * @return
     * true if the request was sent, false otherwise.
     */
    public boolean request(String signedData, String signature, V1CommitListener listener) {
        boolean successful = false;

        // The do/while(false) block lets each check break straight to the return with false. When
        // it does, the listener is never called.
        do {
            // A missing data string or signature sends nothing.
            if (signedData == null || signature == null) {
                break;
            }

            Gson gson = Injector.getInstance(Gson.class);

            V1BillingService.PurchaseStateChanged purchaseState = null;
            try {
                // A null result or an empty orders array means there is nothing to commit, and
                // malformed JSON is only logged. In all three cases nothing is sent.
                purchaseState = gson.fromJson(signedData, V1BillingService.PurchaseStateChanged.class);
                if (purchaseState == null || purchaseState.orders.length == 0) {
                    GLog.d(TAG, "signed data is empty.");
                    break;
                }
            } catch (JsonSyntaxException e) {
                GLog.printStackTrace(TAG, e);
                break;
            }

            // The body carries the market's strings unchanged. The parsed object is not sent; it
            // is kept only for the response callback.
            TreeMap<String, Object> parameters = new TreeMap<String, Object>();
            parameters.put("json", signedData);
            parameters.put("signature", signature);

            JsonClient client = new JsonClient();
            client.http(BillingUrl.getCommitUrl(), 1,
                    BaseClient.toEntityJson(parameters), false,
                    new CommitOnResponseCallback(purchaseState, listener));

            // true only means the request was handed to the client. The outcome arrives later
            // through the listener.
            successful = true;
        } while (false);

        return successful;
    }

    /**
     * Each request gets its own callback, which binds the parsed purchase state and the listener
     * for that request.
     */
    private class CommitOnResponseCallback implements OnResponseCallback<String> {
        private V1CommitListener mListener = null;
        /**
         * Set only after the status is parsed. The finally block checks it, so an empty body, a
         * missing "status", bad JSON or a non-numeric status each report onFailure once.
         */
        private boolean mSuccess = false;
        private V1BillingService.PurchaseStateChanged mPurchaseState = null;

        public CommitOnResponseCallback(V1BillingService.PurchaseStateChanged purchaseState, V1CommitListener listener) {
            mPurchaseState = purchaseState;
            mListener = listener;
        }

        @Override
        public void onSuccess(int statusCode, HeaderIterator headerIterator, String response) {
            GLog.d(TAG, response);

            String formattedResults = null;
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject != null && jsonObject.has("status")) {
                        // "results" is optional. formattedResults stays null when it is absent or
                        // is not an array.
                        JSONArray results = jsonObject.optJSONArray("results");
                        if (results instanceof JSONArray) {
                            formattedResults = results.toString();
                        }

                        String statusText = jsonObject.getString("status");
                        // For example, a status of -1 maps to STATUS_DUPLICATE_ERROR, and each
                        // purchased order is then marked complete with its order id added.
                        int status = Integer.parseInt(statusText);
                        // The update runs on its own thread, so the database may not be written
                        // yet when the listener's onSuccess runs.
                        updatePurchaseState(mPurchaseState, status);
                        mSuccess = true;

                        if (mListener != null) {
                            mListener.onSuccess(mPurchaseState, status, formattedResults);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                GLog.printStackTrace(TAG, e);
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            } finally {
                if (!mSuccess) {
                    GLog.w(TAG, "commit failed.");
                    if (mListener != null) {
                        mListener.onFailure(statusCode, headerIterator, response);
                    }
                }
            }
        }

        @Override
        public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
            // A transport-level failure is passed on unchanged, and no database row is touched.
            GLog.d(TAG, "ResponseCode:" + statusCode + " Response:" + response);
            if (mListener != null) {
                mListener.onFailure(statusCode, headerIterator, response);
            }
        }
    }

    /**
     * Update purchase state in purchase database.
     * 
     * @param purchaseState
     * purchase state received from market.
     * @param commitStatus
     * commit status returned from server.
     */
    private void updatePurchaseState(final V1BillingService.PurchaseStateChanged purchaseState, final int commitStatus) {
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                // A PURCHASED order gets a text chosen by the commit status. An order in any other
                // state gets the cancelled text, whatever the status.
                for (V1BillingService.Order order : purchaseState.orders) {
                    V1BillingService.PurchaseState state = V1BillingService.PurchaseState.valueOf(order.purchaseState);
                    String statusText = "";
                    if (state == V1BillingService.PurchaseState.PURCHASED) {
                        switch (commitStatus) {
                            case STATUS_FAILURE:
                                statusText = mContext.getString(RR.string("gree_order_state_connection_error"));
                                break;
                            case STATUS_JSON_ERROR:
                                statusText = mContext.getString(RR.string("gree_order_state_cancelled"));
                                break;
                            case STATUS_DUPLICATE_ERROR:
                                // The order id is appended in parentheses to the complete text.
                                // This marks it as a duplicate commit.
                                statusText = mContext.getString(RR.string("gree_order_state_complete"))
                                        + "(" + order.orderId + ")";
                                break;
                            case STATUS_SUCCESS:
                                statusText = mContext.getString(RR.string("gree_order_state_complete"));
                                break;
                            default:
                                GLog.w(TAG, "illegal commit status: " + commitStatus);
                                // This return ends run() itself, so this order and every later
                                // order in the list are left unwritten.
                                return;
                        }
                    } else {
                        statusText = mContext.getString(RR.string("gree_order_state_cancelled"));
                    }

                    updatePurchaseState(order.orderId, statusText);
                }
            }
        };

        // The caller does not wait for this thread, and nothing reports when it finishes.
        new Thread(updateTask).start();
    }

    private void updatePurchaseState(String orderId, String stateText) {
        // The class-level lock serialises writes from concurrent update threads. Each call opens
        // and closes its own database instance.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase purchaseDatabase = new PurchaseDatabase(mContext);
            purchaseDatabase.updatePurchaseState(orderId, stateText);
            purchaseDatabase.close();
        }
    }
}
