package net.talveren.asdk.billing.v1;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Client of the version 1 market billing service. */
public class V1BillingService extends Service {
	public static class PurchaseStateChanged {
		public Order[] orders;
	}

	public static class Order {
		public String orderId;
		public int purchaseState;
	}

	public enum PurchaseState {
		PURCHASED;

		public static PurchaseState valueOf(int index) {
			throw new UnsupportedOperationException("issue 10");
		}
	}

	public V1BillingService() {
	}

	public void setContext(Context context) {
		throw new UnsupportedOperationException("issue 10");
	}

	public void unbind() {
		throw new UnsupportedOperationException("issue 10");
	}

	public boolean isV1BillingSupported() {
		throw new UnsupportedOperationException("issue 10");
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("issue 10");
	}
}
