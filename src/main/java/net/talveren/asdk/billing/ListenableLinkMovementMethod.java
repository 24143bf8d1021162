/*
 * On an ACTION_UP, when a listener is set, maps the touch point to a text offset. If a URLSpan
 * covers that offset, the link's Uri goes to the listener and the event is consumed. Every other
 * event goes to LinkMovementMethod.
 */
package net.talveren.asdk.billing;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that hands a tapped link to its listener instead of opening it. Without a
 * listener links behave as usual.
 */
public class ListenableLinkMovementMethod extends LinkMovementMethod {
    public interface OnUrlClickListener {
        void onUrlClick(TextView tv, Uri url);
    }

    private OnUrlClickListener mListener;

    public ListenableLinkMovementMethod() {
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (mListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // Moves the touch into layout coordinates: a tap at x=50 with 10 px left padding and
            // 20 px scrolled gives x=60.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            // Where spans overlap, only the first one is reported.
            if (links.length != 0) {
                mListener.onUrlClick(widget, Uri.parse(links[0].getURL()));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
