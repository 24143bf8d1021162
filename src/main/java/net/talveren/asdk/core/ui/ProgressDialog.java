package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;

/** A dialog showing that work is in progress. */
public class ProgressDialog extends Dialog {
	public ProgressDialog(Context context) {
		super(context);
	}

	public void init(String title, String message, boolean cancelable) {
		throw new UnsupportedOperationException("issue 9");
	}
}
