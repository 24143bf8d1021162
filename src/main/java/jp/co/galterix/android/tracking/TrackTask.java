package jp.co.galterix.android.tracking;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Sends the queued tracking addresses to the tracking server, one by one, on its own thread. */
class TrackTask {
    private static final String TAG = "TrackTask";

    private static final String TRACK_SERVER = "http://track.galterix.example";

    /**
     * The queue is unbounded, so send() does not wait for room and can be called from any thread.
     */
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    private final Thread thread;

    private volatile boolean cancelled = false;

    /** @param context the settings' context; sending needs nothing from it */
    TrackTask(Context context) {
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The flag is checked only between requests, so a request under way finishes
                    // before the thread ends.
                    while (!cancelled) {
                        request(queue.take());
                    }
                } catch (InterruptedException e) {
                    // cancelTask() while waiting for the next address
                }
            }
        }, TAG);
    }

    /**
     * A Thread starts only once; calling this a second time throws IllegalThreadStateException.
     */
    void execute() {
        thread.start();
    }

    /** Ends the thread; addresses still queued are dropped. */
    void cancelTask() {
        cancelled = true;
        thread.interrupt();
    }

    /** Queues a path such as "/p/track?..." for the tracking server. */
    void send(String url) {
        // Only the thread started by execute() takes from the queue, so before that, addresses
        // just wait.
        queue.add(url);
    }

    private static void request(String path) {
        HttpURLConnection con = null;
        try {
            // The path is appended as it is, so it must begin with "/".
            con = (HttpURLConnection) new URL(TRACK_SERVER + path).openConnection();
            // Each wait is capped at 5 s, so one unreachable server holds up the queue for about
            // 10 s per address.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            // A failure is only logged; the address is dropped, not retried.
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "tracking server answered " + code + " to " + path);
            }
        } catch (IOException e) {
            Log.w(TAG, "tracking failed: " + path, e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
