package net.talveren.asdk.core.request;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Blocking HTTP client that honours the JVM's proxy settings.
 */
public class GreeHttpClient {
	private static final CloseableHttpClient sClient = HttpClients.createSystem();

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return sClient.execute(request);
	}
}
