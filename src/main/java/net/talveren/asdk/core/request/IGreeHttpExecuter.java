/*
 * Runs one Apache-typed HTTP request and blocks until the response is complete.
 */
package net.talveren.asdk.core.request;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/** Executes one HTTP request. */
public interface IGreeHttpExecuter {
	HttpResponse execute(HttpUriRequest request) throws IOException;
}
