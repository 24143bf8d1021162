package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.ui.web.CoreWebViewClient;

import org.json.JSONObject;

/**
 * A dialog showing a platform page in a web view. Subclasses give the page's address
 * (getEndPoint, null loads nothing), the web view client and the event codes reported when the
 * dialog opens and closes. A close button (see switchDismissButton) closes it.
 */
public class WebViewPopupDialog extends Dialog {
	private static final String TAG = WebViewPopupDialog.class.getSimpleName();
	/** Title type without a title bar; any other type keeps the dialog's title bar. */
	public static final int TITLE_TYPE_NONE = 0;
	/** Request type that posts the data given with setPostData; any other type loads with GET. */
	public static final int REQUEST_TYPE_POST = 2;

	private final GreeWebView mWebView;
	private final ImageButton mDismissButton;
	private final ProgressBar mProgressBar;
	/**
	 * Until the setters change them, the dialog has no title bar and loads with GET.
	 */
	private int mTitleType = TITLE_TYPE_NONE;
	private int mRequestType = 0;
	private String mPostData = "";

	/** Shows the progress while a page loads; onDialogClose hears the close button. */
	public class PopupDialogWebViewClient extends CoreWebViewClient {
		public PopupDialogWebViewClient(Context context) {
			// This is the enclosing dialog's progress bar, so a client can only be created through
			// a WebViewPopupDialog instance.
			super(context, mProgressBar);
		}

		/** Called with the address shown when the close button closes the dialog. */
		protected void onDialogClose(String url) {
		}
	}

	/** Routes the popup page's own commands, "contact_for_deposit" and "see_more". */
	public static class OnPopupCommandListener extends CommandInterface.OnCommandListenerAdapter {
		public OnPopupCommandListener() {
		}

		@Override
		public void onCommand(CommandInterface commandInterface, String command, JSONObject params) {
			if (command.equals("contact_for_deposit")) {
				onContactForDeposit(commandInterface, params);
			} else if (command.equals("see_more")) {
				onSeeMore(commandInterface, params);
			} else {
				super.onCommand(commandInterface, command, params);
			}
		}

		public void onContactForDeposit(CommandInterface commandInterface, JSONObject params) {
		}

		public void onSeeMore(CommandInterface commandInterface, JSONObject params) {
		}
	}

	public WebViewPopupDialog(Context context) {
		super(context);
		mWebView = new GreeWebView(getContext());
		mWebView.setUp();
		mProgressBar = new ProgressBar(getContext());
		mProgressBar.setVisibility(View.GONE);
		mDismissButton = new ImageButton(getContext());
		mDismissButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		mDismissButton.setVisibility(View.GONE);
		mDismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getWebViewClient must return a client by the time the button can be pressed,
				// because this call is made on it.
				getWebViewClient().onDialogClose(mWebView.getUrl());
				dismiss();
			}
		});
	}

	public GreeWebView getWebView() {
		return mWebView;
	}

	public void switchDismissButton(boolean show) {
		mDismissButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Call before the dialog is first shown. */
	public void setTitleType(int type) {
		mTitleType = type;
	}

	/** Call before the dialog is first shown. */
	public void setRequestType(int type) {
		mRequestType = type;
	}

	public void setPostData(String data) {
		mPostData = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must precede setContentView below. onCreate runs only at the first
		// show, so a later setTitleType has no effect.
		if (mTitleType == TITLE_TYPE_NONE) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		FrameLayout layout = new FrameLayout(getContext());
		layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		layout.addView(mDismissButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(layout);
		// Stretches the window to the full screen; without this, the dialog keeps its default
		// size.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// The client is installed before the first load, so that load's onPageStarted already
		// shows the progress bar.
		createWebViewClient();
		mWebView.setWebViewClient(getWebViewClient());
		String endPoint = getEndPoint();
		if (endPoint != null) {
			if (mRequestType == REQUEST_TYPE_POST) {
				// The body is mPostData's bytes in the default charset, which is UTF-8 on Android.
				mWebView.postUrl(endPoint, mPostData.getBytes());
			} else {
				mWebView.loadUrl(endPoint);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every show, not only the first, so the opened event is logged each time.
		GLog.d(TAG, "opened: event " + getOpenedEvent());
	}

	@Override
	protected void onStop() {
		GLog.d(TAG, "closed: event " + getClosedEvent());
		super.onStop();
	}

	/** Creates the client that getWebViewClient returns; called when the dialog is created. */
	protected void createWebViewClient() {
	}

	/**
	 * Subclasses return the client made in createWebViewClient. onCreate installs it, and the
	 * close button calls onDialogClose on it.
	 */
	protected PopupDialogWebViewClient getWebViewClient() {
		return null;
	}

	protected int getOpenedEvent() {
		return 0;
	}

	protected int getClosedEvent() {
		return 0;
	}

	protected String getEndPoint() {
		return null;
	}
}
