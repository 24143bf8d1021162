/*
 * Builds a floating dashboard button for a WebView screen and wires its behavior.
 * getStatusButtonView inflates one of three size layouts chosen by configuration and places the
 * button with a numbered gravity preset. A tap vibrates and opens the dashboard or an error
 * dialog. Touches on the webview fade the button while the page is pressed, and a press held over
 * a second drags the button, clamped inside the webview. The returned view carries
 * FrameLayout.LayoutParams, so it is sized and placed by a FrameLayout parent.
 */
package net.talveren.asdk.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.core.util.CoreData;

/**
 * Display a Helper class for custom Statusbar
 */
public final class WebViewAppCustomStatusBarHelper {
    /**
     * Button positions, looked up by the name "TYPE" plus use_small_status_bar; for example, 5
     * gives the right edge, vertically centred.
     */
    enum STATUS_BAR_TYPE {
        TYPE1 (Gravity.LEFT),
        TYPE2 (Gravity.CENTER_HORIZONTAL),
        TYPE3 (Gravity.RIGHT),
        TYPE4 (Gravity.LEFT | Gravity.CENTER_VERTICAL),
        TYPE5 (Gravity.RIGHT | Gravity.CENTER_VERTICAL),
        TYPE6 (Gravity.LEFT | Gravity.BOTTOM),
        TYPE7 (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM),
        TYPE8 (Gravity.RIGHT | Gravity.BOTTOM);

        int mValue;
        int getValue(){
            return mValue;
        }

        STATUS_BAR_TYPE(int value) {
            mValue = value;
        }
    }

    public static View getStatusButtonView(final Activity activity, final int use_small_status_bar,
            final WebViewAppWebView webview) {

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // The size defaults to middle. "large" and "small" are matched case-insensitively, and any
        // other text also gives middle.
        String button_size = CoreData.get("smallStatusBarSize", "middle");
        int layout_rid = R.layout.status_bar_button_middle;
        // The button box is given in scaled density units: with scaledDensity 2.0 the middle size
        // is 120 by 120 pixels, large is 160 and small is 108.
        int layout_margin_width = (int)(60 * metrics.scaledDensity);
        int layout_margin_height = (int)(60 * metrics.scaledDensity);
        if (button_size.toLowerCase().equals("large")) {
            layout_rid = R.layout.status_bar_button_large;
            layout_margin_width = (int)(80 * metrics.scaledDensity);
            layout_margin_height = (int)(80 * metrics.scaledDensity);
        }
        else if (button_size.toLowerCase().equals("small")) {
            layout_rid = R.layout.status_bar_button_small;
            layout_margin_width = (int)(54 * metrics.scaledDensity);
            layout_margin_height = (int)(54 * metrics.scaledDensity);
        }
        final View result = activity.getLayoutInflater().inflate(layout_rid, null);
        android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layout_margin_width, layout_margin_height);
        // Enum valueOf throws IllegalArgumentException for any number outside 1 to 8, so callers
        // must pass a valid type.
        int gravity = STATUS_BAR_TYPE.valueOf("TYPE" + use_small_status_bar).getValue();
        lp.gravity = gravity;
        result.setLayoutParams(lp);

        result.findViewById(R.id.dashboardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vib = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(100);
                if (AsyncErrorDialog.shouldShowErrorDialog(activity)) {
                    AsyncErrorDialog dialog = new AsyncErrorDialog(activity);
                    dialog.show();
                }
                else {
                    Dashboard.launch(activity);
                }
            }
        });

        // This replaces any touch listener already set on the webview. Returning false leaves the
        // event to the webview's own handling, so page scrolling and taps still work.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // On press the button fades toward half opacity over one second, and
                    // setFillAfter holds that state afterwards.
                    AlphaAnimation animation = new AlphaAnimation(1.5f, 0.5f);
                    animation.setStartTime(500);
                    animation.setDuration(1000);
                    animation.setFillAfter(true);
                    result.startAnimation(animation);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On release a zero-length animation restores full opacity, and clearing the
                    // animation when it ends drops the held fill state.
                    AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
                    animation.setDuration(0);
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            result.setAnimation(null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    result.startAnimation(animation);
                }
                return false;
            }
        });

        result.findViewById(R.id.dashboardButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // after a long press, drag the button while keeping it inside the webview
                if (event.getAction() == MotionEvent.ACTION_MOVE &&
                        event.getEventTime() - event.getDownTime() > 1000) {
                    // The hold is measured from the gesture's down time, so moves in the first
                    // 1000 ms are ignored and the button follows the finger only after that.
                    float x = event.getRawX();
                    float y = event.getRawY();

                    // For example, a 100-pixel-wide button touched at x = 20 has x_margin 50, so x
                    // - x_margin is -30. x then becomes 50 and the left edge lands at 0.
                    float x_margin = result.getWidth() / 2;
                    float y_margin = result.getHeight() / 2;
                    if (x - x_margin < 0) {
                        x -= x - x_margin;
                    }
                    else if (x + x_margin > webview.getWidth()) {
                        x -= x + x_margin - webview.getWidth();
                    }

                    if (y - y_margin < 0) {
                        y -= y - y_margin;
                    }
                    else if (y + y_margin > webview.getHeight()) {
                        y -= y + y_margin - webview.getHeight();
                    }

                    // Calling layout directly moves the view without changing its LayoutParams, so
                    // a later layout pass can return it to its gravity position.
                    result.layout((int)(x-x_margin), (int)(y-y_margin), (int)(x+x_margin), (int)(y+y_margin));
                }
                return false;
            }
        });

        // Consuming the long click stops a held press from also firing the click listener on
        // release, so dragging does not open the dashboard.
        result.findViewById(R.id.dashboardButton).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        return result;
    }
}
