/*
 * Downloads a set of resource files for billing screens into the app cache and tells listeners
 * when every one has arrived. A single instance, made by initialize(), first fetches a JSON index
 * of names and URLs, flattens it into mDownloadMap, then starts one task per entry, each handed to
 * repeat(). Each successful download writes its file to the cache and removes its entry; when the
 * map becomes empty, the listeners' onComplete is called. isReady() and getHistoryData() let
 * callers check completion and read the cached history page, and repeat() takes its retry settings
 * from CoreData.
 */
package net.talveren.asdk.billing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Scheduler;
import net.talveren.asdk.core.request.GreeHttpClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingResource {
    private static final String TAG = BillingResource.class.getSimpleName();

    private static BillingResource sInstance;

    /**
     * Resolved when the class is first loaded, so Core must already hold a Context at that point.
     */
    private static final File CACHE_DIR = Core.getInstance().getContext().getCacheDir();

    /**
     * JSON index of resource groups; it is non-null once the index request has succeeded.
     */
    private JSONObject mResourcePath = null;

    /**
     * Names still waiting to be downloaded, mapped to their URLs. The map is created when the
     * first entry is added, and an entry leaves only after its file has been written.
     */
    private TreeMap<String, String> mDownloadMap = null;

    /**
     * Listeners that are told once the map empties. It is a plain list, so a listener added twice
     * is called twice.
     */
    private ArrayList<ResourceDownloadListener> mListener;

    // String Key
    static final String HISTORY_HTML = "history.html";

    public interface ResourceDownloadListener {
        void onComplete();
    }

    private BillingResource() {
        mListener = new ArrayList<ResourceDownloadListener>();
        // The index request starts as soon as the instance is built, so initialize() also sets the
        // downloads in motion.
        getResourcePath();
    }

    public static void initialize() {
        // Later calls keep the first instance, so the index is requested once per process.
        if (sInstance == null) {
            sInstance = new BillingResource();
        }
    }

    public static BillingResource getInstance() {
        // Null until initialize() has run.
        return sInstance;
    }

    /**
     * リソースファイルパスのダウンロード
     */
    private void getResourcePath() {
        // Returns true without a request when the index is already present, so a repeat after
        // success does no further work. Otherwise it returns whether the index is set once the
        // request call returns.
        Callable<Boolean> task = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Boolean ret = true;
                if (mResourcePath != null) {
                    ret = true;
                } else {
                    new JsonClient().http(BillingUrl.getWalletResourceUrl(), 0, null, true,
                            new OnResponseCallback<String>() {
                                @Override
                                public void onSuccess(int status, HeaderIterator it, String data) {
                                    try {
                                        mResourcePath = new JSONObject(data);
                                        // 必ずファイルパスの取得後に実行すること
                                        setupDownloadList();
                                        // ダウンロード実行
                                        getResources();
                                    } catch (JSONException e) {
                                        // A body that is not valid JSON goes to onFailure, which
                                        // only logs the message.
                                        onFailure(0, null, e.getMessage());
                                    }
                                }
                                @Override
                                public void onFailure(int errorCode, HeaderIterator it, String errorMessage) {
                                    GLog.v(TAG, errorMessage);
                                }
                            });
                    ret = (mResourcePath == null) ? false : true;
                }
                return ret;
            }
        };
        repeat(task);
    }

    /**
     * リソースダウンロードリストの作成
     * @throws JSONException
     */
    private void setupDownloadList() throws JSONException {
        // Expects an object of objects. For example, {"g":{"a.html":"u1"},"h":{"b.css":"u2"}}
        // flattens to {a.html=u1, b.css=u2}, and a name repeated across groups keeps whichever URL
        // is put last.
        if (mResourcePath != null) {
            Iterator<?> it = mResourcePath.keys();
            while (it.hasNext()) {
                addDownloadMap(mResourcePath.getJSONObject(it.next().toString()));
            }
        }
    }

    /**
     * ダウンロードリストに追加
     *
     * @param json
     * @throws JSONException
     */
    private void addDownloadMap(final JSONObject json) throws JSONException {
        if (json != null) {
            if (mDownloadMap == null) {
                mDownloadMap = new TreeMap<String, String>();
            }
            Iterator<?> it = json.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                mDownloadMap.put(key, json.getString(key));
            }
        }
    }

    /**
     * ダウンロードリストから削除
     *
     * @param key
     */
    private void removeDownloadMap(final String key) {
        // This is called only after a file is written, so listeners hear of completion only when
        // every listed file has succeeded.
        mDownloadMap.remove(key);
        // ダウンロード終了
        if (mDownloadMap.isEmpty()) {
            notifyResourceDownloadListeners();
        }
    }

    // --------------------------------------------------------
    // リソースダウンロード
    // --------------------------------------------------------

    /**
     * リソースファイルのダウンロード
     */
    private void getResources() {
        // Starts one task per remaining entry, visiting names in TreeMap key order.
        for (Map.Entry<String, String> entry : mDownloadMap.entrySet()) {
            getResourceFile(entry.getKey(), entry.getValue());
        }
    }

    private void getResourceFile(final String name, final String url) {
        Callable<Boolean> task = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Boolean ret;
                // A name already removed counts as done, so a task repeated after success returns
                // true without downloading again.
                if (!mDownloadMap.containsKey(name)) {
                    ret = true;
                } else {
                    HttpGet get = new HttpGet(url);
                    // Sends the cookies stored for the URL's host with the request.
                    get.setHeader("Cookie", CookieStorage.getCookieFor(get.getURI().getHost()));
                    GreeHttpClient client = new GreeHttpClient();
                    HttpResponse res = client.execute(get);
                    // Any status other than 200 returns false and keeps the entry in the map.
                    if (res.getStatusLine().getStatusCode() != 200) {
                        ret = false;
                    } else {
                        // キャッシュファイル更新
                        writeCache(name, res.getEntity().getContent());
                        // ダウンロード完了
                        removeDownloadMap(name);
                        ret = true;
                    }
                }
                return ret;
            }
        };
        repeat(task);
    }

    private void writeCache(final String name, final InputStream in) throws IOException {
        if (name != null) {
            byte[] buf = new byte[1024];
            int len = 0;
            FileOutputStream fo = null;
            File file = new File(BillingResource.CACHE_DIR, name);
            // A name such as "../x" resolves outside the cache directory and is rejected before
            // any file is opened.
            if (!isInsideCacheDir(file)) {
                throw new IOException("Invalid cache file name: " + name);
            }
            try {
                fo = new FileOutputStream(file);
                // Copies in 1024-byte chunks until read() returns -1 at the end of the stream. The
                // output stream is closed in finally even if a write throws.
                while ((len = in.read(buf)) >= 0) {
                    fo.write(buf, 0, len);
                }
            } finally {
                if (fo != null) {
                    fo.close();
                }
            }
        }
    }

    private static boolean isInsideCacheDir(final File file) throws IOException {
        String base = BillingResource.CACHE_DIR.getCanonicalPath();
        // The trailing separator stops a sibling directory named cache2 from passing a prefix
        // check against a base named cache.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        // Canonical paths resolve ".." and symbolic links before the comparison is made.
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * リソースファイルの有無を確認する
     * @return パスを取得済みで全てのダウンロードが完了していれば true
     */
    public boolean isReady() {
        // Stays false until the index has arrived and every listed file has been removed from the
        // map.
        return ((mResourcePath != null) && (mDownloadMap.isEmpty()));
    }

    /**
     * 購入履歴データの取得
     *
     * @return キャッシュされた履歴HTML。無ければ空文字
     */
    public String getHistoryData() {
        String res = "";
        File file = new File(CACHE_DIR, HISTORY_HTML);
        // A missing file leaves the result as an empty string.
        if (file.exists()) {
            try {
                FileInputStream fi = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fi, "UTF-8"));
                StringBuilder b = new StringBuilder();
                String s = null;
                while ((s = reader.readLine()) != null) {
                    // Every line, including the last, gets a "\n" appended, so CRLF line endings
                    // come back as LF.
                    b.append(s).append("\n");
                }
                reader.close();
                // res is set only after the whole file has been read, so a read error yields the
                // empty string.
                res = b.toString();
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
        return res;
    }

    // --------------------------------------------------------
    // リスナー
    // --------------------------------------------------------

    public void addResourceDownloadListener(ResourceDownloadListener listener) {
        mListener.add(listener);
    }

    public void removeResourceDownloadListener(ResourceDownloadListener listener) {
        mListener.remove(listener);
    }

    public void removeResourceDownloadListeners() {
        mListener.clear();
    }

    private void notifyResourceDownloadListeners() {
        // onComplete runs on whichever thread removed the last entry.
        for (ResourceDownloadListener l : mListener) {
            l.onComplete();
        }
    }

    // --------------------------------------------------------
    // Common
    // --------------------------------------------------------
    private static final int RETRY_MAX_COUNT = 10;

    private static final int RETRY_INTERVAL = 20000;

    public static void repeat(final Callable<Boolean> predicate) {
        // A missing or non-numeric CoreData value, including null, makes parseInt throw and falls
        // back to the defaults of 20000 and 10.
        String str = CoreData.get("depositPrefetchRetryInterval");
        int retryInterval;
        try {
            retryInterval = Integer.parseInt(str);
        } catch (final NumberFormatException e) {
            retryInterval = BillingResource.RETRY_INTERVAL;
        }

        String strMaxCount = CoreData.get("depositPrefetchRetryMaxCount");
        int retryMaxCount;
        try {
            retryMaxCount = Integer.parseInt(strMaxCount);
        } catch (final NumberFormatException e) {
            retryMaxCount = BillingResource.RETRY_MAX_COUNT;
        }

        // The settings are handed to Scheduler.repeat with a first argument of 0. The tasks in
        // this class return false when their work did not complete.
        Scheduler.repeat(predicate, 0, retryInterval, retryMaxCount);
    }
}
