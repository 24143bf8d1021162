package net.talveren.asdk.api.ui;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** Message a closing popup hands back to the page: JSON data, which may name a "callback_url". */
public class CloseMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String mData;

	public CloseMessage(String data) {
		mData = data;
	}

	public String getData() {
		return mData;
	}

	/** The "callback_url" of the message's data, or null when it names none. */
	public static String getCallbackUrl(String data) {
		try {
			// Null data, text that is not JSON, and a missing key all give null.
			return data == null ? null : new JSONObject(data).optString("callback_url", null);
		} catch (JSONException e) {
			return null;
		}
	}
}
