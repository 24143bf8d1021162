/*
 * Decodes an image reply body into a Bitmap for BaseClient's request flow; a body that
 * BitmapFactory cannot decode raises IllegalArgumentException instead of yielding null.
 */
package net.talveren.asdk.core.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Map;

/**
 * Requests whose reply is an image.
 */
public class BitmapClient extends BaseClient<Bitmap> {
	@Override
	protected Bitmap convert(byte[] body) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
		if (bitmap == null) {
			throw new IllegalArgumentException("not an image");
		}
		return bitmap;
	}

	public void oauth(String url, int method, Map<String, String> headers, boolean apiSign,
			OnResponseCallback<Bitmap> callback) {
		request(url, method, headers, null, true, callback);
	}
}
