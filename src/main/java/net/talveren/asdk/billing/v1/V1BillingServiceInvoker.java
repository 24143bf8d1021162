package net.talveren.asdk.billing.v1;

/** Sends requests to the version 1 billing service. */
public class V1BillingServiceInvoker {
	public static boolean checkBillingSupported(V1BillingService service) {
		throw new UnsupportedOperationException("issue 10");
	}

	public static void restoreTransactions(V1BillingService service) {
		throw new UnsupportedOperationException("issue 10");
	}
}
