package net.talveren.asdk.billing.v1;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.LinkedList;

import net.talveren.asdk.core.GLog;

/**
 * Client of the version 1 market billing service. Requests wait until the service is bound; a
 * device without that service answers none of them, and then V1 billing counts as unsupported.
 */
public class V1BillingService extends Service implements ServiceConnection {
	private static final String TAG = "V1BillingService";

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

	private IMarketBillingService mService;
	private boolean mBound = false;
	private boolean mSupported = false;
	private final LinkedList<Bundle> mPendingRequests = new LinkedList<Bundle>();

	public V1BillingService() {
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	/**
	 * Sends the request now when bound, else after binding.
	 * @return false when the market billing service cannot be bound
	 */
	boolean sendRequest(Bundle request) {
		if (mService != null) {
			run(request);
			return true;
		}
		mPendingRequests.add(request);
		if (!mBound) {
			mBound = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND")
					.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		}
		return mBound;
	}

	private void run(Bundle request) {
		try {
			Bundle response = mService.sendBillingRequest(request);
			if ("CHECK_BILLING_SUPPORTED".equals(request.getString("BILLING_REQUEST"))) {
				mSupported = response.getInt("RESPONSE_CODE") == 0;
			}
		} catch (RemoteException e) {
			GLog.printStackTrace(TAG, e);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		mService = IMarketBillingService.Stub.asInterface(binder);
		while (!mPendingRequests.isEmpty()) {
			Bundle request = mPendingRequests.removeFirst();
			if (mService != null) {
				run(request);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void unbind() {
		if (mBound) {
			unbindService(this);
			mBound = false;
		}
		mService = null;
	}

	/** True once the market service answered the billing-supported check with success. */
	public boolean isV1BillingSupported() {
		return mSupported;
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("issue 10");
	}
}
