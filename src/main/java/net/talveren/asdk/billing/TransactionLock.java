package net.talveren.asdk.billing;

import net.talveren.asdk.core.request.OnResponseCallback;

/** The server-side lock held while a purchase is in progress. */
public class TransactionLock {
	public TransactionLock() {
	}

	public void delete(OnResponseCallback<String> callback) {
		throw new UnsupportedOperationException("issue 9");
	}
}
