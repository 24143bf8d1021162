/*
 * Passes a web view's load progress to an optional progress bar. It hands the page's geolocation
 * permission requests to the activity's prompt, which it shows or hides.
 */
package net.talveren.asdk.webview;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the page's load progress.
 */
public class WebViewAppWebChromeClient extends WebChromeClient {
	protected final WebViewAppActivity mActivity;
	private final ProgressBar mProgressBar;

	public WebViewAppWebChromeClient(WebViewAppActivity activity, ProgressBar progressBar) {
		mActivity = activity;
		mProgressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The bar may be null, and progress is then dropped.
		if (mProgressBar != null) {
			mProgressBar.setProgress(newProgress);
		}
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// The page's callback goes to the prompt, which answers it once the user chooses.
		mActivity.getGeolocationPermissionsPrompt().show(origin, callback);
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		mActivity.getGeolocationPermissionsPrompt().hide();
	}
}
