/*
 * Keeps the purchase caller's user id, app id and coin amount in static fields, which initialize
 * fills from an Intent's extras and the package-level getters read back. isValidUserId checks the
 * stored user id against the platform's local user id, and getDeveloperPayload joins both ids into
 * one string. showIntentError shows an alert when the intent data is unusable. initialize must run
 * first; until then, the getters return null or 0.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

/**
 * Class that has caller information.
 * <p>This class has userId and appId and consume coin.
 * These information is necessary to purchase.
 */
public class CallerInfo {

    private static final String TAG = CallerInfo.class.getSimpleName();

    static final String KEY_USER_ID = "user_id";
    static final String KEY_APP_ID = "app_id";
    static final String KEY_CONSUME_COIN_ID = "consume_coin";

    private static String sUserId;
    private static String sAppId;
    private static long sConsumeCoin;

    /**
     * Initialization method.
     * <p>Get userId and appId from parameter object.
     * 
     * @param intent calling intent object.
     * @return true if format is valid. false if format is invalid.
     */
    public static boolean initialize(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The fields are overwritten before validation, so a call that returns false still
            // replaces any earlier values with those from this intent.
            sUserId = bundle.getString(KEY_USER_ID);
            sAppId = bundle.getString(KEY_APP_ID);
            // Bundle.getLong yields 0 when the key is absent, and the coin value is not part of
            // the validity check.
            sConsumeCoin = bundle.getLong(KEY_CONSUME_COIN_ID);
            if (sUserId != null && sAppId != null) {
                return true;
            }
        }

        // Reached both when the intent has no extras and when either id is missing.
        GLog.e(TAG, "extras has not contained userId and appId.");
        return false;
    }

    static String getUserId() {
        return sUserId;
    }
    
    static String getAppId() {
        return sAppId;
    }

    static long getConsumeCoin() {
        return sConsumeCoin;
    }

    static boolean isValidUserId() {
        String localUserId = GreePlatform.getLocalUserId();
        // Returns false when no local user is available, and also when initialize never stored a
        // user id, because equals(null) is false.
        return localUserId != null && localUserId.equals(sUserId);
    }
    
    static String getDeveloperPayload() {
        // With user id "u1" and app id "a1", this gives "user_id=u1,app_id=a1"; a missing id
        // appears as the text "null".
        return "user_id=" + sUserId + ",app_id=" + sAppId;
    }

    static void showIntentError(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(context.getString(RR.string("gree_alert_error_title")));
        builder.setMessage(context.getString(RR.string("gree_alert_system_error_message")));
        builder.setPositiveButton(context.getString(android.R.string.ok), listener);
        // The dialog cannot be dismissed with back or an outside tap, so the OK button and its
        // listener are the only way out.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
