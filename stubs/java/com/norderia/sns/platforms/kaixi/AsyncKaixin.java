/*
 * Stand-in for the Kaixin SDK's asynchronous runner: each request runs Kaixin.request on a thread
 * of its own and hands the answer to the listener there.
 */
package com.norderia.sns.platforms.kaixi;

import android.content.Context;
import android.os.Bundle;

public class AsyncKaixin {
	private final Kaixin kaixin;

	public AsyncKaixin(Kaixin kaixin) {
		this.kaixin = kaixin;
	}

	public void request(final Context context, final String path, final Bundle params, final String method,
			final AsyncKaixinListener listener, final Object state, final int timeout) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = kaixin.request(context, path, params, method, timeout);
					KaixinError error = Util.parseRequestError(response);
					if (error != null) {
						listener.onRequestError(error, state);
					} else {
						listener.onRequestComplete(response, state);
					}
				} catch (Throwable e) {
					listener.onRequestNetError(e, state);
				}
			}
		}.start();
	}
}
