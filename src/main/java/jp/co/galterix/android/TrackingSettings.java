package jp.co.galterix.android;

import android.content.Context;

/** Settings shared by the trackers. */
public class TrackingSettings {
	public String getAppId() {
		throw new UnsupportedOperationException("issue 12");
	}

	public String getUniqueId() {
		throw new UnsupportedOperationException("issue 12");
	}

	public String createTrackId() {
		throw new UnsupportedOperationException("issue 12");
	}

	public Context getContext() {
		throw new UnsupportedOperationException("issue 12");
	}

	public boolean isTrackingEnabled() {
		throw new UnsupportedOperationException("issue 12");
	}
}
