package net.talveren.asdk.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web view whose page can send commands to the app through the "GreeCommand" interface.
 */
public class GreeWebView extends WebView {
	public static final String COMMAND_INTERFACE = "GreeCommand";
	private final List<CommandInterface.OnCommandListenerAdapter> mListeners = new CopyOnWriteArrayList<CommandInterface.OnCommandListenerAdapter>();
	private final CommandInterface mCommandInterface = new CommandInterface(this);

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
				post(new Runnable() {
					@Override
					public void run() {
						JSONObject json;
						try {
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
}
