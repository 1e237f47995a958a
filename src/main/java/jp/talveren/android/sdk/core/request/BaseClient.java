/*
 * Sends every request through one path. send builds it, applies the subclass hook, the User-Agent
 * and the OAuth signature from the shared core consumer, then executes it on a fresh HTTP client.
 * onResponse converts the answer. makeRequest routes the outcome to the callback through deliver,
 * while syncRequest returns the converted value or null.
 */
package jp.talveren.android.sdk.core.request;

import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import jp.talveren.android.sdk.core.AsyncExecutor;
import jp.talveren.android.sdk.core.GreeCore;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Sends OAuth-signed requests to the platform and converts the answers. Method codes: 1 GET, 2 POST,
 * 3 PUT, 4 DELETE. Redirects are not followed.
 */
public abstract class BaseClient<T> {
	private static final String TAG = "BaseClient";

	private String mUserAgent;

	public BaseClient<T> setUserAgent(String userAgent) {
		mUserAgent = userAgent;
		return this;
	}

	/**
	 * Sends the request in the background; the callback runs on the caller's looper.
	 */
	public void makeRequest(String url, int method, OnResponseCallback<T> callback) {
		makeRequest(url, method, null, callback);
	}

	/**
	 * As makeRequest, with params as the body of a POST or PUT.
	 */
	public <E> void makeRequest(final String url, final int method, E params, final OnResponseCallback<T> callback) {
		new AsyncExecutor<E, HttpResponse>() {
			private String mError;

			@Override
			protected HttpResponse doInBackground(E request) {
				try {
					return send(url, method, request);
				} catch (Exception e) {
					mError = e.toString();
					return null;
				}
			}

			@Override
			protected void onPostExecute(HttpResponse response) {
				deliver(response, mError, callback);
			}
		}.execute(params);
	}

	/**
	 * Sends the request and waits for the converted answer, or null when it fails. On the main
	 * thread the network part runs on the request thread.
	 */
	public <E> T syncRequest(final String url, final int method, E params) {
		// Off the main thread the request runs directly and blocks the calling thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return receive(url, method, params);
		}
		return new AsyncExecutor<E, T>() {
			@Override
			protected T doInBackground(E request) {
				return receive(url, method, request);
			}
		}.syncExecute(params);
	}

	protected abstract T convertResponseBody(String response);

	/**
	 * Converts a response of any status; the default converts the body of a 2xx answer and gives
	 * null for the others.
	 */
	protected T onResponse(HttpResponse response) {
		if (!isSuccess(response)) {
			return null;
		}
		try {
			HttpEntity entity = response.getEntity();
			// A response without a body hands null to convertResponseBody, which must accept it.
			return convertResponseBody(entity == null ? null : EntityUtils.toString(entity, HTTP.UTF_8));
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			return null;
		}
	}

	protected <E> HttpEntity generateEntity(E parameter) {
		try {
			// The body is parameter.toString() in UTF-8, so a JSONObject goes out as its JSON
			// text. A null parameter leaves a POST or PUT without a body.
			return parameter == null ? null : new StringEntity(parameter.toString(), HTTP.UTF_8);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	protected HttpUriRequest onGenerateRequest(HttpUriRequest request) {
		return request;
	}

	private <E> T receive(String url, int method, E params) {
		try {
			// Errors and non-2xx answers both give null, so a synchronous caller cannot tell them
			// apart from a body that converted to null.
			return onResponse(send(url, method, params));
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			return null;
		}
	}

	private <E> HttpResponse send(String url, int method, E params) throws Exception {
		HttpUriRequest request;
		switch (method) {
		case 1:
			request = new HttpGet(url);
			break;
		case 2:
		case 3:
			HttpEntityEnclosingRequestBase withBody = method == 2 ? new HttpPost(url) : new HttpPut(url);
			withBody.setEntity(generateEntity(params));
			request = withBody;
			break;
		case 4:
			request = new HttpDelete(url);
			break;
		default:
			throw new IllegalArgumentException("Unknown method code " + method);
		}
		// Signing comes after the hook and the header, so the signature is computed on the final
		// request.
		request = onGenerateRequest(request);
		if (mUserAgent != null) {
			request.setHeader(HTTP.USER_AGENT, mUserAgent);
		}
		CommonsHttpOAuthConsumer consumer = GreeCore.getInstance().getOAuthConsumer();
		// All clients and threads share one consumer, so signing is serialized on it.
		synchronized (consumer) {
			consumer.sign(request);
		}
		DefaultHttpClient client = new DefaultHttpClient();
		// Redirects are turned off so that a 3xx answer reaches deliver, which can pass its
		// Location on.
		HttpClientParams.setRedirecting(client.getParams(), false);
		try {
			HttpResponse response = client.execute(request);
			if (response.getEntity() != null) {
				// The body is read into memory here because the finally block shuts the connection
				// down before callers read it.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(HttpResponse response, String error, OnResponseCallback<T> callback) {
		if (response == null) {
			callback.onFailure(error);
			return;
		}
		int status = response.getStatusLine().getStatusCode();
		Header location = response.getFirstHeader("Location");
		// A 3xx with a Location header goes to onRedirect only when the callback is an
		// OnResponseListenerInternal. Otherwise it falls through and is reported as a failure.
		if (status / 100 == 3 && location != null && callback instanceof OnResponseListenerInternal) {
			((OnResponseListenerInternal<T>) callback).onRedirect(location.getValue());
			return;
		}
		T result = onResponse(response);
		// onSuccess may receive null when conversion fails. Failures get the status line, for
		// example "HTTP/1.1 404 Not Found".
		if (isSuccess(response)) {
			callback.onSuccess(result);
		} else {
			callback.onFailure(response.getStatusLine().toString());
		}
	}

	private static boolean isSuccess(HttpResponse response) {
		// Integer division keeps only the hundreds digit: 204 / 100 = 2 passes, while 302 / 100 =
		// 3 does not.
		return response.getStatusLine().getStatusCode() / 100 == 2;
	}
}
