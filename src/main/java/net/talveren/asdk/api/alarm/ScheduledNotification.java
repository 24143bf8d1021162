package net.talveren.asdk.api.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.Core;

/** Schedules a local notification shown after an interval. */
public class ScheduledNotification {
	/** Listeners of the pending alarms by notification id; the receiver tells them when it fires. */
	static final Map<Integer, ScheduledNotificationListener> sListeners = new HashMap<Integer, ScheduledNotificationListener>();

	private PendingIntent mOperation = null;
	private int mNotifyId;

	public ScheduledNotification() {
	}

	/**
	 * Sets an alarm "interval" seconds ahead that shows "title", "barMessage" and "message" as the
	 * notification "notifyId" and passes "callbackParam" to the listener.
	 * @return whether the alarm was set
	 */
	public boolean set(Map<String, Object> params, ScheduledNotificationListener listener) {
		int interval;
		try {
			// String.valueOf turns a missing value into "null", which fails to parse, so a missing
			// interval or id returns false with nothing scheduled.
			interval = Integer.parseInt(String.valueOf(params.get("interval")));
			mNotifyId = Integer.parseInt(String.valueOf(params.get("notifyId")));
		} catch (NumberFormatException e) {
			return false;
		}
		// Core must already be initialized.
		Context context = Core.getInstance().getContext();
		Intent intent = new Intent(context, ScheduledNotificationReceiver.class);
		intent.putExtra("title", (String) params.get("title"));
		intent.putExtra("barMessage", (String) params.get("barMessage"));
		intent.putExtra("message", (String) params.get("message"));
		intent.putExtra("notifyId", mNotifyId);
		intent.putExtra("callbackParam", (String) params.get("callbackParam"));
		// The notify id is the request code, so a second set with the same id updates this
		// PendingIntent's extras rather than adding another alarm.
		mOperation = PendingIntent.getBroadcast(context, mNotifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// interval is in seconds; 1000L makes the product a long, so 3,000,000 s (3,000,000,000
		// ms) does not overflow int.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000L, mOperation);
		// A later set with the same id replaces this listener.
		sListeners.put(mNotifyId, listener);
		return true;
	}

	/** Removes the pending alarm, if any. */
	public void cancel() {
		// Nothing to cancel before a successful set, or after an earlier cancel.
		if (mOperation == null) {
			return;
		}
		AlarmManager alarmManager = (AlarmManager) Core.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(mOperation);
		mOperation.cancel();
		mOperation = null;
		// Only the id of this object's last set is removed.
		sListeners.remove(mNotifyId);
	}
}
