/*
 * Stand-in for the C2DM client library's registration call and the push service behind it. It
 * registers at once: the app's receiver service (<package>.C2DMReceiver, as the library names it)
 * gets a new registration id, or the error INVALID_SENDER when no sender id is given.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {
	public static void register(Context context, String senderId) {
		Intent registration = new Intent(C2DMBaseReceiver.REGISTRATION_ACTION);
		registration.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		if (senderId == null || senderId.length() == 0) {
			registration.putExtra("error", "INVALID_SENDER");
		} else {
			registration.putExtra("registration_id", UUID.randomUUID().toString());
		}
		context.startService(registration);
	}
}
