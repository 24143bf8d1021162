package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.web.CoreWebViewClient;

/** Shows a platform page in its own activity. */
public class DashboardActivity extends Activity {
	private static final String EXTRA_URL = "url";

	public static void show(Context context, String url) {
		Intent intent = new Intent(context, DashboardActivity.class);
		intent.putExtra(EXTRA_URL, url);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GreeWebView webView = new GreeWebView(this);
		webView.setUp();
		webView.setWebViewClient(new CoreWebViewClient(this, null));
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
