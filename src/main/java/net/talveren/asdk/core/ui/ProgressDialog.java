package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A dialog showing that work is in progress: a spinner with an optional title and message. */
public class ProgressDialog extends Dialog {
	public ProgressDialog(Context context) {
		super(context);
	}

	/** Call once before show(); a null title shows no title bar, a null message no text. */
	public void init(String title, String message, boolean cancelable) {
		if (title == null) {
			// requestWindowFeature throws once content is set, so this comes before setContentView
			// and init must run before show().
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			setTitle(title);
		}
		LinearLayout layout = new LinearLayout(getContext());
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// This is 16 dp in pixels; for example, density 2.0 gives 32 px.
		int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(getContext()));
		if (message != null) {
			TextView text = new TextView(getContext());
			text.setText(message);
			text.setPadding(padding, 0, 0, 0);
			layout.addView(text);
		}
		setContentView(layout);
		setCancelable(cancelable);
	}
}
