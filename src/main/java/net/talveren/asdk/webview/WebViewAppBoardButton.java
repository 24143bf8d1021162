/*
 * An image button that vibrates briefly when tapped and then opens the dashboard, or shows an
 * error dialog instead when AsyncErrorDialog reports that one should be shown. Every constructor
 * runs the same setup, which also picks one of two background selectors from the configured status
 * bar color.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.core.util.CoreData;

public final class WebViewAppBoardButton extends ImageButton {
    private static final int VIBRATE_TIME = 100;

    public WebViewAppBoardButton(Context context) {
        super(context);
        initDashboardButton();
    }

    public WebViewAppBoardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDashboardButton();
    }

    public WebViewAppBoardButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDashboardButton();
    }

    private void initDashboardButton() {
        // The vibrator is looked up once and reused by every click.
        final Vibrator vib = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                vib.vibrate(VIBRATE_TIME);

                if (AsyncErrorDialog.shouldShowErrorDialog(getContext())) {
                    AsyncErrorDialog dialog = new AsyncErrorDialog(getContext());
                    dialog.show();
                }
                else {
                    Dashboard.launch(getContext());
                }
            }
        });
        

        // The camelCase key wins and the snake_case key is only its fallback default, so either
        // spelling of the setting works.
        String status_bar_color = CoreData.get("statusBarColor", CoreData.get("status_bar_color"));
        // Only "white", in any letter case, picks the white selector; null or any other value uses
        // the other one.
        if (status_bar_color != null && status_bar_color.toLowerCase().equals("white")) {
            this.setBackgroundResource(R.drawable.webview_sb_w_board_selector);
        }
        else {
            this.setBackgroundResource(R.drawable.webview_sb_b_board_selector);
        }
    }
}
