package net.talveren.asdk.billing;

import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/** A LinkMovementMethod that reports tapped links to a listener. */
public class ListenableLinkMovementMethod extends LinkMovementMethod {
	public interface OnUrlClickListener {
		void onUrlClick(TextView tv, Uri url);
	}

	public ListenableLinkMovementMethod() {
	}

	public void setOnUrlClickListener(OnUrlClickListener listener) {
		throw new UnsupportedOperationException("issue 9");
	}
}
