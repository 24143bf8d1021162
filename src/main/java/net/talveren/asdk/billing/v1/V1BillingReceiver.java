package net.talveren.asdk.billing.v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the market's billing broadcasts, with their extras, to V1BillingService: a notification
 * becomes a request for its purchase information; purchase-state changes and response codes go as
 * they are.
 */
public class V1BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (V1Controller.ACTION_IN_APP_NOTIFY.equals(action)) {
            action = V1Controller.ACTION_GET_PURCHASE_INFORMATION;
        }
        context.startService(new Intent(action, null, context, V1BillingService.class)
                .putExtras(intent));
    }
}
