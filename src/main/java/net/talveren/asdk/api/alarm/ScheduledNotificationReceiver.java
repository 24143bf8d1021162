package net.talveren.asdk.api.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.core.RR;

/** Shows the notification of a fired ScheduledNotification alarm and tells its listener. */
public class ScheduledNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// 0 when the extra is missing. The id also names the notification, so an alarm with the
		// same id replaces the one shown.
		int notifyId = intent.getIntExtra("notifyId", 0);
		// Tapping the notification opens the app's launch activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// barMessage is the text shown when the status bar is pulled down; message scrolls by in the bar.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(RR.drawable("app_notification_logo"))
				.setTicker(intent.getStringExtra("message"))
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("barMessage"))
				.setContentIntent(PendingIntent.getActivity(context, notifyId, launch, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyId, notification);
		// Removed, so a listener is told only once. The map lives only in memory, so after the
		// process restarts no listener is found.
		ScheduledNotificationListener listener = ScheduledNotification.sListeners.remove(notifyId);
		if (listener != null) {
			listener.onNotified(intent.getStringExtra("callbackParam"));
		}
	}
}
