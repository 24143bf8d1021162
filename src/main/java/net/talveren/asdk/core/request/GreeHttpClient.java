package net.talveren.asdk.core.request;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Blocking HTTP client that honours the JVM's proxy settings. It speaks Apache's request and
 * response types but runs each request on HttpURLConnection: Apache HttpClient's own connection
 * stack cannot start where the platform's older org.apache.http.conn.ssl classes take the place of
 * its own (on Android and in Robolectric's android-all), as HttpClients.createSystem() did.
 */
public class GreeHttpClient implements IGreeHttpExecuter {
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) request.getURI().toURL().openConnection();
		conn.setRequestMethod(request.getMethod());
		for (Header h : request.getAllHeaders()) {
			if (h.getValue() != null) {
				conn.setRequestProperty(h.getName(), h.getValue());
			}
		}
		int status = conn.getResponseCode();
		// HttpURLConnection gives the body of a 4xx or 5xx reply only through getErrorStream, and
		// getInputStream throws for those codes. The error stream may be null when the reply has
		// no body.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, status,
				conn.getResponseMessage()));
		// The response always carries an entity, and it is empty when there was no body.
		response.setEntity(new ByteArrayEntity(in == null ? new byte[0] : BaseClient.readAll(in)));
		return response;
	}
}
