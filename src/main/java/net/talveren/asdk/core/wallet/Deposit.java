package net.talveren.asdk.core.wallet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.billing.PurchaseActivity;

/** Entry points of the coin deposit screens. */
public class Deposit {
	private static final String CHECK_UNCOMMITTED_ORDER_TYPE = "GREEApp/CheckUncommittedOrder";

	public interface ResendingOrderListener {
		void onNotFound();

		void onCompleted();

		void onCancelled();

		void onFailed();
	}

	/** Opens the purchase screen (the coin shop) for the signed-in user and the given application. */
	public static void launchDepositPopup(Context context, String applicationId) {
		context.startActivity(purchaseIntent(context, applicationId));
	}

	/**
	 * Runs the purchase screen only to send the orders left uncommitted; the listener hears once
	 * how that ended, from the screen's broadcast state (0 none found, 1 sent, 2 cancelled, 3 error).
	 */
	public static void showResendingOrderDialog(Context context, String applicationId,
			final ResendingOrderListener listener) {
		// The application context outlives the calling activity, so the receiver stays registered
		// even if that activity finishes first.
		final Context app = context.getApplicationContext();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		try {
			filter.addDataType(CHECK_UNCOMMITTED_ORDER_TYPE);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering on the first broadcast means the listener hears at most one
				// result, and later broadcasts are not received.
				app.unregisterReceiver(this);
				// A missing state extra defaults to 3, which reaches onFailed, as does any other
				// unknown value.
				switch (intent.getIntExtra("uncommitted_order_state", 3)) {
				case 0:
					listener.onNotFound();
					break;
				case 1:
					listener.onCompleted();
					break;
				case 2:
					listener.onCancelled();
					break;
				default:
					listener.onFailed();
					break;
				}
			}
		}, filter);
		Intent intent = purchaseIntent(context, applicationId);
		intent.putExtra("check_uncommitted_order_only", true);
		// A purchase screen already on top takes the request through onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	private static Intent purchaseIntent(Context context, String applicationId) {
		Intent intent = new Intent(context, PurchaseActivity.class);
		intent.putExtra("user_id", GreePlatform.getLocalUserId());
		intent.putExtra("app_id", applicationId);
		// Starting an activity from a context that is not an Activity needs NEW_TASK. An Activity
		// keeps the screen in its own task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
