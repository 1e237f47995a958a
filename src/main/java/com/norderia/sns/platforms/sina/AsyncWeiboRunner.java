/*
 * Runs blocking Weibo requests on a new background thread per call and reports the outcome through
 * a RequestListener. A response equal to the TIMEOUT marker goes to onTimeout, any other response
 * goes to onComplete, and a WeiboException goes to onError. All callbacks therefore run on that
 * worker thread, not on the caller's thread.
 */
package com.norderia.sns.platforms.sina;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public class AsyncWeiboRunner {

	private Weibo mWeibo;

	public AsyncWeiboRunner(Weibo weibo) {
		mWeibo = weibo;
	}

	public void request(final Context context, final String url,
			final WeiboParameters params, final String httpMethod,
			final RequestListener listener, final int timeout) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The access token is read from the shared Weibo when the thread runs, not
					// when request was called.
					String resp = mWeibo.request(context, url, params, httpMethod, mWeibo.getAccessToken(), timeout);
					if (WeiboException.TIMEOUT.equals(resp)) {
						listener.onTimeout();
					} else {
					listener.onComplete(resp);
					}
				} catch (WeiboException e) {
					listener.onError(e);
				}
			}
		}.start();
	}

	public void request(final Context context, final String url,
			final WeiboParameters params, final Bitmap bm, final String httpMethod,
			final RequestListener listener, final int timeout) {
		new Thread() {
			@Override
			public void run() {
				try {
					String resp = mWeibo.request(context, url, params, bm, httpMethod, mWeibo.getAccessToken(), timeout);		
					if (WeiboException.TIMEOUT.equals(resp)) {
						listener.onTimeout();
					} else {
						listener.onComplete(resp);
					}	
				} catch (WeiboException e) {
					listener.onError(e);
				} 					
			}
		}.start();
	}

	public interface RequestListener {

		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onError(WeiboException e);

		public void onTimeout();
	}

}
