/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs each request of the Facebook
 * stand-in on a thread of its own and hands the answer to the listener there.
 */
package com.norderia.sns.platforms.fackbook;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);

		public void onTimeout();
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onComplete(facebook.logout(context), null);
			}
		}.start();
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener, int timeout) {
		request(graphPath, parameters, "GET", listener, null, timeout);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state, final int timeout) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = facebook.request(graphPath, parameters, httpMethod, timeout);
					if ("TIMEOUT".equals(response)) {
						listener.onTimeout();
					} else {
						listener.onComplete(response, state);
					}
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}
}
