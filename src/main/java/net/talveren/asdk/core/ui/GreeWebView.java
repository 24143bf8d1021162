/*
 * Bridges page JavaScript to Java listeners. setUp turns on scripting and exposes an object with
 * sendCommand under the GreeCommand name. Each call is handed to the UI thread, its params are
 * parsed as JSON, and the command is offered to every registered listener in the order they were
 * added. The reload receiver is registered on attach and unregistered on detach, so those two
 * callbacks must stay paired.
 */
package net.talveren.asdk.core.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web view whose page can send commands to the app through the "GreeCommand" interface. While
 * on screen it reloads its page when the "GREEApp/Reload" broadcast comes (after a purchase).
 */
public class GreeWebView extends WebView {
	public static final String COMMAND_INTERFACE = "GreeCommand";
	/**
	 * CopyOnWriteArrayList lets addNewListener run while a dispatch loop is iterating, without a
	 * ConcurrentModificationException.
	 */
	private final List<CommandInterface.OnCommandListenerAdapter> mListeners = new CopyOnWriteArrayList<CommandInterface.OnCommandListenerAdapter>();
	private final CommandInterface mCommandInterface = new CommandInterface(this);
	private final BroadcastReceiver mReloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	};

	public GreeWebView(Context context) {
		super(context);
	}

	public GreeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GreeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUp() {
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new Object() {
			@android.webkit.JavascriptInterface
			public void sendCommand(final String command, final String params) {
				// JavaScript interface methods are called on a WebView background thread, so
				// dispatch is posted to the view's UI thread.
				post(new Runnable() {
					@Override
					public void run() {
						JSONObject json;
						try {
							// Null or empty params become an empty object; text that is not a JSON
							// object drops the command without notice.
							json = new JSONObject(params == null || params.length() == 0 ? "{}" : params);
						} catch (JSONException e) {
							return;
						}
						for (CommandInterface.OnCommandListenerAdapter listener : mListeners) {
							listener.onCommand(mCommandInterface, command, json);
						}
					}
				});
			}
		}, COMMAND_INTERFACE);
	}

	public void addNewListener(CommandInterface.OnCommandListenerAdapter listener) {
		mListeners.add(listener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		try {
			// Matches only ACTION_SEND broadcasts of this MIME type; a malformed type would be a
			// coding error, hence the unchecked rethrow.
			filter.addDataType("GREEApp/Reload");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		getContext().registerReceiver(mReloadReceiver, filter);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pairs with the registration in onAttachedToWindow; unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		getContext().unregisterReceiver(mReloadReceiver);
		super.onDetachedFromWindow();
	}
}
