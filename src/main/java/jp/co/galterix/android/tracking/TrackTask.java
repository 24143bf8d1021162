package jp.co.galterix.android.tracking;

import android.content.Context;

/** Sends tracking reports in the background. */
public class TrackTask {
	public TrackTask(Context context) {
	}

	public void execute() {
		throw new UnsupportedOperationException("issue 12");
	}

	public void cancelTask() {
		throw new UnsupportedOperationException("issue 12");
	}

	public void send(String url) {
		throw new UnsupportedOperationException("issue 12");
	}
}
