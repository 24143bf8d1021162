package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/** A dialog showing a platform page in a web view. */
public class WebViewPopupDialog extends Dialog {
	public class PopupDialogWebViewClient extends WebViewClient {
		public PopupDialogWebViewClient(Context context) {
		}

		protected void onDialogClose(String url) {
			throw new UnsupportedOperationException("issue 9");
		}
	}

	public class OnPopupCommandListener extends CommandInterface.OnCommandListenerAdapter {
		public OnPopupCommandListener() {
		}

		public void onContactForDeposit(CommandInterface commandInterface, JSONObject params) {
		}

		public void onSeeMore(CommandInterface commandInterface, JSONObject params) {
		}
	}

	public WebViewPopupDialog(Context context) {
		super(context);
	}

	public GreeWebView getWebView() {
		throw new UnsupportedOperationException("issue 9");
	}

	public void switchDismissButton(boolean show) {
		throw new UnsupportedOperationException("issue 9");
	}

	public void setTitleType(int type) {
		throw new UnsupportedOperationException("issue 9");
	}

	public void setRequestType(int type) {
		throw new UnsupportedOperationException("issue 9");
	}

	public void setPostData(String data) {
		throw new UnsupportedOperationException("issue 9");
	}

	protected void createWebViewClient() {
		throw new UnsupportedOperationException("issue 9");
	}

	protected PopupDialogWebViewClient getWebViewClient() {
		throw new UnsupportedOperationException("issue 9");
	}

	protected int getOpenedEvent() {
		throw new UnsupportedOperationException("issue 9");
	}

	protected int getClosedEvent() {
		throw new UnsupportedOperationException("issue 9");
	}

	protected String getEndPoint() {
		throw new UnsupportedOperationException("issue 9");
	}
}
