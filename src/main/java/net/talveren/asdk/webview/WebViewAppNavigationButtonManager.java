/*
 * A horizontal row of three equally wide Back, Forward and Reload buttons. They act on whichever
 * web view was last passed to setWebView, and taps before that do nothing.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The navigation bar's back, forward and reload buttons for the web view it is given.
 */
public class WebViewAppNavigationButtonManager extends LinearLayout implements View.OnClickListener {
	private WebViewAppWebView mWebView;
	private final Button mBack;
	private final Button mForward;
	private final Button mReload;

	public WebViewAppNavigationButtonManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBack = addButton("Back");
		mForward = addButton("Forward");
		mReload = addButton("Reload");
	}

	private Button addButton(String text) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(this);
		// Width 0 with weight 1 makes the buttons share the row equally, in the order they were
		// added.
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	public void setWebView(WebViewAppWebView webView) {
		mWebView = webView;
	}

	@Override
	public void onClick(View v) {
		if (mWebView == null) {
			return;
		}
		// Back and forward run only when the history allows them; otherwise the tap falls through
		// and does nothing, because the reload branch matches only its own button.
		if (v == mBack && mWebView.canGoBack()) {
			mWebView.goBack();
		} else if (v == mForward && mWebView.canGoForward()) {
			mWebView.goForward();
		} else if (v == mReload) {
			mWebView.reload();
		}
	}
}
