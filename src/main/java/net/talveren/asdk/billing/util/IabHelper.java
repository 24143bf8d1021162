package net.talveren.asdk.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Talks to the in-app billing service. */
public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		throw new UnsupportedOperationException("issue 9");
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		throw new UnsupportedOperationException("issue 9");
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		throw new UnsupportedOperationException("issue 9");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		throw new UnsupportedOperationException("issue 9");
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		throw new UnsupportedOperationException("issue 9");
	}

	public void dispose() {
		throw new UnsupportedOperationException("issue 9");
	}
}
