/*
 * Sends screen-transition events as relative tracking URLs through a TrackTask. start() gets a
 * fresh track id from the settings and replaces any running task. track() must come after start():
 * it builds a URL with the app id, track id, unique id, the current screen and the previous
 * screen, then remembers the current screen for the next call. stop() cancels the task and clears
 * the id, so track() throws until start() is called again.
 */
package jp.co.galterix.android.tracking;

import jp.co.galterix.android.Formatter;
import jp.co.galterix.android.Tracker;
import jp.co.galterix.android.TrackingSettings;

/**
 * 画面遷移イベントのトラッキングクラスです。
 */
public final class PageTracker implements Tracker {

    private String trackId = null;

    private String appId = null;

    private String uniqueId = null;

    /**
     * Screen from the previous track() call. It starts empty, so the first event sends an empty
     * _pre_xtrack, and neither start() nor stop() resets it.
     */
    private String previousTrack;

    private TrackingSettings settings;

    private TrackTask task;

    public PageTracker(TrackingSettings settings) {
        super();
        this.settings = settings;
        previousTrack = "";
        appId = settings.getAppId();
        uniqueId = settings.getUniqueId();
    }

    private String buildUrl(String trackStyle, String track,
            String previousTrack) {
        // Placeholders are filled by array position, so {1} (_xtid) receives trackStyle, which
        // track() passes as the track id.
        return Formatter.format(
                "/p/track?"
                        + "_app={0}"
                        + "&_xtid={1}"
                        + "&_xuniq={2}"
                        + "&_xtrack={3}"
                        + "&_pre_xtrack={4}",
                new String[] { appId, trackStyle, uniqueId, track, previousTrack });
    }

    private String getTrackId() {
        return trackId;
    }

    public final void start() {
        // Each start() makes a new id and cancels the old task before creating another, so at most
        // one TrackTask is kept.
        trackId = settings.createTrackId();
        if (task != null) {
            task.cancelTask();
        }
        task = new TrackTask(settings.getContext());
        task.execute();
    }

    public final void track(String screen) {
        // trackId is null before the first start() and after stop().
        if (trackId == null) {
            throw new IllegalStateException("tracking task is not started.");
        }
        String url = buildUrl(getTrackId(), screen, previousTrack);
        // This is updated even when tracking is disabled, so the previous-screen chain stays
        // correct once sending resumes.
        previousTrack = screen;
        if (settings.isTrackingEnabled()) {
            this.task.send(url);
        }
    }

    public final void stop() {
        task.cancelTask();
        task = null;
        trackId = null;
    }
}
