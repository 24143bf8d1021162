package jp.co.galterix.android;

import android.content.Context;

import java.util.UUID;

/** What the trackers report as: the app, the user's unique id, and whether tracking is on. */
public class TrackingSettings {
    private final Context context;

    private final String appId;

    private final String uniqueId;

    /**
     * Volatile, so a change on one thread is seen by trackers reading it on another. Tracking is
     * on until it is turned off.
     */
    private volatile boolean trackingEnabled = true;

    public TrackingSettings(Context context, String appId, String uniqueId) {
        this.context = context;
        this.appId = appId;
        this.uniqueId = uniqueId;
    }

    public String getAppId() {
        return appId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /** A new id for each tracking session. */
    public String createTrackId() {
        // This is random and is not kept, so each call gives a different id.
        return UUID.randomUUID().toString();
    }

    public Context getContext() {
        return context;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    /** Turns sending on or off; trackers keep following the screens either way. */
    public void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }
}
