/*
 * Downloads one image per startDownload call on a new thread. save fetches it over
 * HttpURLConnection and accepts only a 200 reply whose content type starts with image/. It then
 * inserts a media store row and writes the bytes into it, and the outcome reaches the listener on
 * the main looper.
 */
package net.talveren.asdk.webview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.talveren.asdk.core.request.BaseClient;

/** Saves an image from the web into the device's media store. */
public class ImageDownloader {
	public interface OnDownloadResultListener {
		void onSuccess();

		void onFailure(String errormsg);
	}

	private final ContentResolver mResolver;
	private final OnDownloadResultListener mListener;

	public ImageDownloader(ContentResolver resolver, OnDownloadResultListener listener) {
		mResolver = resolver;
		mListener = listener;
	}

	/**
	 * Fetches the image off the UI thread and tells the listener on the main thread.
	 * Returns false, without starting, when the address is not an http(s) one.
	 */
	public boolean startDownload(final String url) {
		if (!URLUtil.isNetworkUrl(url)) {
			return false;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Any exception from save becomes the failure text through String.valueOf, so the
				// listener hears one result per started download.
				String error = null;
				try {
					save(url);
				} catch (Exception e) {
					error = String.valueOf(e);
				}
				final String errormsg = error;
				// Posting to the main looper lets the listener update views directly.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (errormsg == null) {
							mListener.onSuccess();
						} else {
							mListener.onFailure(errormsg);
						}
					}
				});
			}
		}).start();
		return true;
	}

	private void save(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			int status = conn.getResponseCode();
			// Any other status, such as 204 or a redirect that was not followed, fails the
			// download.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status);
			}
			String type = conn.getContentType();
			if (type == null || !type.startsWith("image/")) {
				throw new IOException("not an image: " + type);
			}
			// The whole body is read into memory before the row is inserted, so a failed read
			// leaves no empty media entry.
			byte[] image = BaseClient.readAll(conn.getInputStream());

			ContentValues values = new ContentValues();
			// The display name is guessed from the URL and the MIME type.
			values.put(MediaStore.Images.Media.DISPLAY_NAME, URLUtil.guessFileName(url, null, type));
			values.put(MediaStore.Images.Media.MIME_TYPE, type);
			Uri uri = mResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("media store refused " + url);
			}
			OutputStream out = mResolver.openOutputStream(uri);
			try {
				out.write(image);
			} finally {
				out.close();
			}
		} finally {
			// Runs on success and on every failure path.
			conn.disconnect();
		}
	}
}
