/*
 * Keeps per-install LTV state in the default SharedPreferences: a random UUID and first-start time
 * created once, a send count, the last send time and a flag set from the server response.
 * initializeLTV creates the UUID and start time on its first call, and on every call it sets the
 * UUID as a WebView cookie. reportLTV queues sendLTV on a single background thread. sendLTV sends
 * a GET only when the user is still eligible and the wait since the last send has passed, then
 * records the send time and the incremented count. A server reply of "2" marks the user as not
 * eligible, which stops all later reports.
 */
package jp.ralravex.smaad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AdvSmaadLTV {
    private static final String SMAAD_UUID_KEY = "smaad-uuid";

    private static final String SMAAD_START_DATE_KEY = "smaad-start-date";

    private static final String SMAAD_SERVER_LTV  = "ad.adnetwork.example";

    private static final String SMAAD_LTV_SEND_COUNT = "smaad-ltv-send-count";

    private static final String SMAAD_LTV_LAST_SEND = "smaad-ltv-last-send";

    private static final String SMAAD_ISNT_LTV_USER_KEY = "smaad-isnt-user";

    /**
     * Negative so that Calendar.add moves six months back from now.
     */
    private static final int MONTH_AGO = - 6;

    /** Reports are sent one after another on this thread, never on the caller's (UI) thread. */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    /**
     * 測定用のUUIDを発行し、UUIDと起動日をSharedpreferenceに保存します。
     * 同時にWebViewのCookieにも値をセットします。
     *
     */
    static String initializeLTV(Context context) {
        String uuid = null;
        // CookieManagerを起動
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();
        CookieManager.getInstance().setAcceptCookie(true);
        // UUIDを発行
        if(context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            uuid = pref.getString(SMAAD_UUID_KEY, null);
            // An empty string counts as missing. The UUID and start date are saved together, so
            // the start date is the time of the first initialisation.
            if(uuid == null || uuid.equals("")) {
                // 初回起動時には使用時の設定をプリファレンスに保存
                SharedPreferences.Editor e = pref.edit();
                // UUIDを発行
                uuid = UUID.randomUUID().toString();
                e.putString(SMAAD_UUID_KEY, uuid);
                // 起動時間を保存
                Calendar cal = Calendar.getInstance();
                // Epoch milliseconds; isLtvUser uses this for its six-month window.
                long l = cal.getTimeInMillis();
                e.putLong(SMAAD_START_DATE_KEY, l);
                e.commit();

                // Both branches set the cookie, so the cookie is refreshed on every call.
                createCookie(uuid);
            } else {
                createCookie(uuid);
            }
        }
        // Null when context is null, and the caller puts that into its URL as is.
        return uuid;
    } 

    /**
     * uuidをCookieにセットします。
     *
     * @param uuid セットするID
     */
    private static void createCookie(String uuid) {
        // uuidをCookieに保存
        String url = "adnetwork.example";
        // The value looks like "smaadltv_app=<uuid>; domain=adnetwork.example".
        String value = "smaadltv_app=" + uuid + "; domain=" + url ;
        CookieManager.getInstance().setCookie(url, value);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * LTVレポートを実行します。
     *
     * @param context コンテキスト
     * @param param レポートのタイプ
     */
    static void reportLTV(final Context context, final String param) {
        // Queued tasks run one at a time in submission order, so two reports never update the
        // count and last-send time at the same time.
        SENDER.execute(new Runnable() {
            public void run() {
                sendLTV(context, param);
            }
        });
    }

    private static void sendLTV(Context context, String param) {
        if(context != null && isLtvUser(context) && isReportReady(context)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String uu = pref.getString(SMAAD_UUID_KEY, null);
            if((uu != null && !uu.equals(""))) {
                // The count sent is the value before the increment, so the first report sends
                // cnt=0.
                int cnt = getLtvSendCount(context);
                StringBuffer sb = new StringBuffer();
                sb.append("http://")
                .append(SMAAD_SERVER_LTV)
                .append("/ltvFromAppli.php?report=")
                .append(param)
                .append("&uu=")
                .append(uu)
                .append("&cnt=")
                .append(cnt);

                // The last-send time and count below are written even when the request failed and
                // res is null, so a failed send still counts and starts the wait.
                SharedPreferences.Editor e = pref.edit();
                String res = connectLtvServer(sb.toString());
                // The response lines are joined without separators, so a body of "2" followed by a
                // line break still matches.
                if(res != null && res.equals("2")) {
                    Log.i(AdvSmaad.TAG, "It isn't LTV user.");
                    // LTVの対象外のユーザだった場合
                    e.putBoolean(SMAAD_ISNT_LTV_USER_KEY, true);
                }
                e.putLong(SMAAD_LTV_LAST_SEND, Calendar.getInstance().getTimeInMillis());
                e.putInt(SMAAD_LTV_SEND_COUNT, cnt + 1);
                e.commit();
            }

        }
    }

    /**
     * LTVサーバーにGETリクエストを送信するメソッドです。
     *
     * @param urlStr 送信URL
     * @return 送信完了の場合はレスポンスの文字列/失敗の場合はnull
     */
    private static String connectLtvServer(String urlStr) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection)url.openConnection();

            con.setRequestMethod("GET");
            con.setConnectTimeout(5000);
            con.connect();

            int responseCode = con.getResponseCode();

            // A status other than 200 is turned into an IOException, so it shares the logging and
            // null return path.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("responseCode is not 200");
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(con.getInputStream()), 8192);

            StringBuffer sb = new StringBuffer();
            String line = null;

            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch(IOException e) {
            Log.e(AdvSmaad.TAG, String.valueOf(e.getMessage()));
        } finally {
            if(con != null) {
                // Runs after success and after failure alike.
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * SharedpreferencesよりLTV対象外のユーザかどうかを判別。
     * また利用開始6カ月経過済みかどうかを判別します。
     *
     * @return LTV測定の対象かどうか/対象の場合true
     */
    private static boolean isLtvUser(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if(pref.getBoolean(SMAAD_ISNT_LTV_USER_KEY, false)) {
            // 非LTVユーザーの場合
            return false;
        } else { 
            // 0 is the default, meaning no start date was ever recorded.
            long startDate = pref.getLong(SMAAD_START_DATE_KEY, 0);
            if(startDate != 0) {
                Calendar c = Calendar.getInstance();
                // Example: on 10 July the boundary is 10 January, so any start date before then is
                // expired.
                c.add(Calendar.MONTH, MONTH_AGO);
                long monthAgoTime = c.getTimeInMillis();
                if(startDate < monthAgoTime) {
                    // 初回起動時刻より六ヶ月以上経過している時
                    Log.i(AdvSmaad.TAG, "Smaad LTV is Expiration");
                    return false;
                }
            } else {
                // 起動日が保存されていない場合は対象外
                return false;
            }
        }
        return true;
    }
    
    /**
     * 
     * LTVデータの送信可否を判別します。
     * 
     * @return 送信可能の場合true
     */
    private static boolean isReportReady(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long lastSend = pref.getLong(SMAAD_LTV_LAST_SEND, 0);

        // 送信回数が30回を超えた場合は30秒、それ以外は2秒の間隔を空ける
        int coolTime = getLtvSendCount(context) > 30? -30 : -2;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, coolTime);
        long boundaryTime = c.getTimeInMillis();
        // A send exactly at the boundary is not yet ready.
        if(lastSend < boundaryTime) {
            return true;
        } else {
            Log.i(AdvSmaad.TAG, "Smaad LTV is NOT ready.");
            return false;
        }
    }
    
    /**
     * LTVデータの送信回数を取得します。
     * 
     * @return 送信回数
     */
    private static int getLtvSendCount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(SMAAD_LTV_SEND_COUNT, 0);
    }
}
