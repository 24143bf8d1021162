/*
 * Commits pending purchases to the server one at a time, starting each commit only from the
 * success callback of the one before. execute copies the list into shared state that resend takes
 * from the front, and onCompleted fires once it is empty. An empty list completes at once, while a
 * null list reports onNotFound. The first failed commit reports onFailed with that purchase and
 * stops, leaving the rest uncommitted and onCompleted uncalled.
 */
package net.talveren.asdk.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.Purchase;

import org.apache.http.HeaderIterator;

public class UncommittedOrderResender {
    private List<Purchase> mReceiptList;

    public void execute(final Context context, final IabHelper iabHelper,
        final List<Purchase> receipts, final ResendListener listener) {
        if (receipts == null) {
            if (listener != null) {
                listener.onNotFound();
            }
        } else {
            // Working on a copy keeps the removals below from changing the caller's list.
            mReceiptList = new ArrayList<Purchase>(receipts);
            resend(context, iabHelper, listener);
        }
    }

    private void resend(final Context context, final IabHelper iabHelper,
        final ResendListener listener) {
        if (mReceiptList == null || mReceiptList.size() != 0) {
            // Removed before its commit, so the next call continues with the following receipt;
            // three receipts give three commits, then completion.
            final Purchase receipt = mReceiptList.remove(0);
            Commit commit = new Commit(context);
            commit.request(receipt, iabHelper, new Commit.CommitListener() {
                @Override
                public void onSuccess(int status, String result) {
                    resend(context, iabHelper, listener);
                }

                @Override
                public void onFailure(int status, HeaderIterator headers, String result) {
                    if (listener != null) {
                        listener.onFailed(receipt);
                    }
                }
            });
        } else {
            complete(context, listener);
        }
    }

    private void complete(final Context context, final ResendListener listener) {
        if (listener != null) {
            listener.onCompleted();
        }
    }

    public interface ResendListener {
        void onNotFound();

        void onCompleted();

        void onFailed(Purchase purchase);
    }

}
