/*
 * Stand-in for the C2DM client library's registration call. It asks the device's push service for
 * a registration id as the library did; with no push service here, no answer comes.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class C2DMessaging {
	private static final String GSF_PACKAGE = "com.google.android.gsf";

	public static void register(Context context, String senderId) {
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
		registration.setPackage(GSF_PACKAGE);
		registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registration.putExtra("sender", senderId);
		context.startService(registration);
	}
}
