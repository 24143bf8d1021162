package net.talveren.asdk.billing.v1;

import android.os.Bundle;

import java.security.SecureRandom;

/** Sends requests to the version 1 billing service. */
public class V1BillingServiceInvoker {
	/** @return false when the market billing service cannot be reached */
	public static boolean checkBillingSupported(V1BillingService service) {
		return service.sendRequest(request(service, "CHECK_BILLING_SUPPORTED"));
	}

	/** Asks for the owned orders again; the market answers them by broadcast. */
	public static void restoreTransactions(V1BillingService service) {
		Bundle request = request(service, "RESTORE_TRANSACTIONS");
		request.putLong("NONCE", new SecureRandom().nextLong());
		service.sendRequest(request);
	}

	/** Asks for the orders behind a notification; the market answers them by broadcast. */
	static void getPurchaseInformation(V1BillingService service, String notifyId) {
		Bundle request = request(service, "GET_PURCHASE_INFORMATION");
		request.putLong("NONCE", new SecureRandom().nextLong());
		request.putStringArray("NOTIFY_IDS", new String[] { notifyId });
		service.sendRequest(request);
	}

	/** Tells the market that the notified orders were received. */
	static void confirmNotifications(V1BillingService service, String[] notifyIds) {
		Bundle request = request(service, "CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		service.sendRequest(request);
	}

	private static Bundle request(V1BillingService service, String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", service.getPackageName());
		return request;
	}
}
