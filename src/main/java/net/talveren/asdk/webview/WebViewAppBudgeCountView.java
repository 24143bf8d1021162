/*
 * A text badge showing the sum of two notification counts, kept current by registering as a
 * listener on the shared NotificationCounts instance. Each constructor fetches that instance
 * before calling setUp, because setUp's first onUpdate reads it.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.notifications.NotificationCounts;

public class WebViewAppBudgeCountView extends TextView implements
        NotificationCounts.Listener {
    private NotificationCounts mNotificationCounts;

    public WebViewAppBudgeCountView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mNotificationCounts = Injector.getInstance(NotificationCounts.class);
        setUp();
    }

    public WebViewAppBudgeCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNotificationCounts = Injector.getInstance(NotificationCounts.class);
        setUp();
    }

    public WebViewAppBudgeCountView(Context context) {
        super(context);
        mNotificationCounts = Injector.getInstance(NotificationCounts.class);
        setUp();
    }

    private void setUp(){
        onUpdate();

        // Registration happens after the first update, so the badge already shows the current
        // counts before any change event arrives.
        Injector.getInstance(NotificationCounts.class).addListener(this);
    }

    public void setNotificationCount(int count) {
        // Zero or a negative count hides the badge with GONE, so it takes no layout space.
        if( count > 0 ){
            // %2d pads to two characters, so 5 becomes " 5". Counts of 100 and up are replaced by
            // "99+", so the text never exceeds three characters.
            String countString = String.format("%2d", count);

            if( count >= 100 ){
                countString = "99+";
            }
            setText(countString);
            setVisibility(View.VISIBLE);
            requestLayout();
        }
        else{
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdate() {
        // sum of notification types 0 and 3
        int countSum = mNotificationCounts
            .getNotificationCount(0);
        countSum += mNotificationCounts
            .getNotificationCount(3);

        setNotificationCount(countSum);

    }
}
