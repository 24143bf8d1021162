package net.talveren.asdk.webview;

import android.content.ContentResolver;

/** Saves an image from the web into the device's media store. */
public class ImageDownloader {
	public interface OnDownloadResultListener {
		void onSuccess();

		void onFailure(String errormsg);
	}

	public ImageDownloader(ContentResolver resolver, OnDownloadResultListener listener) {
	}

	public boolean startDownload(String url) {
		throw new UnsupportedOperationException("issue 7");
	}
}
