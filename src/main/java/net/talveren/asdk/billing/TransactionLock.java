package net.talveren.asdk.billing;

import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

/**
 * The server-side lock held while a purchase is in progress. The user status check takes it; a
 * purchase that is given up releases it here.
 */
public class TransactionLock {
    public TransactionLock() {
    }

    /** Releases the signed-in user's lock; the callback is called on the UI thread. */
    public void delete(OnResponseCallback<String> callback) {
        // "@me" names the signed-in user; the callback gets the server's answer to the DELETE.
        new JsonClient().oauth(Url.getSecureApiEndpointWithAction("/transactionlock/@me/@self"),
                "DELETE", null, false, callback);
    }
}
