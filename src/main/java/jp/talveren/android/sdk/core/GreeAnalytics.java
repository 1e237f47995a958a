/*
 * Sends analytics hits by encoding a type code and caller parameters into the query string of a
 * fixed endpoint URL. Every path goes through _log, which sends a synchronous request through one
 * shared client, but sends nothing and returns null while the app is in the background. log sends
 * once. logUntilSuccess and polling wrap _log in callables handed to GreeScheduler.repeat, and
 * those callables report true only on HTTP 200.
 */
package jp.talveren.android.sdk.core;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.core.request.BaseClient;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * This class is used to send analytics message.
 */
public class GreeAnalytics {

	/**
	 * Query keys and values for the analytics URL: KEY_TYPE carries one of the TYPE_ codes, and
	 * RESULT_OK or RESULT_NG is a value for KEY_RESULT.
	 */
	public class Params {
		public static final String KEY_TYPE = "i";
		public static final String KEY_CALLERPATH = "p";
		public static final String KEY_ANDROID_FROM = "from_sdka";
		public static final String KEY_RESULT = "r";
		public static final String KEY_TIMESTAMP = "t";

		public static final String TYPE_APPTOP = "2";
		public static final String TYPE_SNSAPP = "0";
		public static final String TYPE_PUSH_REQUEST = "3";
		public static final String TYPE_PUSH_MESSAGE = "4";
		public static final String FROM_TYPE_MESSAGE = "message";
		public static final String FROM_TYPE_REQUEST = "request";

		public static final String RESULT_OK = "1";
		public static final String RESULT_NG = "0";

	}

	private static final String TAG = "GreeAnalytics";
	private static final String POLLING_INTERVAL_HEADER_NAME = "X-Greeanalyticsinterval";
	private static final int RETRY_INTERVAL = 60000;
	private static final int RETRY_MAX_COUNT = 100;
	private static final int POLLING_INTERVAL = 300000;
	private static final String QUESTION = "?";
	private static final String ENDPOINT = GreeURL.getAnalyticsEndpoint();

	/**
	 * Body conversion yields null and onResponse returns the raw response, so callers here read
	 * only the status line and headers; loading the class builds a WebView from the core context
	 * just to copy its user agent.
	 */
	private static final BaseClient<HttpResponse> sClient = new BaseClient<HttpResponse>() {
		@Override
		protected HttpResponse convertResponseBody(String responseBody) {
			return null;
		}

		@Override
		protected HttpResponse onResponse(HttpResponse response) {
			return response;
		}
	}.setUserAgent(new WebView(GreeCore.getInstance().getContext()).getSettings().getUserAgentString());

	private static ScheduledFuture<?> sPollingFuture;

	public static void log(String type, Map<String, String> param) {
		if (param == null) {
			param = new HashMap<String, String>();
		}
		// A map passed in by the caller is changed in place by this put.
		param.put(Params.KEY_TYPE, type);

		_log(param);
	}

	public static void logUntilSuccess(String type, Map<String, String> param) {

		if (param == null) {
			param = new HashMap<String, String>();
		}

		param.put(Params.KEY_TYPE, type);
		final Map<String, String> retryParams = param;

		Callable<Boolean> callable = new Callable<Boolean>() {
			public Boolean call() {
				HttpResponse response = _log(retryParams);
				// A null response, which _log returns while the app is in the background, counts
				// as a failure like any non-200 status.
				if (response != null && response.getStatusLine().getStatusCode() == 200) {
					return true;
				}
				return false;
			}
		};

		GreeScheduler.repeat(callable, 0, RETRY_INTERVAL, RETRY_MAX_COUNT);

	}

	public static void polling() {
		// Only the first call schedules; later calls keep the existing future.
		if (sPollingFuture == null) {
			Callable<Boolean> callable = new Callable<Boolean>() {
				public Boolean call() {
					// check authorization first
					if (!Gree.isAuthorized()) {
						return false;
					}
					HttpResponse response = _log(null);
					if (response == null || response.getStatusLine().getStatusCode() != 200) {
						return false;
					}
					int interval = 0;
					Header header = response.getFirstHeader(POLLING_INTERVAL_HEADER_NAME);
					if (header != null) {
						// The header is in seconds, so a value of 600 gives 600000 ms; that
						// differs from POLLING_INTERVAL, so this callable is rescheduled at that
						// interval and returns true, while 300, zero or no header returns false.
						interval = Integer.valueOf(header.getValue()) * 1000;
						GreeCore.log(TAG, header.getValue());
					}
					if (interval > 0 && interval != POLLING_INTERVAL) {
						GreeScheduler.repeat(this, interval, interval);
					} else {
						return false;
					}
					return true;
				}
			};
			sPollingFuture = GreeScheduler.repeat(callable, 0, POLLING_INTERVAL);
		}
	}

	private static HttpResponse _log(Map<String, String> param) {

		HttpResponse response = null;

		if (!isInBackground()) {
			String url;
			// When the endpoint already has a query part, each ? in the generated query string
			// becomes & so the parameters join the existing query.
			if (ENDPOINT.contains(QUESTION)) {
				url = ENDPOINT + GreeCore.Util.mapToQueryString(param).replace(QUESTION, "&");
			} else {
				url = ENDPOINT + GreeCore.Util.mapToQueryString(param);
			}
			response = sClient.syncRequest(url, 1, null);
		}

		return response;
	}

	/**
	 * Determines whether the current app is in the background.
	 * 
	 * @return true if the current app is in the background, false if not
	 */
	private static boolean isInBackground() {
		return GreeCore.isInBackground();
	}

}
