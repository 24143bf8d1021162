/*
 * Shows a pre-login screen whose form is chosen by the loginType setting, and starts authorization
 * through Authorizer. It finishes with RESULT_OK once the user is authorized, or with
 * RESULT_CANCELED on cancel or an unusable setting. onCreate builds the view: the default type
 * uses a native layout with guest and sign-in controls, while types 2 to 4 first load a
 * configurable layout and background, then attach buttons, a tap area, or an immediate background
 * login. Type 4 runs authorization and a readiness signal (a tap or a 5-second timer) side by
 * side, and the activity lock makes the later of the two finish the activity. Failed attempts make
 * the buttons and tap area usable again so the user can retry.
 */
package net.talveren.asdk.webview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.talveren.asdk.core.RR;

import java.util.Locale;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.auth.Authorizer.AuthorizeListener;
import net.talveren.asdk.api.auth.Authorizer.UpdatedLocalUserListener;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.core.ui.GreeWebViewUtil;
import net.talveren.asdk.core.util.CoreData;

import org.json.JSONObject;

public final class WebViewAppLoginActivity extends Activity {
    private static final int FP = android.view.ViewGroup.LayoutParams.FILL_PARENT;

    /**
     * Parsed from the upper-cased loginType setting in onCreate; TYPE1 closes the screen at once
     * with RESULT_CANCELED, and a name not listed here also cancels.
     */
    enum LoginType {
        TYPE1,
        TYPE2,
        TYPE3,
        TYPE4,
        DEFAULT
    }

    /**
     * This is a private LoginUserGrade class for WebViewAppLoginActivity.
     * <br>LITE: value = 1
     * <br>NORMAL: value = 2
     */
    enum LoginUserGrade {
        LITE(1),
        NORMAL(2);

        /**
         * Integer passed as the user grade argument to Authorizer.authorize.
         */
        int mUserGrade;
        int getValue(){
            return mUserGrade;
        }
        LoginUserGrade(int usergrade){
            mUserGrade = usergrade;
        }
    }

    /**
     * Error dialog built when the type-4 authorization fails and held until readyToLogin shows it;
     * success clears it so a stale failure is not shown after a later login.
     */
    private AsyncErrorDialog mAsyncErrorDialog;
    /**
     * Set by readyToLogin; with mLoggedIn it forms the two halves of the type-4 handshake, read
     * and written under the activity lock.
     */
    private boolean mReadyToLogin = false;
    /**
     * Set when the type-4 background authorization succeeds; if readyToLogin runs afterwards,
     * readyToLogin finishes the activity itself.
     */
    private boolean mLoggedIn = false;
    /**
     * Set when the type-4 authorization fails, so that the next readyToLogin starts
     * callAuthorizeAsync again.
     */
    private boolean mNeedToRetry = false;

    /**
     * True from the start of callAuthorize until its onError runs or the window regains focus; the
     * guest and normal click listeners ignore clicks while it is set, so a double tap starts only
     * one authorization.
     */
    private boolean inAuth = false;
    /**
     * Touch target used by types 3 and 4; it stays null for the other types, which is why the
     * error and ready paths check it.
     */
    private View mTapArea = null;
    private TextView mTouTxt = null;
    private TextView mTouLink = null;

    /**
     * Set only for type 2, and null when the matching showGuestButton or showNormalButton setting
     * is off; the error and ready paths make them clickable again.
     */
    private Button mGuestButton = null;
    private Button mNormalButton = null;

    /**
     * Both login click listeners make the terms-of-use texts unclickable, even when an
     * authorization is already running and the click is ignored.
     */
    private OnClickListener mOnClickListenerNormal = new OnClickListener() {
        public void onClick(View v) {
            if(!inAuth){
                callAuthorize(LoginUserGrade.NORMAL);
            }
            disableTouClickable();
        }
    };

    private OnClickListener mOnClickListenerGuest = new OnClickListener() {
        public void onClick(View v) {
            if(!inAuth){
                callAuthorize(LoginUserGrade.LITE);
            }
            disableTouClickable();
        }
    };

    /**
     * Type-3 tap handler. It detaches itself before authorizing so the rest of the gesture (later
     * move or up events) cannot start a second request; the error callbacks reattach it. Returning
     * true consumes the event.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            mTapArea.setOnTouchListener(null);
            disableTouClickable();
            callAuthorize();
            return true;
        }
    };

    /**
     * Opens the address from Authorizer.getTosUrl in the native browser, passed under the key URL;
     * if putting it into the JSON fails, an empty object is passed instead.
     */
    private OnClickListener mOnClickListenerTou = new OnClickListener() {
        public void onClick(View v) {
            JSONObject params = new JSONObject();
            try {
                params.put("URL", Authorizer.getTosUrl());
            } catch (Exception e) {
                // nothing to do
            }

            disableTouClickable();

            GreeWebViewUtil.launchNativeBrowser(WebViewAppLoginActivity.this, params);
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Check login type
        LoginType type;
        // Upper-cased with Locale.US so a value such as "type2" matches TYPE2 under any device
        // locale; a missing setting falls back to DEFAULT.
        try {
            type = LoginType.valueOf(CoreData.get("loginType", LoginType.DEFAULT.name()).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            // An unknown login type is an unusable setting.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Layout setting
        switch (type) {
        // TYPE1 shows nothing and returns RESULT_CANCELED at once.
        case TYPE1:{
            WebViewAppLoginActivity.this.setResult(RESULT_CANCELED);
            WebViewAppLoginActivity.this.finish();
        }break;
        // preProcInflateImage must run first: it calls setContentView, and each post-processing
        // step looks up views in that layout.
        case TYPE2:{
            // Inflate image and modify view
            @SuppressWarnings("unused")
            View v = preProcInflateImage();
            postProcType2();
        }break;
        case TYPE3:{
            // Inflate image and modify view
            @SuppressWarnings("unused")
            View v = preProcInflateImage();
            postProcType3();
        }break;
        case TYPE4:{
            // Inflate image and modify view
            @SuppressWarnings("unused")
            View v = preProcInflateImage();
            postProcType4();
        }break;
        default:{
            // Native layout: the button logs in as a guest at LITE grade, and the sign-in text
            // logs in at NORMAL grade.
            setContentView(R.layout.webviewapp_native_login_layout);
            Button btn =  (Button)findViewById(R.id.webviewapp_native_login_btn);
            btn.setOnClickListener(mOnClickListenerGuest);
            TextView login =  (TextView)findViewById(R.id.webviewapp_native_login_sign_in_txt);
            login.setOnClickListener(mOnClickListenerNormal);

            // Type is DEFAULT here, so setTouView only shows the link and skips the colour
            // settings.
            setTouView(type);
        }
        }

        // Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
        // keeps the terms-of-use view hidden; for DEFAULT this calls setTouView a second time with
        // the same result.
        Boolean showTou = Boolean.valueOf(CoreData.get("showTermsOfUse", "false"));
        if(showTou){
            setTouView(type);
        }
    }

    /**
     * Adds a full-size, centre-cropped image of the named drawable, resolved by name through
     * RR.drawable, to parent.
     */
    private void setImageView(FrameLayout parent, String image_resource){
        ImageView imageView = new android.widget.ImageView(WebViewAppLoginActivity.this);
        imageView.setImageResource(RR.drawable(image_resource));
        imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FP, FP);
        lp.gravity = Gravity.CENTER;
        parent.addView(imageView, lp);
    }

    private View preProcInflateImage() {
        String loginBackground =
            CoreData.get("loginBackground", "R.layout.webviewapp_login_layout");

        if(loginBackground.startsWith("R.layout.")){
            setContentView(RR.layout(loginBackground.substring("R.layout.".length())));
        }else if(loginBackground.startsWith("@layout/")){
            setContentView(RR.layout(loginBackground.substring("@layout/".length())));
        }else {
            setContentView(R.layout.webviewapp_login_layout);
        }

        FrameLayout loginBackgroundFrame =
            (FrameLayout)findViewById(R.id.loginImageFrame);

        // Both sides of | are evaluated, with the same result as ||.
        if (loginBackground.startsWith("http://")|
            loginBackground.startsWith("https://")) {
            WebView webview =
                new WebView(WebViewAppLoginActivity.this);
            // Giving the WebView any WebViewClient keeps links followed in the page inside this
            // WebView instead of handing them to another app.
            webview.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            webview.loadUrl(loginBackground);

            loginBackgroundFrame.addView(webview, new FrameLayout.LayoutParams(FP, FP));
        } else if (loginBackground.startsWith("@drawable/")) {
            setImageView(loginBackgroundFrame, loginBackground.substring("@drawable/".length()));
        } else if (loginBackground.startsWith("R.drawable.")) {
            setImageView(loginBackgroundFrame, loginBackground.substring("R.drawable.".length()));
        } else if (loginBackground.startsWith("R.layout.") ||
                   loginBackground.startsWith("@layout/")) {
            // Do nothing
        } else {
            // The screen ends with RESULT_CANCELED, but the caller still goes on to its
            // type-specific post-processing.
            WebViewAppLoginActivity.this.setResult(RESULT_CANCELED);
            WebViewAppLoginActivity.this.finish();
        }
        return new View(this);
    }

    /**
     * Shows the terms-of-use block only if the current layout contains one. For types other than
     * DEFAULT it also colours the plain text and the link from TermsOfUseTextColor and
     * TermsOfUseLinkColor, which Color.parseColor must accept, for example #FFFFFF. This is the
     * only place that sets mTouTxt and mTouLink.
     */
    private void setTouView(LoginType type) {
        View tou = findViewById(R.id.webviewapp_native_login_tou);
        if (tou != null) {
            tou.setVisibility(View.VISIBLE);
            tou.setOnClickListener(mOnClickListenerTou);
            if(!type.equals(LoginType.DEFAULT)){
                String txtColor = CoreData.get("TermsOfUseTextColor", "#FFFFFF");
                String linkColor = CoreData.get("TermsOfUseLinkColor", "#00BEEB");
                mTouTxt = (TextView)findViewById(R.id.webviewapp_native_login_tou_txt1);
                mTouTxt.setTextColor(Color.parseColor(txtColor));

                mTouLink = (TextView)findViewById(R.id.webviewapp_native_login_tou_txt2);
                mTouLink.setTextColor(Color.parseColor(linkColor));
            }
        }
    }

    /**
     * Does nothing for fields that setTouView never set, so it can be called on every layout type.
     */
    private void disableTouClickable() {
        if (this.mTouTxt != null) {
            this.mTouTxt.setClickable(false);
        }
        if (this.mTouLink != null){
            this.mTouLink.setClickable(false);
        }
    }

    /**
     * Regaining focus, for example after an authorization screen or the browser closes, clears
     * inAuth and hides the loading indicator so the login controls work again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            inAuth = false;
            this.stopLoadingIndicator();
        }
    }

    /**
     * Configures one type-2 login button from settings whose names contain prefix; for example,
     * prefix "Guest" reads showGuestButton, loginGuestButtonImage and loginGuestButtonText.
     * Callers store the result so the error and ready paths can test it for null.
     */
    private Button updateLoginButton(int rid, String prefix, OnClickListener listener) {
        // Get Button
        Button button =
            (Button)findViewById(rid);

        // If show(Guest|Normal)Button is false then set invisible it and return null.
        // Otherwise update and return button.
        Boolean showButon = Boolean.valueOf(CoreData.get("show"+prefix+"Button", "false"));
        if(!showButon) {
            try{
                // The catch covers a layout that lacks this button id.
                button.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            button = null;
        } else {
            // Set from loginXxxButtonXxx setting
            String buttonImage = CoreData.get("login"+prefix+"ButtonImage", null);
            String buttonText = CoreData.get("login"+prefix+"ButtonText", null);
            String buttonTextSize = CoreData.get("login"+prefix+"ButtonTextSize", null);
            String buttonTextColor = CoreData.get("login"+prefix+"ButtonTextColor", "#FFFFFF");
            String buttonTextShadowColor = CoreData.get("login"+prefix+"ButtonTextShadowColor", "#1188AA");
            String buttonTextShadowOffset = CoreData.get("login"+prefix+"ButtonTextShadowOffset", "-1,-1");
            String buttonTextShadowRadius = CoreData.get("login"+prefix+"ButtonTextShadowRadius", "1.0");
            // The offset is split at the first comma: "-1,-1" gives pos 2, x parsed from "-1" and
            // y from "-1". Without a comma pos is -1, substring throws, and the catch below
            // absorbs it.
            int pos = buttonTextShadowOffset.indexOf(',');

            // All styling shares one try and the shadow is parsed first, so a bad shadow or colour
            // value skips the image, text, colour and size settings that follow it.
            try {
                float radius = Float.parseFloat(buttonTextShadowRadius);
                float shadow_x = Float.parseFloat(buttonTextShadowOffset.substring(0, pos));
                float shadow_y = Float.parseFloat(buttonTextShadowOffset.substring(pos+1));
                button.setShadowLayer(radius, shadow_x, shadow_y, Color.parseColor(buttonTextShadowColor));

                if(buttonImage != null){
                    // Only an @drawable/ prefix is stripped; any other value goes to RR.drawable
                    // as it stands.
                    if(buttonImage.startsWith("@drawable/")){
                        buttonImage = buttonImage.substring("@drawable/".length());
                    }
                    button.setBackgroundResource(
                            RR.drawable(buttonImage));
                }

                if(buttonText != null){
                    // An @string/ value names a string resource, so "@string/guest" sets resource
                    // guest; any other value is shown literally.
                    if(buttonText.startsWith("@string/")){
                        button.setText(RR.string(buttonText.substring("@string/".length())));
                    }else{
                        button.setText(buttonText);
                    }
                }
                button.setTextColor(Color.parseColor(buttonTextColor));
                if(buttonTextSize != null) {
                    // The size is in sp, as TextView.setTextSize(float) interprets it.
                    button.setTextSize(Float.parseFloat(buttonTextSize));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                // Attached outside the styling try so the button still logs in when its styling
                // settings fail to parse.
                button.setOnClickListener(listener);
            } catch (NullPointerException e) {
            }
        }
        return button;
    }

    /**
     * Type 2: the guest button authorizes at LITE grade and the normal one at NORMAL; storing the
     * results lets failures and readyToLogin make them clickable again.
     */
    private void postProcType2() {
        mGuestButton = updateLoginButton(R.id.webviewAppGuestLoginButton, "Guest", mOnClickListenerGuest);
        mNormalButton = updateLoginButton(R.id.webviewAppNormalLoginButton, "Normal", mOnClickListenerNormal);
    }

    /**
     * Type 3: the login buttons are hidden and a touch on tapArea authorizes at the grade from
     * loginUserGrade. The catch covers layouts lacking the button ids, but tapArea itself must
     * exist.
     */
    private void postProcType3() {
        try{
            findViewById(R.id.webviewAppGuestLoginButton).setVisibility(View.GONE);
            findViewById(R.id.webviewAppNormalLoginButton).setVisibility(View.GONE);
        } catch(NullPointerException e){
        }
        mTapArea = findViewById(R.id.tapArea);
        mTapArea.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Second half of the type-4 handshake, reached from a tap or the timer thread and synchronized
     * with onAuthorized in callAuthorizeAsync. It shows the loading indicator, detaches the tap
     * handler and marks readiness. If login already succeeded it finishes with RESULT_OK;
     * otherwise the later onAuthorized does. A stored error dialog is shown once, and a failed
     * attempt is restarted.
     */
    synchronized void readyToLogin() {
        this.showLoadingIndicator();
        if (this.mTapArea != null) {
            this.mTapArea.setOnTouchListener(null);
        }
        if(this.mGuestButton != null){
            this.mGuestButton.setClickable(true);
        }
        if(this.mNormalButton != null){
            this.mNormalButton.setClickable(true);
        }
        this.mReadyToLogin = true;
        if (this.mLoggedIn) {
            setResult(RESULT_OK);
            finish();
        }
        if (this.mAsyncErrorDialog != null) {
            this.mAsyncErrorDialog.show();
            this.mAsyncErrorDialog = null;
            this.stopLoadingIndicator();
        }
        // Retry an authorization that failed earlier.
        if( mNeedToRetry ) {
            mNeedToRetry = false;

            // Posted to the UI thread because this method can run on the timer thread.
            this.runOnUiThread(new Runnable() {
                public void run() {
                    callAuthorizeAsync();
                }
            });
        }
    }

    /**
     * Type 4: the LITE authorization starts at once while the screen is shown. A tap and a timer
     * five seconds later both call readyToLogin; the first call removes the tap handler, and the
     * timer still makes its call afterwards.
     */
    private void postProcType4() {
        try{
            findViewById(R.id.webviewAppGuestLoginButton).setVisibility(View.GONE);
            findViewById(R.id.webviewAppNormalLoginButton).setVisibility(View.GONE);
        } catch(NullPointerException e){
        }
        mTapArea = findViewById(R.id.tapArea);
        callAuthorizeAsync();

        mTapArea.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                readyToLogin();
                return true;
            }
        });

        new Thread() {
            public void run() {
                try {
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                readyToLogin();
            }
        }.start();

    }

    /**
     * Background authorization used by type 4, always at LITE grade. Its outcomes are recorded for
     * readyToLogin rather than acted on directly: success sets mLoggedIn, and failure stores an
     * error dialog and a retry flag. Cancel ends the screen at once.
     */
    private void callAuthorizeAsync() {
        Authorizer.authorize(this, new AuthorizeListener() {
            @Override
            public void onAuthorized() {
                // Checked and set under the same lock as readyToLogin, so the later of the two, in
                // either order, finishes with RESULT_OK.
                synchronized (WebViewAppLoginActivity.this) {
                    WebViewAppLoginActivity.this.mLoggedIn = true;
                    if (WebViewAppLoginActivity.this.mReadyToLogin) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    WebViewAppLoginActivity.this.mAsyncErrorDialog = null;
                }
            }

            @Override
            public void onCancel() {
                WebViewAppLoginActivity.this.setResult(RESULT_CANCELED);
                WebViewAppLoginActivity.this.finish();
            }

            @Override
            public void onError() {
                // The indicator is showing only after readyToLogin has run, so it is hidden only
                // in that case.
                if (WebViewAppLoginActivity.this.mReadyToLogin) {
                    WebViewAppLoginActivity.this.stopLoadingIndicator();
                }
                synchronized (WebViewAppLoginActivity.this) {
                    if (AsyncErrorDialog
                            .shouldShowErrorDialog(WebViewAppLoginActivity.this)) {
                        WebViewAppLoginActivity.this.mAsyncErrorDialog =
                            new AsyncErrorDialog(WebViewAppLoginActivity.this);
                    }
                    // The next readyToLogin call restarts the attempt through callAuthorizeAsync.
                    mNeedToRetry = true;
                }
                if(WebViewAppLoginActivity.this.mGuestButton != null){
                    WebViewAppLoginActivity.this.mGuestButton.setClickable(true);
                }
                if(WebViewAppLoginActivity.this.mNormalButton != null){
                    WebViewAppLoginActivity.this.mNormalButton.setClickable(true);
                }
                if (WebViewAppLoginActivity.this.mTapArea != null) {
                    // Reattaches the type-3 handler, which starts callAuthorize with the
                    // loginUserGrade setting rather than calling readyToLogin.
                    WebViewAppLoginActivity.this.mTapArea.setOnTouchListener(mOnTouchListener);
                }
            }
        }, new UpdatedLocalUserListener() {
            @Override
            public void onUpdateLocalUser() {
            }
        }, LoginUserGrade.LITE.getValue());
    }

    /**
     * Posted to the UI thread so the type-4 timer thread can call it. The overlay fades from
     * transparent to half opacity over 500 ms, and setFillAfter holds it at 0.5; the catch covers
     * layouts without the loading frame or icon.
     */
    private void showLoadingIndicator() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try{
                    FrameLayout fl = (FrameLayout) findViewById(R.id.webviewAppLoginLoadingFrame);
                    ProgressBar pb = (ProgressBar) findViewById(R.id.webviewAppLoginLoadingIcon);

                    fl.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.VISIBLE);

                    AlphaAnimation anim = new AlphaAnimation(0.0f, 0.5f);
                    anim.setFillAfter(true);
                    anim.setDuration(500);
                    fl.startAnimation(anim);
                } catch(NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted to the UI thread like showLoadingIndicator; it removes the fade animation from the
     * overlay before hiding the overlay and icon.
     */
    private void stopLoadingIndicator() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                try{
                    FrameLayout fl = (FrameLayout) findViewById(R.id.webviewAppLoginLoadingFrame);
                    ProgressBar pb = (ProgressBar) findViewById(R.id.webviewAppLoginLoadingIcon);

                    fl.setAnimation(null);
                    fl.setVisibility(View.GONE);
                    pb.setVisibility(View.GONE);
                } catch(NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Interactive authorization for the default type and types 2 and 3. Unlike callAuthorizeAsync,
     * success and cancel finish the activity directly, and an error shows its dialog right away,
     * then re-enables the buttons and tap area for another try.
     */
    private void callAuthorize(LoginUserGrade userGrade){
        inAuth = true;
        this.showLoadingIndicator();
        Authorizer.authorize(this, new AuthorizeListener() {
            @Override
            public void onAuthorized() {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onCancel() {
                WebViewAppLoginActivity.this.setResult(RESULT_CANCELED);
                WebViewAppLoginActivity.this.finish();
            }

            @Override
            public void onError() {
                inAuth = false;
                WebViewAppLoginActivity.this.stopLoadingIndicator();
                if (AsyncErrorDialog
                        .shouldShowErrorDialog(WebViewAppLoginActivity.this)) {
                    AsyncErrorDialog adialog =
                        new AsyncErrorDialog(WebViewAppLoginActivity.this);
                    adialog.show();
                }
                if(WebViewAppLoginActivity.this.mGuestButton != null){
                    WebViewAppLoginActivity.this.mGuestButton.setClickable(true);
                }
                if(WebViewAppLoginActivity.this.mNormalButton != null){
                    WebViewAppLoginActivity.this.mNormalButton.setClickable(true);
                }
                if (WebViewAppLoginActivity.this.mTapArea != null) {
                    WebViewAppLoginActivity.this.mTapArea.setOnTouchListener(mOnTouchListener);
                }
            }
        }, new UpdatedLocalUserListener() {
            @Override
            public void onUpdateLocalUser() {
            }
        }, userGrade.getValue());
    }

    /**
     * Reads loginUserGrade, default LITE, upper-cased so "normal" selects NORMAL with grade value
     * 2; the value must name LITE or NORMAL, because valueOf throws IllegalArgumentException for
     * any other name.
     */
    private void callAuthorize(){
        LoginUserGrade userGrade =
            LoginUserGrade.valueOf(CoreData.get("loginUserGrade",
                    LoginUserGrade.LITE.name()).toUpperCase(Locale.US));
        callAuthorize(userGrade);
    }
}
