/*
 * Fetches and parses the server's status record for the current user. requestUserStatus builds a
 * query from the current time, product id, app version and fixed verify and judge types, sends it
 * as a GET through JsonClient.oauth and hands the parsed result or the failure to the listener.
 * fromJson reads an optional entry object that the accessors then read from.
 */
package net.talveren.asdk.billing;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatus {
    private static final String TAG = "UserStatus";

    /**
     * Null when the parsed response had no entry object, in which case getTitle, getMessage and
     * getCause return null.
     */
    public UserStatusEntry mEntry;

    public interface UserStatusListener {
        void onSuccess(UserStatus userstatus);

        void onFailure(int responseCode, HeaderIterator headers, String result);
    }

    public static class UserStatusEntry {
        String mUserId;
        String mUserStatus;
        String mTitle;
        String mMessage;
        String mCause;
    }

    /**
     * Parses the id text as a base-10 int; a null or non-numeric value such as "12a" throws
     * NumberFormatException.
     */
    public int getUserId() throws NumberFormatException {
        return Integer.parseInt(mEntry.mUserId);
    }

    public int getUserStatus() throws NumberFormatException {
        return Integer.parseInt(mEntry.mUserStatus);
    }

    public String getTitle() {
        return mEntry == null ? null : mEntry.mTitle;
    }

    public String getMessage() {
        return mEntry == null ? null : mEntry.mMessage;
    }

    public String getCause() {
        return mEntry == null ? null : mEntry.mCause;
    }

    public static UserStatus fromJson(String json) throws JSONException {
        UserStatus userstatus = new UserStatus();

        // A null body becomes a JSONException, so callers handle it the same way as malformed
        // JSON.
        if (json == null) {
            throw new JSONException("parameter is null");
        }

        JSONObject object = new JSONObject(json);
        JSONObject entry = object.optJSONObject("entry");

        if (entry != null) {
            userstatus.mEntry = new UserStatusEntry();
            // optString with a null fallback keeps absent keys null instead of empty; a non-string
            // value, like a numeric user_id 42, becomes its text "42".
            userstatus.mEntry.mUserId = entry.optString("user_id", null);
            userstatus.mEntry.mUserStatus = entry.optString("user_status", null);
            userstatus.mEntry.mTitle = entry.optString("title", null);
            userstatus.mEntry.mMessage = entry.optString("message", null);
            userstatus.mEntry.mCause = entry.optString("cause", null);
        }
        return userstatus;
    }

    public static void requestUserStatus(String productId, final UserStatusListener listener) {
        // A TreeMap iterates its keys in sorted order: appVersion, judgeType, productId,
        // purchaseDate, verifyType.
        TreeMap<String, Object> para = new TreeMap<String, Object>();

        // Current local time as 14 digits, year down to seconds; Locale.US keeps the digits ASCII
        // whatever the device locale.
        para.put("purchaseDate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            .format(new Date()));
        para.put("productId", productId);
        para.put("appVersion", Core.getAppVersion());
        para.put("verifyType", "P001");
        para.put("judgeType", "J001");

        String url =
            Url.getSecureApiEndpointWithAction("/userstatus/@me/@self");

        url += "/?" + BaseClient.toQueryString(para);

        new JsonClient().oauth(url, "GET", null, false,
            new OnResponseCallback<String>() {
                @Override
                public void onSuccess(int status, HeaderIterator headers, String result) {
                    UserStatus userStatus;
                    try {
                        userStatus = UserStatus.fromJson(result);
                    } catch (JSONException e) {
                        if (listener != null) {
                            listener.onFailure(status, headers, result);
                        }
                        GLog.printStackTrace(TAG, e);
                        return;
                    }
                    // A valid JSON body without an entry still counts as success, and the listener
                    // gets a UserStatus whose entry is null.
                    if (listener != null) {
                        listener.onSuccess(userStatus);
                    }
                }

                @Override
                public void onFailure(int status, HeaderIterator headers, String result) {
                    if (listener != null) {
                        listener.onFailure(status, headers, result);
                    }
                }
            });
    }

}
