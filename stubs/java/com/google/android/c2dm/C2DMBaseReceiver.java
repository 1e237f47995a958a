/*
 * Stand-in for the C2DM client library's base receiver service. The push service itself is gone,
 * so nothing delivers to it here; an intent that does arrive is dispatched as the library did: a
 * registration result to onRegistered or onError, a message to onMessage.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {
	static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public void onRegistered(Context context, String registrationId) {
	}

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// An "unregistered" extra gets no onUnregistered call here, unlike the library.
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			if (error != null) {
				onError(context, error);
			} else {
				onRegistered(context, intent.getStringExtra("registration_id"));
			}
		} else if (RECEIVE_ACTION.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
