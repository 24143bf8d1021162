package net.talveren.asdk.core.request.helper;

import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Url;

/** Calls the platform's OpenSocial API with the user's access token. */
public class OsRequest {
	public OsRequest() {
	}

	/**
	 * @param path the API path below the REST endpoint, e.g. "/notification/@app"
	 */
	public void requestGet(Map<String, Object> params, String path, OnResponseCallback<String> callback) {
		String url = Url.getSecureApiEndpointWithAction(path);
		// params must not be null. An empty map adds no "?".
		if (!params.isEmpty()) {
			// The TreeMap sorts the keys, so equal parameter maps always give the same query
			// string.
			url += "?" + BaseClient.toQueryString(new TreeMap<String, Object>(params));
		}
		new JsonClient().oauth(url, "GET", null, false, callback);
	}
}
