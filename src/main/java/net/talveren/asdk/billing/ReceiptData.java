/*
 * Holds one order's id, receipt JSON text and signature as given, and serializes the three into a
 * JSON object keyed orderId, json and signature.
 */
package net.talveren.asdk.billing;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptData {
    private static final String TAG = "ReceiptData";
    private final String mOrderId;
    private final String mJson;
    private final String mSignature;

    public ReceiptData(String orderId, String json, String signature) {
        super();
        this.mOrderId = orderId;
        this.mJson = json;
        this.mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getJson() {
        return mJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("orderId", mOrderId);
            // The receipt JSON is stored as a string value, so it appears quoted in the output
            // rather than nested as an object.
            jsonObject.put("json", mJson);
            jsonObject.put("signature", mSignature);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            // Returns null rather than a partly filled object when any put fails.
            return null;
        }
        return jsonObject.toString();
    }
}
