/*
 * Commits a store purchase to the server by posting its original JSON and signature, then reads
 * the numeric status from the reply. Unless that status is STATUS_FAILURE, the purchase is
 * consumed through IabHelper, and only a successful consume is reported as onSuccess. Every other
 * outcome goes to onFailure with the HTTP code, headers and body. The local PurchaseDatabase
 * record is written twice: once on a background thread from the parsed status, and once with a
 * completion text after the consume. Both writes go through one lock on PurchaseDatabase.class.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.IabResult;
import net.talveren.asdk.billing.util.Purchase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to commit purchase.
 */
public class Commit {

    /**
     * success status value
     */
    public static final int STATUS_SUCCESS = 0;
    /**
     * duplicate error status value
     */
    public static final int STATUS_DUPLICATE_ERROR = -1;
    /**
     * JSON parse error status value
     */
    public static final int STATUS_JSON_ERROR = -2;
    /**
     * failed status value
     */
    public static final int STATUS_FAILURE = -3;

    /**
     * Listener Interface for commit request. 
     */
    public interface CommitListener {
        /**
         * Callback method when commit request finished successfully.
         * 
         * @param status status value of commit
         * @param results result of products.
         */
        public void onSuccess(int status, String results);

        /**
         * Callback method when commit request failed.
         * 
         * @param resultCode HTTP status code
         * @param headers headers of response
         * @param response body of response
         */
        public void onFailure(int resultCode, HeaderIterator headers, String response);
    }
    
    private static final String TAG = Commit.class.getSimpleName();

    private Context mContext;

    /**
     * Constructor
     * 
     * @param context Context object
     */
    public Commit(Context context) {
        mContext = context;
    }
    
    /**
     * commit request. 
     * <p>When commit is successful, the purchase is consumed
     * and the purchase state in the local database is updated.
     * The update of local database is performed in parallel.
     * 
     * @param info Purchase object
     * @param helper IabHelper object
     * @param listener callback listener 
     * @return true when the request is sent, false when info or helper is null.
     */
    public boolean request(final Purchase info, final IabHelper helper, final CommitListener listener) {
        // Becomes false only when info or helper is null; true means the request was sent, not
        // that the commit succeeded.
        boolean isRequested = true;
        
        if (info != null && helper != null) {
            GLog.d(TAG, "info: " + info.toString());

            // A TreeMap keeps the keys sorted, so "json" comes before "signature" in the posted
            // body.
            TreeMap<String, Object> params = new TreeMap<String, Object>();
            params.put("json", info.getOriginalJson());
            params.put("signature", info.getSignature());
            JsonClient client = new JsonClient();
            final String url = BillingUrl.getCommitUrl();
            // POST
            final int method = 1;
            boolean isApiSign = false;
            client.http(url, method, BaseClient.toEntityJson(params), isApiSign, new OnResponseCallback<String>() {

                @Override
                public void onSuccess(int httpStatusCode, HeaderIterator headerIterator, String response) {
                    GLog.d(TAG, response);
                    // This flag means the reply was parsed and carried a status. It does not mean
                    // the server accepted the purchase; that is decided later from commitStatus.
                    boolean isCommitSuccess = false;
                    int commitStatus = STATUS_FAILURE;
                    String resultText = null;

                    try {
                        if (!TextUtils.isEmpty(response)) {
                            JSONObject json = new JSONObject(response);
                            if (json != null && json.has("status")) {
                                // Results are kept only when they are a JSONArray; any other type
                                // leaves resultText null, and onSuccess then receives null.
                                Object results = json.opt("results");
                                if (results instanceof JSONArray) {
                                    resultText = results.toString();
                                }
                                String status = json.getString("status");
                                // getString turns a numeric status such as 0 into "0". A
                                // non-numeric status throws NumberFormatException, which is caught
                                // and routed to onFailure.
                                commitStatus = Integer.parseInt(status);
                                // Runs for every parsed status, STATUS_FAILURE included, before
                                // the listener is told anything.
                                updatePurchaseState(info, commitStatus);
                                // コミットに成功
                                isCommitSuccess = true;
                            }
                        }
                    }
                    catch (NumberFormatException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                    catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                    finally {
                        // The finally block also runs after a caught parse exception; in that case
                        // isCommitSuccess is still false and the failure path is taken.
                        if (!isCommitSuccess) {
                            // コミットに失敗
                            GLog.w(TAG, "commit failed.");
                            if (listener != null) {
                                listener.onFailure(httpStatusCode, headerIterator, response);
                            }
                        }
                        else if (commitStatus == STATUS_FAILURE) {
                            // status が STATUS_FAILURE のときはコンシュームは実行しない。
                            GLog.w(TAG, "commit status is failed.");
                            // With a server status of -3, consumeAsync is never called, so the
                            // purchase stays unconsumed.
                            if (listener != null) {
                                listener.onFailure(httpStatusCode, headerIterator, response);
                            }
                        }
                        else {
                            // コンシューム(アイテムの破棄)を実行する
                            final int status = commitStatus;
                            // These values are copied into finals so the consume callback can read
                            // them.
                            final String resultsText = resultText;

                            // Any status other than -3 reaches here, including -2 and unknown
                            // values such as 5. For 5, the background write logs an illegal status
                            // and skips the database, but the purchase is still consumed.
                            helper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {

                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    // A consume failure reports the original HTTP code and body,
                                    // so the listener sees the same arguments as for a failed
                                    // commit.
                                    if (result.isFailure()) {
                                        if (listener != null) {
                                            listener.onFailure(httpStatusCode, headerIterator, response);
                                        }
                                    }
                                    else {
                                        String stateText = 
                                                mContext.getString(RR.string("gree_order_state_complete"));
                                        if (status == STATUS_DUPLICATE_ERROR) {
                                            // For a duplicate, the order id is appended in
                                            // parentheses after the completion text.
                                            stateText += "(" + info.getOrderId() + ")";
                                        }
                                        // Nothing orders this write against the background write
                                        // started after parsing. The lock keeps them from
                                        // overlapping, and whichever runs last leaves its text.
                                        updatePurchaseState(info.getOrderId(), stateText);
                                        if (listener != null) {
                                            listener.onSuccess(status, resultsText);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
        
                // Transport or HTTP failures skip both the database update and the consume, and
                // are forwarded unchanged.
                @Override
                public void onFailure(int httpStatusCode, HeaderIterator headerIterator, String response) {
                    GLog.d(TAG, "ResponseCode:" + httpStatusCode + " Response:" + response);

                    if (listener != null) {
                        listener.onFailure(httpStatusCode, headerIterator, response);
                    }
                }
            });
        }
        else {
            isRequested = false;
        }

        return isRequested;
    } 

    /**
     * Picks a state text from the purchase state and commit status, then writes it on a new thread
     * so the response callback is not blocked.
     */
    private void updatePurchaseState(final Purchase info, final int commitStatus) {
        new Thread(new Runnable() {
            public void run() {
                PurchaseState state = PurchaseState.valueOf(info.getPurchaseState());
                String stateText;
                // Only a PURCHASED purchase uses the commit status; any other purchase state is
                // recorded as cancelled whatever the server said.
                if (state == PurchaseState.PURCHASED) {
                    switch (commitStatus) {
                    case STATUS_SUCCESS:
                        stateText = mContext.getString(RR.string("gree_order_state_complete_sync"));
                        break;
                    case STATUS_DUPLICATE_ERROR:
                        // 重複エラーの場合は注文 ID を付ける
                        stateText = mContext.getString(RR.string("gree_order_state_complete_sync"));
                        stateText += "(" + info.getOrderId() + ")";
                        break;
                    // A server status of -2 is recorded as cancelled here, even though request
                    // still consumes the purchase for that status.
                    case STATUS_JSON_ERROR:
                        // キャンセル扱いにする
                        stateText = mContext.getString(RR.string("gree_order_state_cancelled"));
                        break;
                    case STATUS_FAILURE:
                        // API が出す異常系
                        stateText = mContext.getString(RR.string("gree_order_state_connection_error"));
                        break;
                    // An unrecognized status logs a warning and returns without touching the
                    // database.
                    default:
                        GLog.w(TAG, "illegal commit status: " + commitStatus);
                        return;
                    }
                }
                else {
                    // PURCHASED 以外はキャンセル扱い
                    stateText = mContext.getString(RR.string("gree_order_state_cancelled"));
                }
                updatePurchaseState(info.getOrderId(), stateText);
            }
        }).start();
    }
    
    private void updatePurchaseState(String orderId, String stateText) {
        // Locking the class object serializes the writes made by this class, and each write opens
        // and closes its own PurchaseDatabase instance.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase d = new PurchaseDatabase(mContext);
            d.updatePurchaseState(orderId, stateText);
            d.close();
        }
    }
}
