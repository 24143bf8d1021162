package net.talveren.asdk.core.request.helper;

import java.util.Map;

import net.talveren.asdk.core.request.OnResponseCallback;

/** Calls the platform's OpenSocial API. */
public class OsRequest {
	public OsRequest() {
	}

	public void requestGet(Map<String, Object> params, String path, OnResponseCallback<String> callback) {
		throw new UnsupportedOperationException("issue 6");
	}
}
