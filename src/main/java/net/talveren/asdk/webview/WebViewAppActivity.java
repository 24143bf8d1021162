/*
 * Hosts a web application in a WebViewAppWebView. It signs the user in before the first load, then
 * opens either a deep link from the launch intent or the home URL. onCreate picks the layout from
 * the "enableInlineFrame" setting, wires JavaScript bridges, cookies and the WebView clients,
 * registers for login events and screen broadcasts, and calls authLogin, which leads through
 * authorization or a login activity to startWebApplication. Page commands reach OnCommandListener,
 * which drives the navigation bar, deposit, logout and upgrade flows and hands music and
 * sound-effect work to two looper threads of their own. Music state lives in mSoundManager,
 * isSleep and isActivityBackground, which lifecycle callbacks and the screen receiver change only
 * by posting to the music thread. In no-iframe mode a NativeFooter built from downloaded settings
 * sits under the page and refreshes its banner on a third looper thread.
 */
package net.talveren.asdk.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreePlatformListener;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.CloseMessage;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.Session;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.dashboard.DashboardActivity;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.wallet.Deposit;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives page-start, page-finish and login-result callbacks from the WebViewAppWebViewClient
 * wired in setUpWebView, and builds the image context menu for long presses on the WebView.
 */
public class WebViewAppActivity extends Activity implements
		View.OnCreateContextMenuListener,
		WebViewAppWebViewClient.OnWebViewClientListener {

	private static final String TAG = WebViewAppActivity.class.getSimpleName();
	private final String GREEAPP_SCHEME = "greeapp"
			+ CoreData.get("applicationId") + "://start";
	private final String GREEAPPOPEN_SCHEME = "greeappopen"
			+ CoreData.get("applicationId") + "://start";

	/**
	 * Caps concurrent sound effects: startSoundEffect scans exactly this many slots and answers
	 * "exceeded SE channels" when none of them is free.
	 */
	private final int WA_MAX_SE_MANAGER = 4;
	// Sound entity
	private WebViewAppSoundManager mSoundManager = null;
	/**
	 * Effect players indexed by slot. A slot counts as free when it is null or when its manager no
	 * longer holds a MediaPlayer, and stopSoundEffect nulls every slot.
	 */
	private WebViewAppSoundManager[] mSEManagers = new WebViewAppSoundManager[WA_MAX_SE_MANAGER];
	/**
	 * Screen-off flag, written and read only inside runnables on the music handler thread; while
	 * it is true, the onPause and onResume runnables leave the music alone.
	 */
	private boolean isSleep = false;
	/**
	 * Set true by onPause and false by onResume, both on the music thread. The user-present
	 * receiver fades music back in only while it is false, so unlocking while another screen is in
	 * front keeps the music paused.
	 */
	private boolean isActivityBackground = false;

	// Random request code for the login screen.
	private static final int WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN = 5 + (int) (Math
			.random() * (Integer.MAX_VALUE - 5));
	// Request code of the popup that returns a CloseMessage
	private static final int REQUEST_CODE_OPEN_URL = 1;
	// Thread handler
	private Handler mUiHandler = null;
	// Animation
	private Animation mAnimation = null;

	// WebView
	protected WebViewAppWebView mWebView = null;
	// StatusBar
	protected WebViewAppStatusBar mWebViewStatusBar = null;

	// Current URL viewer
	protected TextView mCurrentUrlViewer = null;
	// Status button view and progress view
	private View mDashboardFrame;
	/**
	 * Centered spinner added over the root layout by setUpProgress; page start and finish show and
	 * hide it only when the native footer exists.
	 */
	private ProgressBar mLoadingProg;

	// Geolocation Permissions Prompt
	protected GeolocationPermissionsPrompt mPrompt = null;

	// Navigation Button Manager
	// You can replace this button manager class with inherited class.
	protected WebViewAppNavigationButtonManager mNaviButtonManager = null;

	// Sleep control
	private boolean mIsEnableStopJSTimerInBackground = Boolean
			.parseBoolean(CoreData.get(
					"enableStopJSTimerInBackground", "false"));

	/**
	 * True when "enableInlineFrame" is "false". It selects the no-iframe layout, the native
	 * footer, the scroll bridge, back navigation on popup reload and the iframe cookie value.
	 */
	private boolean isNoIframe = false; // Do iframe emulation..

	/**
	 * Name under which the popup-reload bridge object is exposed to page JavaScript.
	 */
	private final String GREEAPP_PLATFORM_JAVASCRIPT_INTERFACE = "GreePlatformSDK";

	/**
	 * Handler of a dedicated looper thread that runs all background-music work, so mSoundManager
	 * is changed from that one thread. It is assigned inside the thread after it starts, so it can
	 * still be null just after onCreate; the lifecycle callbacks test it before posting.
	 */
	private Handler soundBgmEventHandler;
	/**
	 * Handler of a second looper thread reserved for sound-effect commands and slot cleanup, kept
	 * apart from the music thread so effect work never waits behind music work.
	 */
	private Handler soundSeEventHandler;

	/**
	 * Listener registered with TaskEventDispatcher in onCreate; it turns login and logout events
	 * into changes of isLogin and a fresh start of the web app.
	 */
	private GreePlatformListener.TaskEventListener mLogoutListener = null;
	/**
	 * Whether the web app has started for a logged-in user. startWebApplication sets it when it
	 * loads the home URL, and the event listener flips it, so one login event restarts the app
	 * only once.
	 */
	private boolean isLogin = false;
	/**
	 * True while a deposit popup launched by a page command is open. It blocks a second launch and
	 * makes the next regained window focus run the saved page callback.
	 */
	private boolean isDeposit = false;

	public WebViewAppActivity() {
	}

	/**
	 * Order matters here. isNoIframe must be read before the layout is chosen, the views must
	 * exist before the JavaScript bridges and WebView setup, and authLogin runs late so the first
	 * page load already has cookies and clients in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GreePlatform.activityOnCreate(this, true);

		isNoIframe = !Boolean.valueOf(CoreData.get("enableInlineFrame", "true"));

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int layout_id = getWebViewAppLayoutResource();

		setContentView(layout_id);

		mWebView = (WebViewAppWebView) findViewById(R.id.webView);

		// Bridge object for page JavaScript. Its method is called on a WebView background thread,
		// so the work is posted to the UI handler.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void onReloadPopupLocal() {
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						// In no-iframe mode a reload request first steps back in history. With no
						// history, or in iframe mode, startWebApplication loads the deep-link or
						// home URL again.
						if (isNoIframe) {
							if (mWebView.canGoBack()) {
								mWebView.goBack();
							} else {
								startWebApplication();
							}
						} else {
							startWebApplication();
						}
					}
				});
			}
		}, GREEAPP_PLATFORM_JAVASCRIPT_INTERFACE);

		mWebViewStatusBar = (WebViewAppStatusBar) this
				.findViewById(R.id.webviewapp_statusbar);

		// A value from 1 to 8 swaps the standard status bar for a small status button built by the
		// helper; 0 or any other number keeps the bar. Integer.valueOf throws
		// NumberFormatException if the setting is not a number.
		int use_small_status_bar = Integer.valueOf(CoreData.get("useSmallStatusBar", "0"));

		if (use_small_status_bar > 0 && use_small_status_bar < 9) {
			// A missing layout root or button view surfaces as NullPointerException; it is only
			// printed, and onCreate carries on.
			try {
				FrameLayout layoutRoot = (FrameLayout) findViewById(R.id.layout_root);
				mDashboardFrame = WebViewAppCustomStatusBarHelper.getStatusButtonView(this, use_small_status_bar, mWebView);
				layoutRoot.addView(mDashboardFrame);
				mWebViewStatusBar.setVisibility(false);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		mCurrentUrlViewer = (TextView) findViewById(R.id.currentUrl);
		setUpProgress();

		// Created on the UI thread, so runnables posted here from JavaScript bridges and auth
		// callbacks touch views on the UI thread.
		mUiHandler = new Handler();
		// Cookies are set before the first load so the server sees the iframe mode, version and
		// name with the very first request.
		setWebViewCookie();

		if (isNoIframe) {
			// The footer constructor needs the no-iframe layout already inflated, and it starts
			// its own looper thread.
			mFooter = new NativeFooter();
			DisplayMetrics mt = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(mt);
			// scaledDensity converts the offsets the page reports into screen pixels for scrollTo;
			// for example, an offset of 100 at a density of 2.0 scrolls to 200.
			mDensity = mt.scaledDensity;
			mScroll = (ScrollView) findViewById(R.id.webviewapp_scroll);

			// Forwards only the finger-up event to the footer lines while one is pressed, so a
			// line touched inside the scroll view gets its normal colors back. Returning false
			// lets the ScrollView still handle the touch.
			mScroll.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (mFooter.isTextLineDown()
							&& event.getAction() == MotionEvent.ACTION_UP) {
						mFooter.notifyTouchAction(event);
					}
					return false;

				}
			});

			// Page-side scroll bridge used in no-iframe mode, where the page is scrolled by a
			// native ScrollView rather than by itself.
			mWebView.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void onElementOffsetTop(final int position) {
					// Called off the UI thread, so the scroll itself goes through runOnUiThread.
					if (mScroll != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mScroll.scrollTo(0, (int) (position * mDensity));
							}
						});
					}
				}
				
				@JavascriptInterface
				public void onBodyScrollHeight(int height) {
					mScrollMax = height;
				}
					
			}, "noiframeScroll");
		}

		setUpWebView();

		// Outside production the current URL is shown, so each page load can be followed on
		// screen.
		if (Url.isProduction() != true) {
			mCurrentUrlViewer.setVisibility(View.VISIBLE);
		}

		// Long presses on the WebView now reach onCreateContextMenu.
		registerForContextMenu(mWebView);

		// The navigation bar starts hidden; initNavigationButtonManager or the
		// "show_wa_navigation_bar" page command makes it visible.
		setNavigationbarVisibility(false, false);
		mLogoutListener = new GreePlatformListener.TaskEventListener() {
			@Override
			public void onEvent(Map<String, Object> map) {
				// The isLogin checks make each event act only on a real change. Logout just clears
				// the flag; login while logged out clears history, resets cookies and restarts
				// through authLogin.
				if (isLogin == true && Authorizer.EVENT_LOGOUT == GreePlatformListener.getEventType(map)) {
					isLogin = false;
				} else if (isLogin == false && Authorizer.EVENT_LOGIN == GreePlatformListener.getEventType(map)) {
					isLogin = true;
					mWebView.clearHistory();
					setWebViewCookie();
					authLogin();
				}
			}
		};
		// Registered before authLogin runs, so a login completed during that flow is already seen
		// by the listener.
		Injector.getInstance(TaskEventDispatcher.class).registerTaskEventListener(mLogoutListener, true);
		authLogin();

		//BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		// Unlock and screen-off drive isSleep and the music fade-in in mReceiver; ACTION_SCREEN_ON
		// is received but does nothing there.
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, filter);

		// Starts a looper thread whose handler serializes music work; onDestroy posts a runnable
		// that stops the music and quits this looper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				soundBgmEventHandler = new Handler();
				Looper.loop();
			}
		}).start();

		// Same pattern for sound effects, so a slow effect start does not hold up music commands.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				soundSeEventHandler = new Handler();
				Looper.loop();
			}
		}).start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the footer's periodic banner refresh while the activity is in the background.
		if (mFooter != null && mFooter.FooterHandler != null) {
			mFooter.FooterHandler.sendEmptyMessage(mFooter.LOOP_STOP);
		}
		if (soundBgmEventHandler != null) {
			soundBgmEventHandler.post(new Runnable() {
				@Override
				public void run() {
					isActivityBackground = true;
					if (mSoundManager != null && isSleep == false) {
						// Stores the current left and right volumes as the fade-in target, so
						// onResume can fade up from zero back to the same level instead of to full
						// volume.
						mSoundManager.soundSetFadeInTargetVolume(mSoundManager.getCurrentLeftVolume(),
															mSoundManager.getCurrentRightVolume());
						mSoundManager.setFadeOutDuration(1.0f);
						mSoundManager.soundFadeOut();
						mSoundManager.soundPause();
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the footer refresh. Unless the screen is off, the music resumes from silence
		// and fades in over one second; if the screen is off, the user-present broadcast does this
		// later.
		if (mFooter != null && mFooter.FooterHandler != null) {
			mFooter.FooterHandler.sendEmptyMessage(mFooter.LOOP_RESUME);
		}
		if (soundBgmEventHandler != null) {
			soundBgmEventHandler.post(new Runnable() {
				@Override
				public void run() {
					isActivityBackground = false;
					if (isSleep == false && mSoundManager != null) {
						mSoundManager.soundSetVolume(0.0f, 0.0f);
						mSoundManager.setFadeInDuration(1.0f);
						mSoundManager.soundResume();
						mSoundManager.soundFadeIn();
					}
				}
			});
		}
	}

	//update nativefooter
	private NativeFooter mFooter = null;
	/**
	 * Screen pixels per page pixel used by the offset bridge; it stays 1.0 in iframe mode.
	 */
	private float mDensity = 1.0f;
	private ScrollView mScroll = null;
	private int mScrollMax = 0;
	/**
	 * Set by any WebView touch and cleared at each page start. While it is set, onPageFinished
	 * keeps the scroll position, so a user who scrolled during a load is not sent back to the top.
	 */
	private boolean isScrolling = false;


	/**
	 * Listener callback for each page start. The scroll-flag reset and the spinner apply only when
	 * the native footer exists, which is only in no-iframe mode.
	 */
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		mWebViewStatusBar.onCountUpdate();
		mCurrentUrlViewer.setText(url);

		//update nativefooter
		if (mFooter != null) {
			isScrolling = false;
			showWebViewProgress();
		}

	}

	public final void onPageFinished(WebView view, String url) {
		//update nativefooter goto top.
		if (mFooter != null) {
			// A page with a fragment, such as "#news", is handed to getCallbackElement instead of
			// scrolling. Without a fragment the scroll view jumps to the top, unless
			// "enableScrollToTop" is false or the user already touched the page. A malformed URL
			// throws, and the exception is swallowed.
			mFooter.showFooter();
			hideWebViewProgress();

			try {
				String ref = new URL(url).getRef();
				if (ref != null) {
					mWebView.getCallbackElement(ref);
				} else if(Boolean.valueOf(CoreData.get("enableScrollToTop", "true"))
						&& (mScroll != null) && (!isScrolling)) {
					mScroll.scrollTo(0, 0);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Any failed login closes the activity.
	 */
	public final void onLoginError() {
		finish();
	}

	/**
	 * A cancelled login closes the activity as well.
	 */
	public final void onLoginCancel() {
		finish();
	}

	public void onLoginSuccess(String url) {
		// A null or empty redirect URL falls back to the deep link or home page.
		if(! TextUtils.isEmpty(url)) {
			mWebView.loadUrl(url);
		} else {
			startWebApplication();
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A deep link delivered to the running activity is loaded at once, but only if checkIntent
		// accepts it.
		checkIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result of a popup. Its CloseMessage may carry a callback URL, which is URL-encoded and
		// loaded inside the iframe wrapper. Missing data, a missing message or an empty callback
		// URL does nothing.
		if (requestCode == REQUEST_CODE_OPEN_URL) {
			if (resultCode == RESULT_OK) {
				CloseMessage msg;
				if (data != null)
					msg = (CloseMessage) data
							.getSerializableExtra("CloseMessage");
				else
					msg = null;

				if (msg != null) {

					String callbackMessage = msg.getData();
					String callbackurl = CloseMessage
							.getCallbackUrl(callbackMessage);
					if (!TextUtils.isEmpty(callbackurl)) {
						try {
							mWebView.loadUrl(WebViewAppInfo
									.getIframeUrl(URLEncoder.encode(callbackurl,
											"UTF8")));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else if (requestCode == WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN) {
			// The login activity had made this window invisible; on success it is shown again
			// before the app loads, and on any other result the activity closes.
			if (resultCode == RESULT_OK) {
				setVisible(true);
				startWebApplication();
			} else {
				// Failed to login, close this applicaton.
				finish();
			}
		}
	}

	private void openLoginScreen() {
		// open login screen to create new sessionId
		final String typestr = CoreData.get("loginType",
				WebViewAppLoginActivity.LoginType.DEFAULT.name());
		// The "loginType" setting is upper-cased with Locale.US before valueOf, so "type1" picks
		// TYPE1. A value naming no constant makes valueOf throw IllegalArgumentException.
		final WebViewAppLoginActivity.LoginType loginType = WebViewAppLoginActivity.LoginType
				.valueOf(typestr.toUpperCase(Locale.US));
		Intent intent = null;
		switch (loginType) {
		case TYPE1:
			callAuthorize();
			break;
		case DEFAULT:
		default:
			intent = new Intent(this, WebViewAppLoginActivity.class);
			startActivityForResult(intent, WEBVIEWAPPSDK_CUSTOM_AUTH_LOGIN);
			// The activity hides itself while the login activity is up; onActivityResult decides
			// whether it comes back or finishes.
			setVisible(false);
			break;
		}
	}

	private void callAuthorize() {
		// Platform authorization: success starts the web app, while an error or cancel finishes
		// the activity. Local user updates are ignored.
		Authorizer.authorize(this, new Authorizer.AuthorizeListener() {

			@Override
			public void onAuthorized() {
				startWebApplication();
			}

			@Override
			public void onError() {
				finish();
			}

			@Override
			public void onCancel() {
				finish();
			}

		}, new Authorizer.UpdatedLocalUserListener() {

			@Override
			public void onUpdateLocalUser() {
			}

		});
	}

	private void authLogin() {
		// Three outcomes: already authorized loads the app at once, a stored non-empty access
		// token retries authorization, and an empty token opens the login screen that
		// openLoginScreen selects.
		if (!Authorizer.isAuthorized()) {
			String atoken = Authorizer.getOAuthAccessToken();
			if (atoken.length() > 0) {
				callAuthorize();
			} else {
				openLoginScreen();
			}
		} else {
			startWebApplication();
		}
	}

	private void startWebApplication() {
		//update nativefooter
		if (isNoIframe) {
			// Footer settings start loading before the page, so the footer can appear as the first
			// page finishes.
			mFooter.loadFooter();
		}
		// A deep link in the activity's launch intent wins over the home page. Only the home-page
		// path sets isLogin here.
		if (!checkIntent(this.getIntent())) {
			mWebView.stopLoading();
			mWebView.loadUrl(getHomeUrl());	
			isLogin = true;
		}
	}

	/**
	 * Returns true only when the intent data starts with one of the app's prefixes and a
	 * "greeArgs" JSON extra holds a non-empty URL. That URL must also pass
	 * WebViewAppInfo.checkHttpScheme and checkPermittedURI; it is then loaded in the iframe
	 * wrapper. Every other case returns false and leaves the WebView untouched.
	 */
	private boolean checkIntent(Intent intent) {
		boolean result = false;
		if (intent == null) {
			return result;
		}
		final Uri intentData = intent.getData();
		if (intentData == null) {
			return result;
		}
		final String intentUri = intentData.toString();
		if (!(intentUri.startsWith(GREEAPP_SCHEME) || intentUri
				.startsWith(GREEAPPOPEN_SCHEME))) {
			return result;
		}

		String target_url = null;

		String greeArgs = intent.getStringExtra("greeArgs");
		if (greeArgs == null) {
			return result;
		}
		JSONObject json = null;
		// Malformed JSON is ignored and ends in a false result.
		try {
			json = new JSONObject(greeArgs);
		} catch (JSONException e) {
		}
		if (json != null) {
			try {
				// With {".url":"a","url":"b"} the later "url" check overwrites target_url, so "b"
				// is loaded; an empty "url" leaves ".url" in place.
				if (json.has(".url")
						&& !TextUtils.isEmpty(json.getString(".url"))) {
					target_url = json.getString(".url");
				}
				// "url" takes precedence over ".url"
				if (json.has("url")
						&& !TextUtils.isEmpty(json.getString("url"))) {
					target_url = json.getString("url");
				}
			} catch (JSONException e) {
			}
		}
		// not support url.
		if (target_url == null || !WebViewAppInfo.checkHttpScheme(target_url)) {
			return result;
		}

		final Uri target_data = Uri.parse(target_url);
		if (target_data == null) {
			return result;
		}
		if (!checkPermittedURI(target_data)) {
			return result;
		}
		// Stops any load in progress, so the deep-link page replaces it.
		mWebView.stopLoading();
		mWebView.loadUrl(getIFrameUrl(target_data.toString()));
		result = true;
		return result;
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		// The menu is inflated only when the superclass allows one.
		if (result) {
			getMenuInflater()
					.inflate(R.menu.webview_menu, menu);
		}

		return result;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		final int itemId = item.getItemId();

		// Back acts only when there is history; reload refreshes just the iframe content through
		// reloadIframe.
		if (itemId == R.id.webview_menu_back) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		} else if (itemId == R.id.webview_menu_reload) {
			mWebView.reloadIframe();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public final boolean onMenuOpened(int featureId, Menu menu) {
		// Force re-enable menu
		if (menu != null && menu.getItem(0) != null) {
			// The first menu item is enabled every time the menu opens.
			menu.getItem(0).setEnabled(true);
		}

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Back walks the WebView history first; only with no history does the key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Context Menu
	// //////////////////////////////////////////////

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only known hit types get a menu, and the image group is visible only for images and
		// image links. For those, the header shows the image URL, the view item opens it through
		// an ACTION_VIEW intent, and the download item starts a Download.
		WebViewAppWebView webview = (WebViewAppWebView) v;
		WebView.HitTestResult result = webview.getHitTestResult();

		if (result != null) {
			int type = result.getType();
			if (type != WebView.HitTestResult.UNKNOWN_TYPE) {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.webview_image_download_menu,
						menu);

				String extra = result.getExtra();

				menu.setGroupVisible(R.id.image_download_menu, (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE));

				switch (type) {
				case WebView.HitTestResult.IMAGE_TYPE:
				case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
					menu.setHeaderTitle(extra);
					menu.findItem(R.id.view_image_context_menu_id)
							.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(extra)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					menu.findItem(R.id.download_context_menu_id).setOnMenuItemClickListener(new Download(extra, type));
					break;
				default:
					; // DO NOTHING.
				}
			}
		}
	}

	/**
	 * Handles one image download from the context menu. It checks external storage, starts
	 * ImageDownloader with this object as the result listener, and shows a progress dialog until
	 * onSuccess or onFailure.
	 */
	private class Download implements MenuItem.OnMenuItemClickListener,
		ImageDownloader.OnDownloadResultListener {

		private String mUrl;
		private ProgressDialog mProgressDialog;
		private int mType;

		public Download(String url, int type) {
			mUrl = url;
			mType = type;
		}
		
		@Override
		public void onSuccess() {
			// The dialog is dismissed first, then the toast is posted through a new Handler bound
			// to the calling thread's looper.
			finishProgress();
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(WebViewAppActivity.this, getString(R.string.download_complete_msg), Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onFailure(String errormsg) {
			finishProgress();
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(WebViewAppActivity.this, getString(R.string.download_error_msg), Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Only image hits download. Returning false lets the menu system go on with its
			// default handling after this listener.
			switch (mType) {
			case WebView.HitTestResult.IMAGE_TYPE:
			case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
				String status = Environment.getExternalStorageState();
				// Downloading starts only with external storage mounted; otherwise a dialog
				// explains why. A false result from startDownload is reported as a failure with
				// "Wrong URL".
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					ImageDownloader downloader = new ImageDownloader(
							getContentResolver(), this);
					boolean started = downloader.startDownload(mUrl);

					if (started) {
						startProgress();
					} else {
						onFailure("Wrong URL");
					}
				} else {
					showSdCardError(status);
				}
				break;

			default:
				break;
			}

			return false;
		}

		private void showSdCardError(String status) {
			String msg;
			int title;
			// MEDIA_SHARED means the storage is shared over USB, so it gets a busy message. Every
			// other state gets a no-card message naming the file name guessed from the URL.
			if (status.equals(Environment.MEDIA_SHARED)) {
				title = R.string.download_sdcard_busy_dlg_title;
				msg = getString(R.string.download_sdcard_busy_dlg_msg);
			} else {
				title = R.string.download_no_sdcard_dlg_title;
				msg = getString(R.string.download_no_sdcard_dlg_msg,
						URLUtil.guessFileName(mUrl, null, null));
			}

			new AlertDialog.Builder(WebViewAppActivity.this).setTitle(title).setMessage(msg)
					.setPositiveButton(R.string.gree_button_ok, null).show();
		}

		private void startProgress() {
			// Indeterminate dialog. finishProgress dismisses it and clears the field, so a second
			// result call does nothing.
			mProgressDialog = new ProgressDialog(WebViewAppActivity.this);
			mProgressDialog.setMessage(getString(R.string.download_start_msg));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.show();
		}

		private void finishProgress() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}
	

	// Creating layout
	// ////////////////////////////////////////////////////////////////

	// Get layout id of webview content
	protected int getWebViewAppLayoutResource() {
		// onCreate has already read isNoIframe when this runs, so the no-iframe layout is picked
		// in that mode. An override must still contain the view ids looked up in onCreate,
		// setUpWebView and NativeFooter.
		int layout_id = R.layout.webviewapp_layout;
		if (isNoIframe) {
			layout_id = R.layout.webviewapp_noiframe_layout;
		}
		return layout_id;
	}

	// //////////////////////////////////////////////////////////////

	// Get customized webviewclient
	protected WebViewClient getCustomWebViewClient() {
		// setUpWebView casts the result to WebViewAppWebViewClient, so an override must return
		// that type or a subclass of it.
		return new WebViewAppWebViewClient(this.getApplicationContext(), null);
	}

	// Get customized webchromeclient
	protected WebChromeClient getCustomWebChromeClient() {
		// The chrome client is given this activity and the layout's progressBar view.
		return new WebViewAppWebChromeClient(this,
				(ProgressBar) findViewById(R.id.progressBar));
	}

	// Get GeolocationPermissionsPrompt
	//
	public GeolocationPermissionsPrompt getGeolocationPermissionsPrompt() {
		// The prompt is inflated from its ViewStub on first use and reused afterwards, since a
		// ViewStub can be inflated only once.
		if (mPrompt == null) {
			ViewStub geolocationstub = (ViewStub) findViewById(R.id.geolocation_permissions_prompt);

			mPrompt = (GeolocationPermissionsPrompt) geolocationstub.inflate();

			mPrompt.init();
		}

		return mPrompt;
	}

	// Get URL
	//
	private String getHomeUrl() {
		return WebViewAppInfo.getGreePfUrl();
	}

	private String getIFrameUrl(final String url) {
		return WebViewAppInfo.getIframeUrl(url);
	}

	// Check permitted URI
	protected boolean checkPermittedURI(Uri uri) {
		// Extension point: every deep-link URL is allowed here. A subclass returning false makes
		// checkIntent leave the page as it is.
		return true;
	}

	// WebView
	private void setUpWebView() {
		mWebView.setUp();

		// Lets the page ask for a URL to be reopened in the iframe wrapper; the load happens only
		// when the WebView reports isReload().
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void onContainer(final String url) {
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mWebView.isReload()) {
							mWebView.loadUrl(WebViewAppInfo.getIframeUrl(url));
						}
					}
				});
			}
		}, "OutSideContainer");

		// The same client instance is set on the WebView and captured by the touch listener, so
		// touches can switch its network check on.
		final WebViewAppWebViewClient client = (WebViewAppWebViewClient) getCustomWebViewClient();
		// Created before the touch listener is registered, so the focus callback below always
		// finds it.
		mCmdListener = new OnCommandListener();
		mWebView.setInternalListener(new WebViewAppWebView.OnInternalTouchListener() {
			@Override
			public void onInternalTouchEvent(MotionEvent event) {
				// Each finger-down turns the client's network check on, and every internal touch
				// marks the user as scrolling for onPageFinished.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					client.setNetworkCheck(true);
				}
				isScrolling = true;
			}
			@Override
			public void onInternalWindowFocusChanged(boolean hasFocus) {
				if (hasFocus) {
					// On regaining window focus the WebView gives up and requests focus again,
					// which puts keyboard focus back on it after a dialog or another screen.
					mWebView.clearFocus();
					mWebView.requestFocus();
				}

				// The deposit popup's return shows up as regained window focus. The page callback
				// saved by onShowDepositProductDialog then runs once, and the flag is cleared.
				if (isDeposit == true && hasFocus == true) {
					//Deposit Activity finished, and return to main application
					mCmdListener.executeCallbackAfterEvent();
					isDeposit = false;
				}
			}
		});
		mWebView.setWebViewClient(client);
		mWebView.setWebChromeClient(getCustomWebChromeClient());
		// Page commands from the WebView reach mCmdListener through addNewListener.
		mWebView.addNewListener(mCmdListener);

		// Page and login events from the client come back to this activity's onPageStarted,
		// onPageFinished and onLogin methods.
		client.setListener(this);
	}

	// Initializing Navigation Button Manager
	/**
	 * If you want to use custom navigation button manager, you can replace this
	 * manager.
	 * 
	 * @param layout_id
	 *            : Please be sure to specify instances containing an inflated
	 *            layout. instance type is WebViewAppNavigationButtonManager type
	 *            or its inherited type objects.
	 */
	protected final void initNavigationButtonManager(int layout_id) {
		// Replaces earlier bar content: clearing hides the bar, and adding the new manager shows
		// it again without animation.
		removeAllViewFromNavigationbar();
		mNaviButtonManager = (WebViewAppNavigationButtonManager) getLayoutInflater()
				.inflate(layout_id, null);
		mNaviButtonManager.setWebView(mWebView);
		addViewToNavigationbar(mNaviButtonManager);
	}

	// AddView to NavigationBar
	// Visibility of naviagationbar is changed 'VISIBLE'.
	protected final void addViewToNavigationbar(View view) {
		LinearLayout navibar = (LinearLayout) findViewById(R.id.navigationbar);
		setNavigationbarVisibility(true, false);
		navibar.addView(view);
	}

	// removeAllView from NavigationBar
	protected final void removeAllViewFromNavigationbar() {
		LinearLayout navibar = (LinearLayout) findViewById(R.id.navigationbar);
		setNavigationbarVisibility(false, false);
		navibar.removeAllViews();
	}

	// Set display : NavigationBar
	protected final void setNavigationbarVisibility(final boolean visibility,
			boolean isanimation) {
		final View navibar = findViewById(R.id.navigationbar);
		// With animation, nothing happens when the bar is already in the wanted state, and a
		// running animation is cancelled first. The bar becomes visible when the animation starts,
		// so a hide animation can be seen, and it gets its final state, GONE when hiding, when the
		// animation ends.
		if (isanimation) {
			int current_visible = navibar.getVisibility();
			int target_visible = ((false == visibility) ? View.GONE
					: View.VISIBLE);
			if (current_visible != target_visible) {

				if (mAnimation != null) {
					mAnimation.cancel();
				}
				// set animation anim
				mAnimation = AnimationUtils
						.loadAnimation(
								this,
								visibility ? R.anim.navigation_bar_visible
										: R.anim.navigation_bar_invisible);

				mAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						navibar.setVisibility(visibility ? View.VISIBLE
								: View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
						navibar.setVisibility(View.VISIBLE);
					}
				});

				// show view and start animation
				navibar.startAnimation(mAnimation);

			}
		} else {
			navibar.setVisibility((false == visibility) ? View.GONE : View.VISIBLE);
		}

	}

	// Set visibility of CurrentURLVeiwer
	protected final void setCurrentURLViewerVisibility(int visibility) {
		if (null != mCurrentUrlViewer) {
			mCurrentUrlViewer.setVisibility(visibility);
		}
	}

	/////////////PROGRESSBAR///////////////
	private void setUpProgress() {
		// Adds a centered, initially hidden spinner to the root FrameLayout, drawn on top of the
		// content.
		FrameLayout layoutRoot = (FrameLayout) findViewById(R.id.layout_root);

		mLoadingProg = new ProgressBar(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		lp.gravity = Gravity.CENTER;
		mLoadingProg.setLayoutParams(lp);
		mLoadingProg.setVisibility(View.GONE);

		layoutRoot.addView(mLoadingProg);
	}

	private void showWebViewProgress() {
		// Builds the spinner lazily if it does not exist yet.
		if(mLoadingProg == null) {
			setUpProgress();
		}

		mLoadingProg.setVisibility(View.VISIBLE);
	}

	private void hideWebViewProgress() {
		if(mLoadingProg == null) {
			setUpProgress();
		}

		mLoadingProg.setVisibility(View.GONE);
	}
	////////////////////////////////////////////////

	protected class WebViewAppNavigationbarOperator implements Runnable {
		/**
		 * Carries one visibility request to the UI handler; onShowNavigationBar posts it there so
		 * the bar changes on the UI thread.
		 */
		private boolean mVisibility;
		private boolean mIsAnimation;
		public WebViewAppNavigationbarOperator(boolean visibility, boolean isAnimation) {
			mVisibility = visibility;
			mIsAnimation = isAnimation;
		}
		@Override
		public void run() {
			setNavigationbarVisibility(mVisibility, mIsAnimation);
		}

	}

	/**
	 * Handles commands from page JavaScript. Navigation bar, sound, deposit, logout and upgrade
	 * are dealt with here, and any other command goes to the adapter. Results return through the
	 * CommandInterface that delivered the command.
	 */
	public class OnCommandListener extends CommandInterface.OnCommandListenerAdapter {

		/**
		 * Params of the latest deposit request; its "callback" names the page function to run once
		 * the popup closes.
		 */
		private JSONObject paramBuf = null;
		private CommandInterface prvInterface = null;

		public void executeCallbackAfterEvent() {
			// A missing buffer or missing "callback" key leaves the name empty, but the callback
			// still runs with an empty JSON object whenever an interface was saved.
			String ret = "";
			try {
				ret = paramBuf.getString("callback");
			} catch (Exception e) { }

			if(prvInterface != null) {
				prvInterface.executeCallback(ret, new JSONObject());
			}
		}
		
		@Override
		public void onCommand(final CommandInterface commandInterface, String command,
				final JSONObject params) {

			if (command.equals("show_wa_navigation_bar")) {
				onShowNavigationBar(params);
			} else if (command.equals("control_sound")) {
				// Sound commands read type "BGM" or "SE" and action "play" or "stop". Each type
				// goes to its own looper thread, and any other value is answered with "fail" and
				// "invalid parameter".
				final String type = getMethodParam(params, "type");
				if (type.equals("BGM")) {
					soundBgmEventHandler.post(new Runnable() {
						@Override
						public void run() {
							String action = getMethodParam(params, "action");
							if (action.equals("play")) {
								// A -1 means the same file is already playing or no manager could
								// be made, so nothing new starts.
								if (-1 != startSoundPrepare(params, commandInterface)) {
									startSound(params, commandInterface);
								}
							} else if (action.equals("stop")) {
								stopSound(params);
							} else {
								callbackOperation(params, commandInterface, "fail", "invalid parameter");
							}
						}
					});
				} else if (type.equals("SE")) {
					soundSeEventHandler.post(new Runnable() {
						@Override
						public void run() {
							String action = getMethodParam(params, "action");
							if (action.equals("play")) {
								startSoundEffect(params, commandInterface);
							} else if (action.equals("stop")) {
								stopSoundEffect(params, commandInterface);
							} else {
								callbackOperation(params, commandInterface, "fail", "invalid parameter");
							}
						}
					});
				} else {
					callbackOperation(params, commandInterface, "fail", "invalid parameter");
				}
			} else {
				super.onCommand(commandInterface, command, params);
			}
		}

		@Override
		public void onShowDepositProductDialog(CommandInterface commandInterface, JSONObject params) {

			String appId = "";
			// The applicationId falls back to an empty string when missing; the popup opens only
			// when none is already open.
			paramBuf = params;
			try {
				appId = params.getString("applicationId");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (isDeposit == false) {
				isDeposit = true;
				prvInterface = commandInterface;
				Deposit.launchDepositPopup(mWebView.getContext(), appId);				
			}
		}

		@Override
		public void onLogout(CommandInterface commandInterface, JSONObject params) {
			// Logs out through the authorizer. All logout outcomes are ignored here; if the user
			// cancels the authorization that follows, history is cleared and authLogin starts the
			// login flow again.
			Injector.getInstance(IAuthorizer.class).logout(
				WebViewAppActivity.this, new Authorizer.LogoutListener() {
					@Override
					public void onLogout() {
					}

					@Override
					public void onError() {
					}

					@Override
					public void onCancel() {
					}
				}, new Authorizer.AuthorizeListener() {
					@Override
					public void onAuthorized() {
					}

					@Override
					public void onError() {
					}

					@Override
					public void onCancel() {
						mWebView.clearHistory();
						authLogin();
					}
				}, null);
		}

		@Override
		public void onNeedUpgrade(final CommandInterface commandInterface, final JSONObject params) {
			// Stops the page and asks the authorizer to upgrade to "target_grade", which is 0 when
			// missing or not a number. It reports back through "callback": success only after the
			// session id is refreshed, and fail on a refresh failure, cancel or error.
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mWebView.stopLoading();
					int targetGrade = 0;
					if (params.has("target_grade")) {
						try {
							targetGrade = Integer
									.parseInt(params.getString("target_grade"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					String serviceCode = null;
					try {
						serviceCode = params.getString("service_code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Injector.getInstance(IAuthorizer.class).upgrade(
							getApplicationContext(), targetGrade, serviceCode,
							new Authorizer.UpgradeListener() {
								@Override
								public void onUpgrade() {
									new Session().refreshSessionId(
											getApplicationContext(),
											new OnResponseCallback<String>() {
												@Override
												public void onSuccess(int statusCode,
														HeaderIterator headers,
														String bodyText) {
													callbackResult(params, true);
												}

												@Override
												public void onFailure(int statusCode,
														HeaderIterator headers,
														String bodyText) {
													callbackResult(params, false);
												}
											});
								}

								@Override
								public void onCancel() {
									mUiHandler.post(new Runnable() {
										@Override
										public void run() {
											callbackResult(params, false);
										}
									});
								}

								@Override
								public void onError() {
									mUiHandler.post(new Runnable() {
										@Override
										public void run() {
											callbackResult(params, false);
										}
									});
								}

								private void callbackResult(JSONObject params,
										boolean isSuccess) {
									// Builds {"result":"success"} or {"result":"fail"} and adds
									// "callback_url" from the params only on success. A missing
									// "callback" key throws JSONException, so no callback runs.
									try {
										JSONObject json = new JSONObject();
										json.put("result", isSuccess ? "success"
												: "fail");
										if (isSuccess
												&& params.has("callback_url")) {
											json.put("callback_url", params
													.getString("callback_url"));
										}
										commandInterface.executeCallback(
												params.getString("callback"), json);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, null);
				}
			});
		}

		public void onShowNavigationBar(JSONObject params) {
			// Defaults are visible without animation. "visible" is read first, so a missing
			// "visible" keeps both defaults, while a missing "animation" keeps only that one.
			boolean visible = true;
			boolean animation = false;
			try {
				visible = params.getBoolean("visible");
				animation = params.getBoolean("animation");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			mUiHandler.post(new WebViewAppNavigationbarOperator(visible, animation));
		}

		@Override
		public void onConfirmDepositOrderSending(
				final CommandInterface commandInterface, final JSONObject params) {
			// Without a "callback" name the command is dropped after logging. Each dialog outcome
			// sends back one result word: noreceipt, completed, cancelled or failure.
			final String callback;
			try {
				callback = params.getString("callback");
			} catch (JSONException e) {
				GLog.printStackTrace(TAG, e);
				return;
			}

			final String appid = params.optString("applicationId");
			Deposit.showResendingOrderDialog(mWebView.getContext(), appid, new Deposit.ResendingOrderListener() {
				@Override
				public void onNotFound() {
					final JSONObject result = new JSONObject();
					try {
						result.put("result", "noreceipt");
						commandInterface.executeCallback(callback, result);
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					}
				}

				@Override
				public void onCompleted() {
					final JSONObject result = new JSONObject();
					try {
						result.put("result", "completed");
						commandInterface.executeCallback(callback, result);
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					}
				}

				@Override
				public void onCancelled() {
					final JSONObject result = new JSONObject();
					try {
						result.put("result", "cancelled");
						commandInterface.executeCallback(callback, result);
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					}
				}

				@Override
				public void onFailed() {
					final JSONObject result = new JSONObject();
					try {
						result.put("result", "failure");
						commandInterface.executeCallback(callback, result);
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					}
				}
			});
		}

		private int startSoundPrepare(final JSONObject params, CommandInterface commandInterface) {
			// Returns 0 with a new manager in mSoundManager, or -1. A manager whose player is gone
			// counts as none. Asking for the file already playing returns -1, keeps it playing and
			// sends no callback; another file stops the current one first, fading out over
			// "duration" when that is given.
			int status = -1;
			// existing SoundManager check
			String fname = "";
			if (mSoundManager != null && mSoundManager.getMediaPlayer() == null) {
				mSoundManager = null;
			}
			if (mSoundManager != null) {
				if (params.has("name")) {
					try {
						fname = params.getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
						return status;
					}
				}
				if (fname.equals(mSoundManager.getCurrentPlayingFileName())) {
					return status;
				}

				if (params.has("duration")) {
					try {
						mSoundManager.setFadeOutDuration(Float.parseFloat(params.getString("duration")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mSoundManager.soundFadeOut();
					mSoundManager.soundStop();
					mSoundManager = null;
				} else {
					mSoundManager.soundStop();
					mSoundManager = null;
				}
			}

			mSoundManager = createSoundManager(params, commandInterface);
			if (mSoundManager != null) {
				status = 0;
			}
			return status;
		}

		private void callbackOperation(JSONObject params, CommandInterface commandInterface,
				String result, String errMsg) {
			// Answers only when params has a non-empty "callback". The reply is
			// {"result":r,"param":{"data":{...}}}, where data holds "errorMessage" unless r is
			// "success"; for example, a missing file gives data {"errorMessage":"file not found"}.
			String cb = "";
			if (params.has("callback")) {
				try {
					cb = params.getString("callback");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (cb.equals("") == false) {
				JSONObject json = new JSONObject();
				try {
					json.put("result", result);
					JSONObject jsonData = new JSONObject();
					if (result.equals("success") == false) {
						jsonData.put("errorMessage", errMsg);
					}
					JSONObject jsonParam = new JSONObject();
					jsonParam.put("data", jsonData);
					json.put("param", jsonParam);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				commandInterface.executeCallback(cb, json);
			}
		}

		private WebViewAppSoundManager createSoundManager(JSONObject params, CommandInterface commandInterface) {
			WebViewAppSoundManager soundmanager = null;
			String fname = "";

			// no callback operation fail
			if (params.has("name")) {
				try {
					fname = params.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
					return soundmanager;
				}
			}

			// Only names made of letters, digits, underscores and hyphens pass, and the name must
			// match a raw resource of this package. A missing name stays "" and fails the pattern.
			// Every failure answers the page and returns null.
			if (!fname.matches("[0-9a-zA-Z_-]+")) {
				callbackOperation(params, commandInterface, "fail", "invalid file name pattern");
			} else {
				// New Sound File Obj
				int rId = getResources().getIdentifier(fname, "raw",
						getApplicationContext().getPackageName());

				if (rId == 0) {
					callbackOperation(params, commandInterface, "fail", "file not found");
				} else {
					soundmanager = new WebViewAppSoundManager(
							getApplicationContext(), rId, fname);
				}
			}
			return soundmanager;
		}

		private void startSound(JSONObject params, CommandInterface commandInterface) {
			// Volume must lie from 0 to 1 and defaults to 1. A value that does not parse keeps its
			// default, because the exception is only printed. An out-of-range value answers "fail"
			// and drops the new manager before it plays.
			float volume = 1.0f;
			if (params.has("volume")) {
				try {
					volume = Float.parseFloat(params.getString("volume"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (volume > 1.0f || volume < 0.0f) {
					callbackOperation(params, commandInterface, "fail", "invalid parameter");
					mSoundManager = null;
					return;
				}
			}

			// The loop count defaults to -1, and anything below -1 is rejected the same way.
			int loop = -1;
			if (params.has("loop")) {
				try {
					loop = Integer.parseInt(params.getString("loop"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (loop < -1) {
					callbackOperation(params, commandInterface, "fail", "invalid parameter");
					mSoundManager = null;
					return;
				}
			}
			mSoundManager.setLoopCount(loop);

			float duration = 0.0f;
			boolean isFadeInPlay = false;
			if (params.has("duration")) {
				try {
					duration = Float.parseFloat(params.getString("duration"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (duration < 0.0f) {
					callbackOperation(params, commandInterface, "fail", "invalid parameter");
					mSoundManager = null;
					return;
				}
				// A positive duration starts from silence and fades up to the requested volume;
				// zero plays at that volume at once. For example, volume 0.5 with duration 2
				// starts at 0 and fades to 0.5.
				if (duration != 0.0f) {
					isFadeInPlay = true;
				}
			}

			mSoundManager.setFadeInDuration(duration);
			if (isFadeInPlay) {
				//isFadeInPlay_Case,isFadeIn end volume is "volume"'s value, not 1.0f.
				mSoundManager.soundSetVolume(0.0f, 0.0f);
				mSoundManager.soundPlay();
				mSoundManager.soundSetFadeInTargetVolume(volume, volume);
				mSoundManager.soundFadeIn();
			} else {
				mSoundManager.soundSetVolume(volume, volume);
				mSoundManager.soundPlay();
			}

			callbackOperation(params, commandInterface, "success", "");
		}

		private void stopSound(JSONObject params) {
			if (mSoundManager != null) {
				// With "duration" the music fades out before stopping. The manager is then dropped
				// so the next play creates a new one; onDestroy passes an empty object, which
				// stops at once.
				if (params.has("duration")) {
					try {
						mSoundManager.setFadeOutDuration(Float.parseFloat(params
								.getString("duration")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mSoundManager.soundFadeOut();
				}

				mSoundManager.soundStop();
				mSoundManager = null;
			}
		}

		private void startSoundEffect(final JSONObject params, CommandInterface commandInterface) {
			// existing SoundManager check
			int id = 0;
			boolean empty = false;
			// When the loop ends without a break, id equals WA_MAX_SE_MANAGER, so id is used only
			// when empty is true.
			for (id = 0; id < WA_MAX_SE_MANAGER; id++) {
				if (mSEManagers[id] != null && mSEManagers[id].getMediaPlayer() == null) {
					mSEManagers[id] = null;
				}
				if (mSEManagers[id] == null) {
					empty = true;
					break;
				}
			}

			if (empty) {
				mSEManagers[id] = createSoundManager(params, commandInterface);
			} else {
				callbackOperation(params, commandInterface, "fail", "exceeded SE channels");
				return;
			}

			if (mSEManagers[id] != null) {
				if (params.has("volume")) {
					try {
						mSEManagers[id].soundSetVolume(
								Float.parseFloat(params
										.getString("volume")),
								Float.parseFloat(params
										.getString("volume")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mSEManagers[id].setLoopCount(1);
				mSEManagers[id].soundPlay();

				callbackOperation(params, commandInterface, "success", "");
			}
		}

		private void stopSoundEffect(JSONObject params, CommandInterface commandInterface) {
			// Stops and frees every effect slot. The arguments are not read, which lets onDestroy
			// pass null for both.
			for (int i = 0; i < WA_MAX_SE_MANAGER; i++) {
				if (mSEManagers[i] != null) {
					mSEManagers[i].soundStop();
					mSEManagers[i] = null;
				}
			}
		}
	}


	// Lifecycle
	// ///////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onRestart() {
		super.onRestart();
		// With "enableStopJSTimerInBackground" true, the WebView is paused in onStop and resumed
		// here in onRestart.
		if (mIsEnableStopJSTimerInBackground) {
			mWebView.resume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mIsEnableStopJSTimerInBackground) {
			mWebView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The quit runnables run on the sound threads themselves, so Looper.myLooper() there
		// returns each thread's own looper, and work queued ahead of them still runs first.
		unregisterReceiver(mReceiver);
		// The sound and footer threads end with the screen; each sound thread first stops its sounds.
		if (soundBgmEventHandler != null) {
			soundBgmEventHandler.post(new Runnable() {
				@Override
				public void run() {
					mCmdListener.stopSound(new JSONObject());
					Looper.myLooper().quit();
				}
			});
		}
		if (soundSeEventHandler != null) {
			soundSeEventHandler.post(new Runnable() {
				@Override
				public void run() {
					mCmdListener.stopSoundEffect(null, null);
					Looper.myLooper().quit();
				}
			});
		}
		// The footer looper is quit directly rather than through a message, and quit drops any
		// pending banner refresh.
		if (mFooter != null && mFooter.FooterHandler != null) {
			mFooter.FooterHandler.getLooper().quit();
		}
	}

	/**
	 * Assigned in setUpWebView; onDestroy also uses it to stop the sounds.
	 */
	private OnCommandListener mCmdListener = null;

	// webview footer
	private class NativeFooter {
		/**
		 * The loader fetches footer settings, banner info and icons, and its listener rebuilds
		 * footer_layout_root from them. isReady and isShow let the footer view join webview_area
		 * only once.
		 */
		FooterLoader loader = null;
		LayoutInflater inflater = null;
		LinearLayout webview_area = null;
		LinearLayout footer_layout_root = null;
		LinearLayout bar = null;
		LinearLayout.LayoutParams paramsLayout = null;
		Handler FooterHandler = null;
		/**
		 * Guards a single pending banner refresh, so postLooper never queues a second one.
		 */
		boolean hasRunnable = false;
		boolean isReady = false;
		boolean isShow = false;
		boolean isDown = false;
		
		/**
		 * Reloads the banner settings each interval. The icon download that follows calls
		 * postLooper again, which keeps the refresh cycle going.
		 */
		Runnable runnable = new Runnable() {
			public void run() {
				if(hasRunnable) {
					loader.loadBannerSettings();
				}
				hasRunnable = false;
			}
		};

		/**
		 * Message codes for FooterHandler: stop removes the pending refresh, while start and
		 * resume post one if the loader exists.
		 */
		final int LOOP_START	= 0;
		final int LOOP_STOP		= 1;
		final int LOOP_RESUME	= 2;
		
		//Native Footer Default Color
		final String FTER_BAK_COLOR		= "#F1F2F3";
		/**
		 * Default colors are used when the settings give none or give a string that
		 * Color.parseColor rejects.
		 */
		final String LINE_BAK_COLOR	= "#FFFFFF";
		final String LINE_TXT_COLOR	= "#334455";
		final String LINE_PRS_BAK_C		= "#00A7E8";
		final String LINE_PRS_TXT_C		= "#F7F8F9";
		/**
		 * Text views of the shown lines, keyed by their index as a string, used to forward
		 * touch-up events.
		 */
		private Map<String, TextView> mTextLine;

		//NativeFooter Constructor
		public NativeFooter(){
			//Footer Inflate Setting
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			webview_area = (LinearLayout) WebViewAppActivity.this.findViewById(R.id.webviewapp_area);
			footer_layout_root = (LinearLayout) inflater.inflate(R.layout.webviewapp_footer_layout,null);
			bar = (LinearLayout) inflater.inflate(R.layout.footer_migrate_area_layout,null);
			//Footer Icon Layout Setting
			paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
			// Margins of 10 pixels left and right and 5 top and bottom, shared by the banner bar
			// and every text line.
			paramsLayout.setMargins(10,5,10,5);
			bar.setLayoutParams(paramsLayout);
			//NativeFooter Handler(Update)Setting
			mTextLine = new HashMap<String, TextView>();
			// The handler is assigned on the footer thread after it starts, so a pause or resume
			// right after creation finds it null and skips the message.
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					FooterHandler = new Handler() {
						public void handleMessage(Message msg) {
							if(msg.what == LOOP_STOP) {
								removeLooper();
							} else if (msg.what == LOOP_RESUME || msg.what == LOOP_START) {
								if(loader != null) {
									postLooper();
								}
							}
						}
					};
					Looper.loop();
				}
			}).start();

			loader = new FooterLoader();
			loader.setFooterListener(new FooterLoader.FooterListener() {
				//listener method call
				public void OnFooterVisibleChanged(boolean visible) {
					// Acts only when settings exist and mark the footer visible. With banners on,
					// the footer waits for the icon download; otherwise it is rebuilt from text
					// lines alone and shown.
					if((loader.getFooterSetting() != null) && (loader.getFooterSetting().visible)) {
						if(loader.getFooterSetting().banner_visible) {
							loader.loadBannerSettings();// banner visible -> load banner settings
						} else {
							isReady = true;
							clearFooter();
							showTextLine();
							showFooter();
						}
					}
				}
				public void OnTookBannerInfo() {
					loader.loadBannerIcon();
				}
				public void OnBannerIconDownloaded() {
					clearFooter();
					showBannerIcon();
					showTextLine();
					postLooper();
					isReady = true;
					showFooter();
				}
			});
		}

		//Runnable Stop async update(Handler post runnable stop)
		private void removeLooper(){
			if(FooterHandler != null) {
				FooterHandler.removeCallbacks(runnable);
				hasRunnable = false;
			}
		}

		//Runnable Start async update(Handler post runnable start)
		private void postLooper() {
			// Posts one refresh after update_interval seconds, for example a 30000 ms delay for an
			// interval of 30. It needs both the handler and loaded settings.
			if((FooterHandler != null) && (loader.getFooterSetting() != null)) {
				if(!hasRunnable) {
					FooterHandler.postDelayed(runnable, (loader.getFooterSetting().update_interval * 1000));
					hasRunnable = true;
				}
			}
		}

		//NativeFooter main setting.
		public void loadFooter() {
			loader.setUp();
			loader.loadFooterSettings();
		}

		//Shows the footer once ready, hides it while an error dialog should be shown
		public void showFooter(){
			// Three cases: an added footer is hidden as INVISIBLE while an error dialog is due, an
			// INVISIBLE footer is shown again once none is due, and a ready footer not yet added
			// joins webview_area once. The isShow guard matters because adding a view that already
			// has a parent throws.
			footer_layout_root.setBackgroundColor(Color.parseColor(getFooterBackColor()));
			if(isShow && AsyncErrorDialog.shouldShowErrorDialog(WebViewAppActivity.this.getApplicationContext())) {
				footer_layout_root.setVisibility(View.INVISIBLE);
			} else {
				if((footer_layout_root.getVisibility() == View.INVISIBLE)
					&& !AsyncErrorDialog.shouldShowErrorDialog(WebViewAppActivity.this.getApplicationContext())) {
					footer_layout_root.setVisibility(View.VISIBLE);
				}
				if(isReady && !isShow) {
					if(footer_layout_root.getVisibility() == View.GONE) {
						footer_layout_root.setVisibility(View.VISIBLE);
					}
					webview_area.addView(footer_layout_root);
					isShow = true;
				}
			}
		}

		//All Clear Footer Layout
		private void clearFooter() {
			// Empties the root before each rebuild, which also detaches bar so showBannerIcon can
			// add it back.
			footer_layout_root.removeAllViewsInLayout();
		}

		//Setting and startScrollView Footer
		private void showBannerIcon() {
			bar.removeAllViews(); // each load draws all icons again
			for(int i = 0; i < loader.getBannerSetting().items.length && i<=4; i++) { //inflate default #Max is 5
				FrameLayout icon_layout = (FrameLayout) inflater.inflate(R.layout.footer_migrate_icon_layout,null);
				final ImageView icon =(ImageView) icon_layout.findViewById(R.id.migrate_image);
				TextView badge = (TextView) icon_layout.findViewById(R.id.migrate_badge_icon);

				// The loop index becomes the icon's view id, so the click handler can find its
				// banner item.
				icon.setId(i);

				// A missing downloaded icon falls back to the bundled default image.
				if(loader.getBannerIcon(i) != null) {
					icon.setImageBitmap(loader.getBannerIcon(i));
				} else {
					icon.setImageResource(R.drawable.game_controller_icon);
				}

				//Footer Icon OnClickListener: open the app page in the dashboard
				icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The dashboard URL is the apps URL plus the item's app_id, followed by
						// query parameters that name this footer and this app.
						StringBuilder urlBuilder = new StringBuilder();
						urlBuilder.append(Url.getAppsUrl());
						urlBuilder.append(loader.getBannerSetting().items[v.getId()].app_id);
						urlBuilder.append("?webview_footer=1&from_ggpfooter=");
						urlBuilder.append(CoreData.get("applicationId"));
						urlBuilder.append("&app_code=");
						urlBuilder.append("GWAAR000001");

						String url = urlBuilder.toString();

						DashboardActivity.show(WebViewAppActivity.this, url);
					}
				});

				// A non-empty icon text is shown as a badge over the icon.
				if(loader.getBannerSetting().items[i].icon.length() > 0) {
					badge.setVisibility(View.VISIBLE);
					badge.setText(loader.getBannerSetting().items[i].icon);
				}

				//add Root Layout
				bar.addView(icon_layout);
			}
			footer_layout_root.addView(bar);
		}

		//Load Method Color setting default FTER_BAK_COLOR
		private String getFooterBackColor(){
			// Each color getter walks settings, then color, then the field, and keeps the default
			// unless the field is present and parses.
			String fbc = FTER_BAK_COLOR;
			if(loader.getFooterSetting() != null) {
				if(loader.getFooterSetting().color != null) {
					if((loader.getFooterSetting().color.background != null)&& (checkColorString(loader.getFooterSetting().color.background))) {
						fbc = loader.getFooterSetting().color.background;
					}
				}
			}
			return fbc;
		}

		//Load Method Color setting default LINE_BAK_COLOR
		private String getLineBackColor(){
			String lbc = LINE_BAK_COLOR;
			if(loader.getFooterSetting() != null) {
				if(loader.getFooterSetting().color != null) {
					if((loader.getFooterSetting().color.button_background != null)&& (checkColorString(loader.getFooterSetting().color.button_background))) {
						lbc = loader.getFooterSetting().color.button_background;
					}
				}
			}
			return lbc;
		}

		//Load Method Color setting default LINE_TXT_COLOR
		private String getLineTextColor(){
			String ltc = LINE_TXT_COLOR;
			if(loader.getFooterSetting() != null) {
				if(loader.getFooterSetting().color != null) {
					if((loader.getFooterSetting().color.button_text != null)&& (checkColorString(loader.getFooterSetting().color.button_text))) {
						ltc = loader.getFooterSetting().color.button_text;
					}
				}
			}
			return ltc;
		}

		//Load Method Color setting default LINE_PRS_BAK_C
		private String getLinePressBackColor(){
			String lpbc = LINE_PRS_BAK_C;
			if(loader.getFooterSetting() != null) {
				if(loader.getFooterSetting().color != null) {
					if((loader.getFooterSetting().color.button_pressed_background != null)&& (checkColorString(loader.getFooterSetting().color.button_pressed_background))) {
						lpbc = loader.getFooterSetting().color.button_pressed_background;
					}
				}
			}
			return lpbc;
		}

		//Load Method Color setting default LINE_PRS_TXT_C
		private String getLinePressTextColor(){
			String lptc = LINE_PRS_TXT_C;
			if(loader.getFooterSetting() != null) {
				if(loader.getFooterSetting().color != null) {
					if((loader.getFooterSetting().color.button_pressed_text != null)&& (checkColorString(loader.getFooterSetting().color.button_pressed_text))) {
						lptc = loader.getFooterSetting().color.button_pressed_text;
					}
				}
			}
			return lptc;
		}

		//Check Color String Value is ok ?
		private boolean checkColorString(String color) {
			// Parsing is the check itself: Color.parseColor throws IllegalArgumentException for an
			// unknown format, which leaves the result false.
			boolean result = false;
			try{
				Color.parseColor(color);
				result = true;
			} catch (Exception e) {
				//DO NOTHING{Color Parse error}
			}
			return result;
		}

		public boolean isTextLineDown() {
			return isDown;
		}

		public void notifyTouchAction(MotionEvent event) {
			// Clears the pressed flag, then sends the event to each shown line so their touch
			// listeners restore the normal colors. Items past the tenth have no view and are
			// skipped.
			isDown = false;
			if (!mTextLine.isEmpty()) {
				for (int i = 0; i < loader.getFooterSetting().items.length; i++) {
					TextView txt = mTextLine.get(String.valueOf(i));
					// only the first lines are shown, so some items have no view
					if (txt != null) {
						txt.dispatchTouchEvent(event);
					}
				}
			}
		}

		//Setting and Add ScrollView method TextLine
		private void showTextLine(){
			// Rebuilds up to ten lines, indexes 0 to 9. Font size "small" maps to 7 and "large" to
			// 21, and any other value keeps the layout's size. The image goes on the right only
			// for "right", otherwise on the left.
			mTextLine.clear();
			for(int i = 0; i < loader.getFooterSetting().items.length && i <= 9; i++) {
				View line = inflater.inflate(R.layout.footer_text_layout,null);
				final TextView text = (TextView) line.findViewById(R.id.footer_text);
				ImageView imageL = (ImageView) line.findViewById(R.id.footer_text_image_left);
				ImageView imageR = (ImageView) line.findViewById(R.id.footer_text_image_right);
				line.setBackgroundColor(Color.parseColor(getLineBackColor()));//line background color
				text.setTextColor(Color.parseColor(getLineTextColor()));//text color
				if(loader.getFooterSetting().items[i].font_size.equals("small")) {
					text.setTextSize(7f);
				} else if(loader.getFooterSetting().items[i].font_size.equals("large")) {
					text.setTextSize(21f);
				}
				if(loader.getTextImage(i) != null) {
					if(loader.getFooterSetting().items[i].image_position.equals("right"))
					{
						imageR.setVisibility(View.VISIBLE);
						imageR.setImageBitmap(loader.getTextImage(i));
					} else {
						imageL.setVisibility(View.VISIBLE);
						imageL.setImageBitmap(loader.getTextImage(i));
					}
				}

				text.setText(String.valueOf(loader.getFooterSetting().items[i].text));
				// The index doubles as the view id, so the click handler can look up the item's
				// command.
				text.setId(i);
				//Run the item's JavaScript command
				text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String command = loader.getFooterSetting().items[v.getId()].command;
						executeFooterCommand(command);
					}
				});

				text.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Pressed colors on finger-down and normal colors on finger-up; returning
						// false lets the click listener still fire.
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							isDown = true;
							v.setBackgroundColor(Color.parseColor(getLinePressBackColor()));
							((TextView) v).setTextColor(Color.parseColor(getLinePressTextColor()));
						} else if( MotionEvent.ACTION_UP == event.getAction()) {
							isDown = false;
							v.setBackgroundColor(Color.parseColor(getLineBackColor()));
							((TextView) v).setTextColor(Color.parseColor(getLineTextColor()));
						}
						return false;
					}
					
				});
				mTextLine.put(String.valueOf(i), text);

				line.setId(i);
				line.setLayoutParams(paramsLayout);
				//add Root Layout
				footer_layout_root.addView(line);
			}
		}

		//Load the footer command as a javascript: URL
		private void executeFooterCommand(String parameter) {
			// Loading a javascript: URL runs the command inside the current page.
			mWebView.loadUrl("javascript:"+parameter);
		}

	}

	/*
        Sound Receiver
    **/
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions post to the music thread, so they are ordered with the lifecycle
			// runnables. Unlock fades music in from silence over one second, only if the activity
			// is in front, and clears isSleep; screen-off only sets isSleep.
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_USER_PRESENT)) {
				soundBgmEventHandler.post(new Runnable() {
					@Override
					public void run() {
						if ((mSoundManager != null) && isActivityBackground == false) {
							mSoundManager.soundSetVolume(0.0f, 0.0f);
							mSoundManager.setFadeInDuration(1.0f);
							mSoundManager.soundResume();
							mSoundManager.soundFadeIn();
						}
						isSleep = false;
					}
				});
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {

			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				soundBgmEventHandler.post(new Runnable() {
					@Override
					public void run() {
						isSleep = true;
					}
				});
			}
		}
	};

	private String getMethodParam(JSONObject params, String tag) {
		// Returns the value as a string, or "" when the key is missing, so callers such as
		// type.equals("BGM") never get null.
		String method = "";
		if(params.has(tag)) {
			try {
				method = params.getString(tag);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return method;
	}

	private void setWebViewCookie() {
		// Sets three cookies, the iframe mode, mdVersion and mdName, on both the platform cookie
		// domain and the external domain. CookieSyncManager.createInstance comes before
		// CookieManager use, and CookieStorage.sync writes the cookies out.
		CookieSyncManager.createInstance(this);
		CookieManager cm = CookieManager.getInstance();
		String cookie;
		if (isNoIframe) {
			cookie = "webviewiframe=off;";
		} else {
			cookie = "webviewiframe=on;";
		}

		cm.setCookie(net.talveren.asdk.core.util.Url.getCookieDomain(), cookie);
		cm.setCookie(net.talveren.asdk.core.util.Url.getCookieExternalDomain("talveren.jp"), cookie);

		cookie = "mdVersion=" + WebViewAppInfo.getVersion(this) + ";";
		cm.setCookie(net.talveren.asdk.core.util.Url.getCookieDomain(), cookie);
		cm.setCookie(net.talveren.asdk.core.util.Url.getCookieExternalDomain("talveren.jp"), cookie);

		cookie = "mdName=" + WebViewAppInfo.getName() + ";";
		cm.setCookie(net.talveren.asdk.core.util.Url.getCookieDomain(), cookie);
		cm.setCookie(net.talveren.asdk.core.util.Url.getCookieExternalDomain("talveren.jp"), cookie);

		// write cookies
		CookieStorage.sync();
	}
}
