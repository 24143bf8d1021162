package jp.co.galterix.android;

/** A tracking session. */
public interface Tracker {
	void start();

	void track(String screen);

	void stop();
}
