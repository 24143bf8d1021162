package net.talveren.asdk.core.ui;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The channel between the page and the app: the page sends a command name with JSON parameters,
 * the app answers by calling back a named page function.
 */
public class CommandInterface {
	private final WebView mWebView;

	public CommandInterface(WebView webView) {
		mWebView = webView;
	}

	public void executeCallback(final String callbackName, final JSONObject params) {
		// WebView methods must run on the UI thread. Posting lets this be called from any thread,
		// such as the JavaScript bridge thread.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				// params is written as its JSON text. For example, callbackName "done" with
				// {"a":1} loads javascript:done({"a":1}), and a null params is written as null.
				mWebView.loadUrl("javascript:" + callbackName + "(" + params + ")");
			}
		});
	}

	/**
	 * Routes the page's commands to the named callbacks; unknown commands are ignored.
	 */
	public static class OnCommandListenerAdapter {
		public void onCommand(CommandInterface commandInterface, String command, JSONObject params) {
			if (command.equals("show_deposit_product_dialog")) {
				onShowDepositProductDialog(commandInterface, params);
			} else if (command.equals("logout")) {
				onLogout(commandInterface, params);
			} else if (command.equals("need_upgrade")) {
				onNeedUpgrade(commandInterface, params);
			} else if (command.equals("confirm_deposit_order_sending")) {
				onConfirmDepositOrderSending(commandInterface, params);
			}
		}

		public void onShowDepositProductDialog(CommandInterface commandInterface, JSONObject params) {
		}

		public void onLogout(CommandInterface commandInterface, JSONObject params) {
		}

		public void onNeedUpgrade(CommandInterface commandInterface, JSONObject params) {
		}

		public void onConfirmDepositOrderSending(CommandInterface commandInterface, JSONObject params) {
		}
	}
}
