package net.talveren.asdk.billing.util;

/** One in-app purchase as reported by the billing service. */
public class Purchase {
	public String getOrderId() {
		throw new UnsupportedOperationException("issue 9");
	}

	public String getSku() {
		throw new UnsupportedOperationException("issue 9");
	}

	public long getPurchaseTime() {
		throw new UnsupportedOperationException("issue 9");
	}

	public int getPurchaseState() {
		throw new UnsupportedOperationException("issue 9");
	}

	public String getOriginalJson() {
		throw new UnsupportedOperationException("issue 9");
	}

	public String getSignature() {
		throw new UnsupportedOperationException("issue 9");
	}
}
