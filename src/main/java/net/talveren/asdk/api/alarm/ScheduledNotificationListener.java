package net.talveren.asdk.api.alarm;

/** Told when a scheduled notification fires. */
public interface ScheduledNotificationListener {
	/**
	 * callbackParam is the value given to set(); it is null when none was given.
	 */
	void onNotified(String callbackParam);
}
