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
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;

import net.talveren.asdk.billing.ProductList;
import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;

/**
 * Client of the version 1 market billing service. Requests wait until the service is bound; a
 * device without that service answers none of them, and then V1 billing counts as unsupported.
 * Started by V1BillingReceiver, it takes the market's broadcasts and stops once its requests are
 * sent.
 */
public class V1BillingService extends Service implements ServiceConnection {
	private static final String TAG = "V1BillingService";

	public static class PurchaseStateChanged {
		public Order[] orders;
	}

	public static class Order {
		public String notificationId;
		public String orderId;
		public String productId;
		public long purchaseTime;
		public int purchaseState;
	}

	/** The market's purchase states, in the order of their numbers. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/** Throws when no state has that number. */
		public static PurchaseState valueOf(int index) {
			return values()[index];
		}
	}

	private IMarketBillingService mService;
	private boolean mBound = false;
	private boolean mSupported = false;
	private final LinkedList<Bundle> mPendingRequests = new LinkedList<Bundle>();
	private int mStartId = 0;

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
		stopWhenSent();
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		mStartId = startId;
		String action = intent.getAction();
		if (V1Controller.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
			V1BillingServiceInvoker.getPurchaseInformation(this,
					intent.getStringExtra(V1Controller.NOTIFICATION_ID));
		} else if (V1Controller.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(V1Controller.INAPP_SIGNED_DATA),
					intent.getStringExtra(V1Controller.INAPP_SIGNATURE));
		} else if (V1Controller.ACTION_RESPONSE_CODE.equals(action)) {
			GLog.d(TAG, "request " + intent.getLongExtra(V1Controller.INAPP_REQUEST_ID, -1)
					+ ": response code " + intent.getIntExtra(V1Controller.INAPP_RESPONSE_CODE, -1));
		}
		stopWhenSent();
		return START_NOT_STICKY;
	}

	/**
	 * Stores the orders as sending (or cancelled when not purchased), commits them to the server,
	 * which sets their state, and confirms their notifications to the market.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		PurchaseStateChanged changed = Injector.getInstance(Gson.class).fromJson(signedData,
				PurchaseStateChanged.class);
		if (changed == null || changed.orders == null) {
			return;
		}
		ArrayList<String> notifyIds = new ArrayList<String>();
		synchronized (PurchaseDatabase.class) {
			PurchaseDatabase db = new PurchaseDatabase(this);
			long jsonId = db.insertJSON(signedData, signature);
			for (Order order : changed.orders) {
				String state = PurchaseState.valueOf(order.purchaseState) == PurchaseState.PURCHASED
						? "gree_order_state_sending" : "gree_order_state_cancelled";
				db.insertOrder(order.orderId, order.productId, ProductList.getName(order.productId),
						getString(RR.string(state)), order.purchaseTime, jsonId);
				if (order.notificationId != null) {
					notifyIds.add(order.notificationId);
				}
			}
			db.close();
		}
		new V1Commit(this).request(signedData, signature, null);
		if (!notifyIds.isEmpty()) {
			V1BillingServiceInvoker.confirmNotifications(this, notifyIds.toArray(new String[0]));
		}
	}

	/** A started service stops once no request waits for the market. */
	private void stopWhenSent() {
		if (mStartId != 0 && mPendingRequests.isEmpty()) {
			unbind();
			stopSelf(mStartId);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
