package net.talveren.asdk.core.ui.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.util.Url;

/**
 * Shows the progress bar while a page loads and signs the user in when a page asks for it.
 */
public class CoreWebViewClient extends WebViewClient {
	private static final String AUTO_LOGIN_ACTION = "action=autologin";
	protected final Context mContext;
	private final ProgressBar mProgressBar;

	public CoreWebViewClient(Context context, ProgressBar progressBar) {
		mContext = context;
		mProgressBar = progressBar;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the web view load every address itself.
		return false;
	}

	/**
	 * An auto-login address of the sign-in server starts the sign-in and is consumed.
	 */
	public boolean autoLogin(WebView view, String url, Authorizer.AuthorizeListener listener) {
		// A url qualifies only if it starts with the sign-in server's base URL and contains
		// "action=autologin" anywhere. A null url never qualifies.
		if (url == null || !url.startsWith(Url.getIdUrl()) || !url.contains(AUTO_LOGIN_ACTION)) {
			return false;
		}
		view.stopLoading();
		Authorizer.authorize(mContext, listener, null, 1);
		return true;
	}

	/**
	 * The address to return to after an auto-login: its "backto" parameter, else the current page.
	 */
	public String getBacktoUrl(WebView view, String url) {
		String backto = Uri.parse(url).getQueryParameter("backto");
		return backto != null ? backto : view.getUrl();
	}
}
