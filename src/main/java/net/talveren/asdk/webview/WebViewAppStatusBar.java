/*
 * Builds a status bar as a FrameLayout, with a logo pinned to the left and two buttons against the
 * right edge: the board button outermost and the notification button just inside it. Every
 * constructor calls initView, which creates all three children once, so the button fields are
 * never null afterwards. Sizes and margins are kept as unscaled constants and multiplied by the
 * display scale whenever layout params are built. A configuration value picks between white and
 * black variants of the background and logo drawables.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import net.talveren.asdk.core.util.CoreData;

/**
 * [ja] ステータスバークラスです
 * [en]  status bar class.
 */
public final class WebViewAppStatusBar extends FrameLayout {

	/**
	 * Names which of the two prebuilt button views a right-hand slot should show.
	 */
	public static enum Buttons {
		/**
		 * [ja]マイボタン
		 * [en] MyBtn
		 */
		BOARD,
		/**
		 * [ja]通知ボタン
		 * [en] NotificationBtn
		 */
		Notification,
	}

	//[ja] 定数類(ボタンの幅、高さ) [en] Constants(button's height and width)
	private static final int BUTTON_WIDTH = 30;
	private static final int BUTTON_HEIGHT = 30;
	private static final int PADDING_VERTICAL = 2;
	private static final int PADDING_HORIZONTAL = 10;
	/**
	 * Logo size in unscaled units; at a display scale of 2.0 the logo becomes 172 by 60 pixels.
	 */
	private static final int LOGO_GREE_WIDTH = 86;
	private static final int LOGO_GREE_HEIGHT = 30;
	private static final int LOGO_PADDING_LEFT = 5;

	private WebViewAppBoardButton mBoardButton = null;
	private WebViewAppNotificationButton mNotificationButton = null;
	/**
	 * The views now placed in the two right-hand slots, kept so that a later set call can remove
	 * them before adding a replacement.
	 */
	private View mRightButton = null;
	private View mSecondRightButton = null;

	public WebViewAppStatusBar(Context context) {
		super(context);
		initView();
	}

	public WebViewAppStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public WebViewAppStatusBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * false maps to GONE rather than INVISIBLE, so a hidden bar takes no layout space.
	 */
	public void setVisibility(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * [ja]通知ボタンの更新
	 * [en] update notification button.
	 */
	public void onCountUpdate() {
		mNotificationButton.onUpdate();
	}

	private void initView() {
		Context context = getContext();
		float scale = WebViewAppUtil.getDisplayScale(context);

		mBoardButton = new WebViewAppBoardButton(context);
		mNotificationButton = new WebViewAppNotificationButton(context);

		setRightButton(Buttons.BOARD);           //[ja] マイボタンセット[en] Set MyBoard Btn.
		setSecondRightButton(Buttons.Notification);//[ja] 通知ボタンセット[en] Set notification btn.

		// use ImageButton for setting focusable.
		ImageButton greeLogo = new ImageButton(context);
		greeLogo.setFocusable(false);

		// [ja]ステータスバーの背景色・ロゴ設定 [en] status bar color・logo setting.
		String color = CoreData.get("statusBarColor", CoreData.get("status_bar_color"));
		// statusBarColor is read with status_bar_color as its default. The comparison is null-safe
		// and ignores case, so "White" also selects the white drawables, while any other value or
		// no value picks the black ones.
		if( color != null && color.toLowerCase().equals("white") ){
			setBackgroundResource(R.drawable.webview_sb_w_bg);
			greeLogo.setBackgroundResource(R.drawable.webview_sb_w_logo);
		}else{
			setBackgroundResource(R.drawable.webview_sb_b_bg);
			greeLogo.setBackgroundResource(R.drawable.webview_sb_b_logo);   //[ja] 背景指定 [en] specify background
		}

		// The logo sits at the left with a 5-unit left margin and 2-unit top and bottom margins,
		// all scaled the same way as its size.
		LayoutParams layputParams = new LayoutParams((int)(LOGO_GREE_WIDTH * scale), (int)(LOGO_GREE_HEIGHT * scale), Gravity.LEFT);
		layputParams.setMargins((int)(LOGO_PADDING_LEFT * scale), (int)(PADDING_VERTICAL * scale), 0, (int)(PADDING_VERTICAL * scale));
		addView(greeLogo, layputParams);
	}

	/**
	 * [ja]ボタンを取得します
	 * [en] Get button.
	 */
	private View getButtonObj(Buttons buttonType){

		View btn = null;

		// Both enum constants are handled, so a null result only happens if the enum grows without
		// a new case here.
		switch(buttonType){
			case BOARD:
				btn = mBoardButton;
				break;
			case Notification:
				btn = mNotificationButton;
				break;
		}
		return btn;
	}

	/**
	 * [ja]ボタンを設定します
	 * [en] Set button.
	 */
	private void setRightButton(Buttons buttonType){
		// Removing the old view first keeps one view per slot, and it matters because adding a
		// view that already has a parent throws.
		if(mRightButton != null){
			removeView(mRightButton);
		}
		mRightButton = getButtonObj(buttonType);
		setButton(mRightButton, Gravity.RIGHT | Gravity.CENTER_VERTICAL, PADDING_HORIZONTAL, PADDING_HORIZONTAL, PADDING_VERTICAL, PADDING_VERTICAL);
	}

	private void setSecondRightButton(Buttons buttonType){
		if(mSecondRightButton != null){
			removeView(mSecondRightButton);
		}
		mSecondRightButton = getButtonObj(buttonType);
		// The 50-unit right margin clears the outer button, which takes 10 units of margin plus 30
		// of width, so the two buttons end up 10 units apart: at scale 2.0, 20 pixels.
		setButton(mSecondRightButton, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 50, PADDING_VERTICAL, PADDING_VERTICAL);
	}

	/**
	 * [ja]ボタンを整列します
	 * [en] Align button.
	 */
	private void setButton(View button, int gravity, int leftPadding, int rightPadding, int topPadding, int bottomPadding) {
		float scale = WebViewAppUtil.getDisplayScale(getContext());

		LayoutParams layputParams = new LayoutParams((int)(BUTTON_WIDTH * scale), (int)(BUTTON_HEIGHT * scale), gravity);
		layputParams.setMargins((int)(leftPadding * scale), (int)(topPadding * scale), (int)(rightPadding * scale), (int)(bottomPadding * scale));
		addView(button, layputParams);
	}

}
