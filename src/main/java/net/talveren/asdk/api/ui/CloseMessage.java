package net.talveren.asdk.api.ui;

import java.io.Serializable;

/** Message a closing popup hands back to the page. */
public class CloseMessage implements Serializable {
	public String getData() {
		throw new UnsupportedOperationException("issue 9");
	}

	public static String getCallbackUrl(String data) {
		throw new UnsupportedOperationException("issue 9");
	}
}
