/*
 * Asks whether a page origin may use the device location. init wires the two buttons once the
 * children exist. show records the origin and the WebView callback and reveals the view. Either
 * button hides it and answers the callback with the choice and the remember box.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Asks the user whether a page may use the device location. */
public class GeolocationPermissionsPrompt extends LinearLayout {
	private TextView mMessage;
	private CheckBox mRemember;
	private String mOrigin;
	private GeolocationPermissions.Callback mCallback;

	public GeolocationPermissionsPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run after the children are inflated and before show, which uses the views found here.
	 */
	public void init() {
		mMessage = (TextView) findViewById(R.id.geolocation_permissions_prompt_message);
		mRemember = (CheckBox) findViewById(R.id.geolocation_permissions_prompt_remember);
		findViewById(R.id.geolocation_permissions_prompt_share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(true);
			}
		});
		findViewById(R.id.geolocation_permissions_prompt_not_share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(false);
			}
		});
	}

	/** Shows the prompt for the origin; a button press answers the callback. */
	public void show(String origin, GeolocationPermissions.Callback callback) {
		mOrigin = origin;
		mCallback = callback;
		mMessage.setText(getResources().getString(R.string.geolocation_permissions_prompt_message, origin));
		// The box is checked again on every show, so each prompt defaults to remembering the
		// answer.
		mRemember.setChecked(true);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void answer(boolean allow) {
		// Hiding first keeps the prompt off screen even if the callback throws.
		hide();
		mCallback.invoke(mOrigin, allow, mRemember.isChecked());
	}
}
