package net.talveren.asdk.billing.util;

/** Outcome of an in-app billing operation. */
public class IabResult {
	public int getResponse() {
		throw new UnsupportedOperationException("issue 9");
	}

	public boolean isSuccess() {
		throw new UnsupportedOperationException("issue 9");
	}

	public boolean isFailure() {
		throw new UnsupportedOperationException("issue 9");
	}
}
