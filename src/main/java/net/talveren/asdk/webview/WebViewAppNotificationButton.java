/*
 * Shows a notification icon that switches to a badge with a number when the shared notification
 * count is above zero, and opens the notification board when tapped. The constructors build the
 * child views, register the view as a NotificationCounts listener and load the current count. Each
 * onUpdate then recomputes the count, setCount refreshes the views, and detaching from the window
 * unregisters the listener.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.NotificationBoard;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.util.CoreData;

public final class WebViewAppNotificationButton extends FrameLayout implements NotificationCounts.Listener {
    private static final int BADGE_NUMBER_TEXT_SIZE = 7;
    private static final int VIBRATE_TIME = 100;

    ImageButton mDefaultButton = null;
    ImageButton mBudgeButton = null;
    TextView mBudgeText = null;
    /**
     * Starts at -1 so the first setCount with a count of zero or more always applies.
     */
    int mPreviousCount = -1;

    /**
     * @param context the Context the view is running in, through which it can access the current theme,
     * resources, etc.
     */
    public WebViewAppNotificationButton(Context context) {
        super(context);
        initNotificationListTextView();
    }

    /**
     * @param context the Context the view is running in, through which it can access the current theme,
     * resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public WebViewAppNotificationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNotificationListTextView();
    }

    /**
     * Skips a count equal to the last one. Zero or less shows the plain button; a positive count
     * shows the badge button and its number. The number text is set even when it is hidden.
     */
    private void setCount(int count) {
        // Avoid unnecessary update.
        if (mPreviousCount != count) {
            mPreviousCount = count;

            if (mPreviousCount <= 0) {
                mDefaultButton.setVisibility(View.VISIBLE);
                mBudgeButton.setVisibility(View.INVISIBLE);
                mBudgeText.setVisibility(View.INVISIBLE);
            } else {
                mDefaultButton.setVisibility(View.INVISIBLE);
                mBudgeButton.setVisibility(View.VISIBLE);
                mBudgeText.setVisibility(View.VISIBLE);
            }

            mBudgeText.setText(String.valueOf(mPreviousCount));
        }
    }

    /**
     * setTextSize takes sp, which the system scales by the font scale, so dividing by fontScale
     * cancels it: with displayScale 2 and fontScale 1.3 the size is 7 × 2 / 1.3 ≈ 10.77 sp, drawn
     * like 14 unscaled sp.
     */
    private void updateFontSize() {
        float displayScale = WebViewAppUtil.getDisplayScale(this.getContext());
        float fontScale =
            Settings.System.getFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE, 1);
        // Keep the badge size independent of the user's font scale setting.
        mBudgeText.setTextSize((BADGE_NUMBER_TEXT_SIZE * displayScale) / fontScale);
    }

    private void initNotificationListTextView() {
        mDefaultButton = new ImageButton(getContext());
        mBudgeButton = new ImageButton(getContext());

        final Vibrator vib = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Both buttons share this listener: each tap vibrates for 100 ms, then shows the async
        // error dialog if AsyncErrorDialog says one is due, and otherwise opens the notification
        // board.
        OnClickListener listener = new OnClickListener() {
            public void onClick(View view) {
                vib.vibrate(VIBRATE_TIME);

                if (AsyncErrorDialog.shouldShowErrorDialog(getContext())) {
                    AsyncErrorDialog asynDialog = new AsyncErrorDialog(getContext());
                    asynDialog.show();
                } else {
                    NotificationBoard.launch(getContext());
                }
            }
        };
        mDefaultButton.setOnClickListener(listener);
        mBudgeButton.setOnClickListener(listener);

        // statusBarColor is read first, with status_bar_color as its fallback; only "white" in any
        // letter case picks the white-bar drawables, and a missing value picks the dark ones.
        String color = CoreData.get("statusBarColor", CoreData.get("status_bar_color"));
        if (color != null && color.toLowerCase().equals("white")) {
            mDefaultButton.setBackgroundResource(R.drawable.webview_sb_w_info_selector);
            mBudgeButton.setBackgroundResource(R.drawable.webview_sb_w_budge_selector);
        } else {
            mDefaultButton.setBackgroundResource(R.drawable.webview_sb_b_info_selector);
            mBudgeButton.setBackgroundResource(R.drawable.webview_sb_b_budge_selector);
        }
        // Added in this order so the count text, added last, draws over the two stacked buttons.
        addView(mDefaultButton);
        addView(mBudgeButton);

        mBudgeText = new TextView(getContext());
        mBudgeText.setTextColor(getResources().getColor(R.color.status_info_badge_number));
        mBudgeText.setGravity(Gravity.CENTER);

        addView(mBudgeText);
        // Registration happens while the view is built, before it is attached; the closing
        // onUpdate call loads the initial count.
        Injector.getInstance(NotificationCounts.class).addListener(this);

        updateFontSize();

        onUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The shared counts outlive this view: it stops listening once its window is gone.
        Injector.getInstance(NotificationCounts.class).removeListener(this);
    }

    /**
     * Called by NotificationCounts on changes and once during construction; the count shown is the
     * sum of count slots 0 and 3.
     */
    public void onUpdate() {
        NotificationCounts notificationCounts = Injector.getInstance(NotificationCounts.class);
        setCount(notificationCounts.getNotificationCount(0)
                + notificationCounts.getNotificationCount(3));
    }
}
