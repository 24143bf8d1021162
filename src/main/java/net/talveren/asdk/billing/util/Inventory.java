package net.talveren.asdk.billing.util;

import java.util.List;

/** The purchases the billing service reports as owned. */
public class Inventory {
	public List<Purchase> getAllPurchases() {
		throw new UnsupportedOperationException("issue 9");
	}
}
