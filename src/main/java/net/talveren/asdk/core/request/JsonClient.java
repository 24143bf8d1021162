package net.talveren.asdk.core.request;

import java.util.Arrays;
import java.util.Map;

/**
 * Requests whose reply is JSON text.
 */
public class JsonClient extends BaseClient<String> {
	@Override
	protected String convert(byte[] body) throws Exception {
		return new String(body, "UTF-8");
	}

	/**
	 * @param method 0 GET, 1 POST
	 * @param apiSign true sends the request signed with the user's access token
	 */
	public void http(String url, int method, String entity, boolean apiSign, OnResponseCallback<String> callback) {
		request(url, method, null, entity, apiSign, callback);
	}

	/**
	 * Request carrying the user's access token.
	 */
	public void oauth(String url, String method, Map<String, String> headers, boolean apiSign,
			OnResponseCallback<String> callback) {
		// The method name becomes its index: "GET" 0, "POST" 1, "PUT" 2, "DELETE" 3. The match is
		// case-sensitive, and any other name gives -1.
		request(url, Arrays.asList("GET", "POST", "PUT", "DELETE").indexOf(method), headers, null, true, callback);
	}
}
