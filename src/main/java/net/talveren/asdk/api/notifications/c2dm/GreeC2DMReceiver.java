package net.talveren.asdk.api.notifications.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.NotificationCounts;

/**
 * Receives push messages for the app: keeps the registration id it is given, and shows each
 * message as a status-bar notification that opens the app, then refreshes the notification
 * counts.
 */
public class GreeC2DMReceiver extends BroadcastReceiver {
	/**
	 * The receiver acts only on these two actions and ignores every other intent.
	 */
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "net.talveren.asdk.c2dm";
	/**
	 * One fixed id, so each message replaces the previous notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	public GreeC2DMReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Whatever the answer carries is stored, so a missing id stores null.
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			// An answer without an id (an error or an unregistration) removes the one kept.
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putString("registration_id", intent.getStringExtra("registration_id")).apply();
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message.
			PendingIntent pending = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(RR.drawable("app_notification_logo"))
					.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
					.setContentText(intent.getStringExtra("message"))
					.setContentIntent(pending)
					.setAutoCancel(true)
					.build();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFICATION_ID, notification);
			// The counts are refreshed after every message shown.
			Injector.getInstance(NotificationCounts.class).updateCounts();
		}
	}
}
