package jp.co.galterix.android;

/** A tracking session: start() opens it, track() reports a screen, stop() ends it. */
public interface Tracker {
    void start();

    /**
     * Reports one screen within the session that start() opened.
     */
    void track(String screen);

    void stop();
}
