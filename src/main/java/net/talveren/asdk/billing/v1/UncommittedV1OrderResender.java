package net.talveren.asdk.billing.v1;

import android.content.Context;

import java.util.List;

import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.billing.ReceiptData;

import org.apache.http.HeaderIterator;

/**
 * Resends version 1 orders that were not committed to the server: this user's uncompleted orders
 * of the purchase database, one after another, stopping at the first failure.
 */
public class UncommittedV1OrderResender {
	public interface V1ResendListener {
		void onNotFound();

		void onCompleted();

		void onFailed(ReceiptData info);
	}

	private List<ReceiptData> mReceiptList;

	public UncommittedV1OrderResender() {
	}

	public void execute(V1BillingService service, V1ResendListener listener) {
		synchronized (PurchaseDatabase.class) {
			PurchaseDatabase db = new PurchaseDatabase(service);
			mReceiptList = db.getUncompletedReceipt();
			db.close();
		}
		if (mReceiptList == null) {
			listener.onNotFound();
		} else {
			resend(service, listener);
		}
	}

	/** A commit that is not sent, fails, or answers STATUS_FAILURE stops the resend. */
	private void resend(final Context context, final V1ResendListener listener) {
		if (mReceiptList.isEmpty()) {
			listener.onCompleted();
			return;
		}
		final ReceiptData receipt = mReceiptList.remove(0);
		boolean sent = new V1Commit(context).request(receipt.getJson(), receipt.getSignature(),
				new V1Commit.V1CommitListener() {
					@Override
					public void onSuccess(V1BillingService.PurchaseStateChanged purchaseState, int status,
							String resultsString) {
						if (status == V1Commit.STATUS_FAILURE) {
							listener.onFailed(receipt);
						} else {
							resend(context, listener);
						}
					}

					@Override
					public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
						listener.onFailed(receipt);
					}
				});
		if (!sent) {
			listener.onFailed(receipt);
		}
	}
}
