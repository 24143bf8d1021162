package net.talveren.asdk.core.wallet;

import android.content.Context;

/** Entry points of the coin deposit screens. */
public class Deposit {
	public interface ResendingOrderListener {
		void onNotFound();

		void onCompleted();

		void onCancelled();

		void onFailed();
	}

	public static void launchDepositPopup(Context context, String applicationId) {
		throw new UnsupportedOperationException("issue 9");
	}

	public static void showResendingOrderDialog(Context context, String applicationId,
			ResendingOrderListener listener) {
		throw new UnsupportedOperationException("issue 9");
	}
}
