package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Asks the user whether a page may use the device location. */
public class GeolocationPermissionsPrompt extends LinearLayout {
	public GeolocationPermissionsPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init() {
		throw new UnsupportedOperationException("issue 7");
	}
}
