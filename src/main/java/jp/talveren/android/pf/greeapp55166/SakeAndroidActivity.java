/*
 * Hosts the game's web content in the SDK's WebView activity and lets page script call back into
 * Android through a bridge object registered as "android". onCreate hides the navigation and URL
 * bars, enables JavaScript, registers the bridge, reports a conversion and sets the LTV cookie,
 * then creates the UI handler. Bridge methods run off the UI thread, so those that touch views or
 * dialogs hop back through an AsyncTask's onPostExecute or through the handler. Local
 * notifications share one ScheduledNotification field: sendNotification cancels or rebuilds it,
 * and receivedNotification registers it with a listener that toasts the callback text. onResume
 * opens an analytics session on every return to the foreground.
 */
package jp.talveren.android.pf.greeapp55166;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;

import net.talveren.asdk.api.alarm.ScheduledNotification;
import net.talveren.asdk.api.alarm.ScheduledNotificationListener;
import net.talveren.asdk.webview.WebViewAppActivity;

/**
 * ASDKのWebViewアプリケーションの実装。
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class SakeAndroidActivity extends WebViewAppActivity
{
    /**
     * Created in onCreate on the main thread; redirectUrl posts to it so loadUrl runs there rather
     * than on the JavaScript bridge thread.
     */
    private Handler mUiHandler = null;

    private String strRedirectUrl = null;

    /**
     * Notify id that setLocalNotification routes to the max-vitality path; any other id goes to
     * the default path.
     */
    private static final int NOTIFICATIONTYPE_MAXVITALITY = 1;
    /**
     * One instance is shared by every notify id. sendNotification creates it lazily and calls
     * cancel() on it before reuse, or when the interval is zero or less. receivedNotification
     * relies on it being non-null.
     */
    private ScheduledNotification notification;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // このメソッドでナビゲーションバーのレイアウトを変えれます。
        this.initNavigationButtonManager(R.layout.navigationbar_layout);

        // このメソッドでナビゲーションバーを非表示にすることができます。
        this.setNavigationbarVisibility(false, false);
        // 現在表示しているURLを表すテキストフィールドを、非表示にしています
        // (表示したい場合は引数を View.VISIBLE にする)
        this.setCurrentURLViewerVisibility(android.view.View.INVISIBLE);

        // Page script, and so the bridge registered below, only runs with JavaScript enabled.
        mWebView.getSettings().setJavaScriptEnabled(true);

        // JavaScriptから呼び出すインタフェースを登録
        mWebView.addJavascriptInterface(new JSObject(), "android");
        // GINGERBREAD_MR1 is API level 10, so plugins are switched on only for that level and
        // below.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // アプリフォースSDK導入処理
        AdManager adManager = new AdManager(this);
        // Reports a conversion tagged with the reopen string resource; LtvManager, built on the
        // same AdManager, then sets its LTV cookie.
        adManager.sendConversion(this.getString(R.string.reopen));
        LtvManager ltvManager = new LtvManager(adManager);
        ltvManager.setLtvCookie();

        mUiHandler = new Handler();
    }

    /**
     * アプリケーションを終了するためのダイアログボックスを生成します。
     */
    private void showExitApplicationDialog() {
        // Yes finishes the activity, while No only dismisses the dialog and leaves the app
        // running. This is called from onPostExecute, so it builds and shows the dialog on the UI
        // thread.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("アプリケーションの終了");
        alert.setMessage("AKB48ステージファイターを終了してもよろしいですか？");
        alert.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // アプリ終了
                finish();
            }
        });
        alert.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.show();

    }

    /**
     * 最大スタミナがいっぱいになった時の通知を設定
     */
    private void setNotificationForMaxVitality(String strTitle, String strBarTitle, String strMessage, String strSuccessMessage, int intInterval, int intNotifyId) {
        // This method and setNotificationForDefault both forward their arguments unchanged to
        // sendNotification, so the two paths behave the same.
        sendNotification(strTitle, strBarTitle, strMessage, strSuccessMessage, intInterval, intNotifyId);
    }

    /**
     * デフォルト指定の通知
     */
    private void setNotificationForDefault(String strTitle, String strBarTitle, String strMessage, String strSuccessMessage, int intInterval, int intNotifyId) {
        sendNotification(strTitle, strBarTitle, strMessage, strSuccessMessage, intInterval, intNotifyId);
    }

    /**
     * 指定した間隔でノーティフィケーションを設定します。間隔が0以下なら通知をキャンセルします。
     */
    private void sendNotification(String strTitle, String strBarTitle, String strMessage, String strSuccessMessage, int intInterval, int intNotifyId) {
        // カスタムデータ
        String strNotifyid = String.valueOf(intNotifyId);
        // Interval and id go into the map as strings; for example, 3600 becomes "3600".
        String strInterval = String.valueOf(intInterval);

        // An interval of zero or less means cancel. Any existing notification has cancel() called
        // on it and nothing new is scheduled; with no prior notification, nothing happens.
        if(intInterval <= 0) {
            // 通知キャンセル処理
            if(notification != null) {
                notification.cancel();
            }
        } else {
            /** Javascriptから渡された情報をマップに格納 */
            Map<String, Object> map = new HashMap<String, Object>();
            // タイトル
            map.put("title", strTitle);
            // メッセージ
            map.put("message", strMessage);
            // バーを引き下げた時に表示されるメッセージ
            map.put("barMessage", strBarTitle);
            // 通知までの間隔
            map.put("interval", strInterval);
            // 通知ID
            map.put("notifyId", strNotifyid);
            // カスタムデータ
            String strParam = "[" + strTitle +"] " + strMessage;
            // The listener later toasts this text; for example, title "Full" and message "Ready"
            // give "[Full] Ready".
            map.put("callbackParam", strParam);

            /** 通知インスタンスを生成し通知実行 */
            if(notification == null) {
                notification = new ScheduledNotification();
            } else {
                // Because the one instance is reused, scheduling any id calls cancel() on whatever
                // was set before, whatever its id.
                notification.cancel();
            }
            // notification is non-null from here on, which receivedNotification requires.
            receivedNotification(map, strParam, strSuccessMessage);
        }
    }

    /**
     * 通知処理
     */
    private void receivedNotification(final Map<String, Object> map, String strMessage, String strSuccessMessage) {

        // 通知設定を登録
        ScheduledNotificationListener notificationListener
            = new ScheduledNotificationListener() {
                @Override
                public void onNotified(String callbackParam) {
                    if (callbackParam != null) {
                        Toast.makeText(getApplicationContext(), callbackParam, Toast.LENGTH_LONG).show();
                    }
                }
            };
        // set() reports whether scheduling succeeded. The listener receives callbackParam through
        // onNotified and toasts it when it is non-null.
        boolean ret = notification.set(map, notificationListener);
        /** 通知設定の成否を表示 */
        if(!strSuccessMessage.equals("") && ret) {
            // An empty success message suppresses this toast even when set() returned true.
            Toast.makeText(getApplicationContext(), strSuccessMessage, Toast.LENGTH_LONG).show();
        }

    }

    public class JSObject {

        // JavaScriptで定義されるメソッド
        @JavascriptInterface
        public void showButton(final boolean flag)
        {
            // Bridge calls arrive off the UI thread. The AsyncTask passes the flag through
            // doInBackground unchanged so onPostExecute can apply it on the UI thread.
            AsyncTask<Boolean, Integer, Boolean> task
                = new AsyncTask<Boolean, Integer, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Boolean... params)
                    {
                        return params[0];
                    }

                    @Override
                    protected void onPostExecute(Boolean result)
                    {
                        SakeAndroidActivity.this.setNavigationbarVisibility(result, false);
                    }
                };
            task.execute(flag);
        }

        /**
         * 決済イベントを送信する
         */
        @JavascriptInterface
        public void payment(String orderId, String sku, String title, double price, int quantity, String currencyCode) {
            /* 決済登録 */
            AnalyticsManager.sendEvent(
                    SakeAndroidActivity.this,              // Context Instance
                    "\u8ab2\u91d1\u30fb\u30b3\u30a4\u30f3\u6d88\u8cbb",       // カテゴリ (Category)
                    null,                                           // アクション
                    null,                                           // ラベル
                    null,                                           // 値
                    "\u30b3\u30a4\u30f3",                             // 大分類
                    price,                                          // 価格
                    1,                                              // 個数
                    null
                    );
        }

        /**
         * Redirects to the update page only when the page asks for a newer version than the
         * installed versionName. For example, a request of "1.2.0" against installed "1.1.9"
         * compares 2 > 1 in the second segment and redirects. A request of "1.2" against "1.1.9"
         * has a different segment count, compares as -2 and does nothing.
         */
        @JavascriptInterface
        public void checkBuildVersion(String requestVersion, String url) {
            PackageManager manager = SakeAndroidActivity.this.getPackageManager();
            PackageInfo info;
            String currentVersion;
            try {
                info = manager.getPackageInfo(SakeAndroidActivity.this.getPackageName(), PackageManager.GET_ACTIVITIES);
                currentVersion = info.versionName;
            } catch(PackageManager.NameNotFoundException ne) {
                // If the app's own package cannot be found, the check stops without redirecting.
                ne.printStackTrace();
                return;
            }

            if(SakeAndroidUtil.compareVersion(requestVersion, currentVersion, ">")) {
                /* リクエストバージョンが現在のバージョンより大きければ、アップデート画面に遷移 */
                redirectUrl(url);
            }
        }

        // リダイレクト処理
        @JavascriptInterface
        public void redirectUrl(final String url) {
            strRedirectUrl = url;
            // Posted to the main-thread handler because the WebView is driven from the UI thread,
            // while this method runs on the bridge thread.
            mUiHandler.post(new Runnable()
            {
                public void run()
                {
                    // The WebView may be gone by the time the runnable runs; the load is skipped
                    // in that case.
                    if (mWebView != null)
                    {
                        // Builds the url_redirect_action_header string resource, then url, then
                        // "=true"; for example, url "update" becomes that header followed by
                        // "update=true".
                        String redirect_url = getString(R.string.url_redirect_action_header) + url + "=true";
                        mWebView.loadUrl(redirect_url);
                    }
                }
            });
        }

        /**
         * Androidメーラへのインテントを発行
         * @param address 宛先
         * @param title 件名
         * @param text 本文
         */
        @JavascriptInterface
        public void executeMailApp(String address, String title, String text)
        {
            // A null address still opens the mailer with a bare "mailto:" URI; the subject and
            // body extras are added only when given.
            String uri = "mailto:";
            if(address != null) {
                uri += address;
            }
            Intent mailer = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
            if(title != null) {
                mailer.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            if(text != null) {
                mailer.putExtra(Intent.EXTRA_TEXT, text);
            }
            startActivityForResult(mailer, 0);
        }

        /**
         * 外部ブラウザ起動
         * @param url 表示するURL
         */
        @JavascriptInterface
        public void loadIntentUrl(String url)
        {
            // Hands the URL to whatever app handles ACTION_VIEW for it.
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            startActivityForResult(sharingIntent, 0);
        }

        /**
         * アプリケーション終了確認ダイアログ表示
         */
        @JavascriptInterface
        public void exitApplication() {
            // The AsyncTask does no real work; it only moves the dialog onto the UI thread through
            // onPostExecute.
            AsyncTask<Boolean, Integer, Boolean> task = new AsyncTask<Boolean, Integer, Boolean>()
            {
                @Override
                protected Boolean doInBackground(Boolean... params)
                {
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    showExitApplicationDialog();
                }
            };
            task.execute();
        }

        /**
         * 通知処理
         */
        @JavascriptInterface
        public void setLocalNotification(String strTitle, String strBarTitle, String strMessage, String strSuccessMessage, int intInterval, int intNotifyId) {

            // Id 1 takes the max-vitality path with the constant passed explicitly, and every
            // other id is forwarded as given; both paths end in sendNotification.
            switch(intNotifyId) {
            case NOTIFICATIONTYPE_MAXVITALITY:
                // 最大スタミナ到達時の通知設定
                setNotificationForMaxVitality(strTitle, strBarTitle, strMessage, strSuccessMessage, intInterval, NOTIFICATIONTYPE_MAXVITALITY);
                break;
            default:
                setNotificationForDefault(strTitle, strBarTitle, strMessage, strSuccessMessage, intInterval, intNotifyId);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        // Starts an analytics session before the superclass resume runs.
        AnalyticsManager.sendStartSession(this);
        super.onResume();
    }
}
