/*
 * Posts one notification each time the broadcast arrives, titled with the app's label and shown
 * with its icon, and a tap on it opens the app's launch activity. On Android O and later it first
 * creates the channel that the builder is then tied to.
 */
package com.norderia.jni.jniutilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the reminder that startNotificationService set an alarm for: the app's name and icon,
 * opening the app when touched.
 */
public class NotificationReceiver extends BroadcastReceiver {
	private static final String CHANNEL = "reminder";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel with an id that already exists doesn't add a second one, so this
			// can run on every broadcast.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL);
		}
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		builder.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(name).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
		// The id is always 1, so a new reminder replaces one still on screen instead of stacking
		// beside it.
		notificationManager.notify(1, builder.build());
	}
}
