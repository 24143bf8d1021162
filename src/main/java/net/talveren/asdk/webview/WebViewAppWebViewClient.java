/*
 * Drives page loads for the app web view. It tries auto-login when a page starts and on each
 * navigation, and reports login results and page start and finish to an optional listener. A
 * navigation that triggers login is cancelled, and its back-to URL is kept until authorization
 * succeeds. Other navigations are rewritten through the iframe URL unless inline frames are
 * disabled. A one-shot network check can stop loading and show an error dialog.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.core.ui.web.CoreWebViewClient;
import net.talveren.asdk.core.util.CoreData;

public class WebViewAppWebViewClient extends CoreWebViewClient {

	/**
	 * onAuthorized hands the saved back-to URL to the listener and then resets it to empty, so a
	 * later success does not reuse a stale URL.
	 */
	private Authorizer.AuthorizeListener mAutoLoginListener = new Authorizer.AuthorizeListener() {
		public void onError() {
			if (mListener != null)
				mListener.onLoginError();
		}

		public void onCancel() {
			if (mListener != null)
				mListener.onLoginCancel();
		}

		public void onAuthorized() {
			if (mListener != null)
				mListener.onLoginSuccess(mBackToUrl);
			mBackToUrl = "";
		}
	};

	protected OnWebViewClientListener mListener = null;
	/**
	 * Set once a navigation has triggered login; after that, onPageStarted stops trying
	 * auto-login.
	 */
	private boolean mAutoLoggedIn = false;
	private boolean mNetworkCheck = false;
	/**
	 * true when enableInlineFrame is configured as anything other than "true", which disables the
	 * iframe rewrite in urlLoadingImpl.
	 */
	private boolean mIframeFlag = false;
	private String mBackToUrl = "";

	public interface OnWebViewClientListener {
		public void onLoginSuccess(String backtoUrl);
		public void onLoginError();
		public void onLoginCancel();
		public void onPageStarted(WebView view, String url, Bitmap favicon);
		public void onPageFinished(WebView view, String url);
	}

	public WebViewAppWebViewClient(Context context, ProgressBar progressBar) {
		super(context, progressBar);
		if(!Boolean.valueOf(CoreData.get("enableInlineFrame","true"))){
			mIframeFlag = true;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon){
		super.onPageStarted(view, url, favicon);
		if (!mAutoLoggedIn)
			autoLogin(view, url, mAutoLoginListener);
		if (mListener != null)
			mListener.onPageStarted(view, url, favicon);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		// Repeated events from a held key are consumed here, so the WebView handles only the first
		// press.
		if (event.getRepeatCount() > 0)
			return true;
		return super.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// When autoLogin takes over, returning true cancels this navigation and the target URL is
		// saved for the success callback.
		if (autoLogin(view, url, mAutoLoginListener)) {
			mAutoLoggedIn = true;
			mBackToUrl = getBacktoUrl(view, url);
			return true;
		}
		return urlLoadingImpl(view, url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		// The check runs on the first resource load after setNetworkCheck(true). The flag is then
		// cleared whether or not a dialog was shown.
		if (mNetworkCheck && AsyncErrorDialog.shouldShowErrorDialog(view.getContext())
				&& Boolean.valueOf(CoreData.get("enableModelessAlert", "true"))) {
			view.stopLoading();
			new AsyncErrorDialog(view.getContext()).show();
		}
		setNetworkCheck(false);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (mListener != null){
			mListener.onPageFinished(view, url);
		}
	}

	protected boolean urlLoadingImpl(WebView view, String url) {
		// false lets the WebView load the URL itself. Otherwise the URL is loaded through its
		// iframe form, and true reports the navigation as handled.
		if(mIframeFlag == true){
			return false;
		}else{
			//[ja]iframeを使う場合は、URLを置換する
			view.loadUrl(WebViewAppInfo.getIframeUrl(url));
		}
		return true;
	}

	public void setListener(OnWebViewClientListener listener) {
		mListener = listener;
	}

	public void setNetworkCheck(boolean flag) {
		mNetworkCheck = flag;
	}

}
