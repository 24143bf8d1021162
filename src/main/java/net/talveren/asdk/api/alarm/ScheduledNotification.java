package net.talveren.asdk.api.alarm;

import java.util.Map;

/** Schedules a local notification shown after an interval. */
public class ScheduledNotification {
	public ScheduledNotification() {
	}

	public boolean set(Map<String, Object> params, ScheduledNotificationListener listener) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void cancel() {
		throw new UnsupportedOperationException("issue 4");
	}
}
