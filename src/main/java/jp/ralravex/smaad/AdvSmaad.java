/*
 * Builds an app-delivery confirmation URL with setRedirectUrl or setRedirectScheme, and doConv()
 * then opens it in a browser with an ACTION_VIEW intent, but only while a network is connected.
 * With autoCheck on, a boolean in private SharedPreferences records the first opening, and later
 * doConv() calls do nothing. With it off, every call opens the URL. Both constructors and both
 * setters call AdvSmaadLTV.initializeLTV, so the LTV UUID and cookie exist before any URL is
 * built. The static report methods check connectivity and then hand the report to AdvSmaadLTV.
 */
package jp.ralravex.smaad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * アプリ広告タグを管理するクラスです。
 * AutoCheckをtrueにすると事前に登録したアプリ配信URLを1回だけ呼び出しアプリの配信完了を確認します。
 * AutoCheckをfalseにすると、 doConv() メソッドの呼び出し毎にアプリ配信URLを呼び出します。
 *
 */
public class AdvSmaad{
    /** サーバードメイン */
    private static final String SMAAD_SERVER = "ad.adnetwork.example";
    /**
     * ログ出力を行う場合はtrue/行わない場合はfalse
     */
    static final boolean IS_LOGGABLE = true;
    /** ログに使用するクラス名 */
    static final String TAG = "AdvSmaad";
    /** SharedPreferencesのファイル名とキー名 */
    private static final String PREF_NAME = "smaadCnt";
    /**
     * Key of the conversion flag in the "smaadCnt" preferences; this class only ever writes true
     * to it.
     */
    private static final String PREF_VAL = "connected";
    /** バージョン番号 */
    public static final String VERSION = "2.0.0";
    /** URL */
    public String url;
    /** コンテキスト */
    private Context ct;
    /** 自動判別を行うかどうか true/一回だけ自動判別を行う false/自動判別を行わない */
    private boolean autoCheck;
    /**
     * コンストラクタです。自動ではコンバージョン判別を行わない設定(autoCheck = false)のAdvSmaadを生成します。
     *
     * @param context コンテキストを指定します。
     */
    public AdvSmaad(Context context) {
        this.ct = context;
        this.autoCheck = false;
        // The UUID and cookie are set up here even if no redirect URL is ever set.
        AdvSmaadLTV.initializeLTV(ct);
    }
    /**
     * コンストラクタです。自動コンバージョン判別を行うかどうかは第二引数で指定します。
     * 自動ではコンバージョン判別を行わない設定はcheck = false と指定してください。
     *
     * @param context コンテキストを指定します。
     * @param check 自動コンバージョン判別を行うかどうかを指定します。
     */
    public AdvSmaad(Context context, boolean check) {
        this.ct = context;
        this.autoCheck = check;
        AdvSmaadLTV.initializeLTV(ct);
    }
    /**
     * 自動判別ですでにコンバージョン済みかどうかを判定するメソッドです。
     *
     * @return True/すでに取得 False/判定なし
     */
    private boolean isAlreadyConversion() {
        SharedPreferences pref = ct.getSharedPreferences(PREF_NAME, ct.MODE_PRIVATE);
        // Defaults to false when nothing has been stored yet.
        return pref.getBoolean(PREF_VAL, false);
    }
    /**
     * 自動判別でコンバージョン済みとなったことを保存するメソッドです。
     *
     */
    private void saveAlreadyConversion() {
        SharedPreferences pref = ct.getSharedPreferences(PREF_NAME, ct.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean(PREF_VAL, true);
        // commit() writes synchronously, so a later doConv() in the same run already sees the
        // flag.
        e.commit();
    }
    /**
     * ネットワークに接続されているかどうかを判定します。
     *
     * @param context コンテキスト
     * @return true:接続されている false:接続されていない
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo() returns null when no network is active, which counts as not
        // connected.
        return nInfo != null && nInfo.isConnected();
    }
    /**
     * ブラウザを表示し配信URLを呼び出します。
     *
     */
    private void conversionWithBrowser() {
        // ネットワーク接続チェック
        if (isNetworkConnected(ct)) {
            // doConv() calls this only when url is non-null and non-empty.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            ct.startActivity(i);

            // The flag is saved only after the browser was started and only in autoCheck mode.
            // When offline, nothing is saved, so a later doConv() tries again.
            if (autoCheck) {
                saveAlreadyConversion();
            }
        }
    }
    /**
     * 自動コンバージョン判定フラグを設定します。
     *
     * @param check 自動コンバージョン判別を行う場合は true/行わない場合は false
     */
    public void setCheck(Boolean check) {
        this.autoCheck = check;
    }

    /**
     * リダイレクト先URLを指定して配信確認用のURLを設定します。
     *
     * @param poid  広告主さま個別のIDを指定します。
     * @param pkid パッケージ Idを指定します。
     * @param installedUrl リダイレクトさせたいURLを指定します。
     */
    public void setRedirectUrl(String poid, String pkid, String installedUrl) {
        String protocol = "http";
        String domain = installedUrl;
        String[] url_split = installedUrl.split("://");
        if (url_split.length == 2) {
            protocol = url_split[0];
            domain = url_split[1];
        }

        // LTVのためのUUIDを発行、もしくはcookieにセットします
        String uu = AdvSmaadLTV.initializeLTV(ct);

        String domain_encode;
        try {
            // "open/home" becomes "open%2Fhome". If the charset name is rejected, the raw domain
            // is used instead.
            domain_encode = URLEncoder.encode(domain, "utf8");
        } catch (UnsupportedEncodingException e) {
            domain_encode = domain;
        }

        StringBuffer sb = new StringBuffer();
        // poid, pkid, uu and protocol are appended as given; only the domain is encoded.
        sb.append("http://")
            .append(SMAAD_SERVER)
            .append("/pingFromAppliRdr.php")
            .append("?appid=")
            .append(poid)
            .append("&s=1")
            .append("&pkid=")
            .append(pkid)
            .append("&uu=")
            .append(uu)
            .append("&cus=")
            .append(protocol)
            .append("&cuh=")
            .append(domain_encode);
        url = sb.toString();
    }

    /**
     * リダイレクト先のスキームとホストを指定して配信確認用のURLを設定します。
     *
     * @param poid 広告主さま個別のIDを指定します。
     * @param pkid パッケージ Idを指定します。
     * @param cus リダイレクトURLのスキームを指定します。
     * @param cuh リダイレクトURLのドメインを指定します。
     */
    public void setRedirectScheme(String poid, String pkid, String cus, String cuh) {
        // LTVのためのUUIDを発行、もしくはcookieにセットします
        String uu = AdvSmaadLTV.initializeLTV(ct);

        StringBuffer sb = new StringBuffer();
        // Unlike setRedirectUrl, cus and cuh are appended without encoding, and uu comes last.
        sb.append("http://")
            .append(SMAAD_SERVER)
            .append("/pingFromAppliRdr.php")
            .append("?appid=")
            .append(poid)
            .append("&s=1")
            .append("&pkid=")
            .append(pkid)
            .append("&cus=")
            .append(cus)
            .append("&cuh=")
            .append(cuh)
            .append("&uu=")
            .append(uu);
        url = sb.toString();
    }

    /**
     * アプリダウンロードに成功したことを通知するメソッドです。
     *
     */
    public void doConv() {
        // If neither setter has been called, url is null and nothing happens.
        if (url != null && !url.equals("")) {
            if (autoCheck) {
                if (!isAlreadyConversion()) {
                    conversionWithBrowser();
                }
            } else {
                conversionWithBrowser();
            }
        }
    }

    /**
     * LTV(ltv1)をレポートします。
     *
     */
    public static void reportLTV1(Context context) {
        // A null context or no connection drops the report; it is not kept for a later try.
        if(context != null && isNetworkConnected(context)) {
             // The network check runs here; AdvSmaadLTV sends the request on its own thread.
             AdvSmaadLTV.reportLTV(context, "ltv1");
        }
    }

    /**
     * LTV(ltv2)をレポートします。
     *
     */
    public static void reportLTV2(Context context) {
        if(context != null && isNetworkConnected(context)) {
             AdvSmaadLTV.reportLTV(context, "ltv2");
        }
    }

    /**
     * 退会をレポートします。
     *
     */
    public static void reportWithdrawal(Context context) {
        if(context != null && isNetworkConnected(context)) {
             // Withdrawal goes through the same eligibility and interval checks in AdvSmaadLTV as
             // the ltv1 and ltv2 reports.
             AdvSmaadLTV.reportLTV(context, "withdrawal");
        }
    }
}
