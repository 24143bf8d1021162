package net.talveren.asdk.billing.v1;

import net.talveren.asdk.billing.ReceiptData;

/** Resends version 1 orders that were not committed to the server. */
public class UncommittedV1OrderResender {
	public interface V1ResendListener {
		void onNotFound();

		void onCompleted();

		void onFailed(ReceiptData info);
	}

	public UncommittedV1OrderResender() {
	}

	public void execute(V1BillingService service, V1ResendListener listener) {
		throw new UnsupportedOperationException("issue 10");
	}
}
