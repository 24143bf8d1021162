/*
 * Receives a request's outcome: the converted body on success, raw text on failure.
 */
package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

public interface OnResponseCallback<T> {
	void onSuccess(int statusCode, HeaderIterator headers, T response);

	void onFailure(int statusCode, HeaderIterator headers, String response);
}
