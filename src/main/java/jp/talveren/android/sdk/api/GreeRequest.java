package jp.talveren.android.sdk.api;

import java.util.Map;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.core.request.JSONClient;

import org.json.JSONObject;

/**
 * Calls the platform's REST API. The path is relative to the API endpoint, e.g.
 * "/appdata/@me/@self/@app". GET and DELETE send params in the query string, POST and PUT as a JSON
 * body.
 */
public class GreeRequest extends JSONClient {

	public void makeGreeRequest(String path, int method, Map<String, Object> params, OnResponseListener<JSONObject> listener) {
		makeRequest(toUrl(path, method, params), method, toBody(method, params), listener);
	}

	/**
	 * Waits for the answer; null when the request fails.
	 */
	public JSONObject makeGreeRequest(String path, int method, Map<String, Object> params) {
		return syncRequest(toUrl(path, method, params), method, toBody(method, params));
	}

	/**
	 * Codes 2 and 3 are POST and PUT in BaseClient's method codes. Every other code sends params
	 * in the query string.
	 */
	private static boolean hasBody(int method) {
		return method == 2 || method == 3;
	}

	private static String toUrl(String path, int method, Map<String, Object> params) {
		String url = GreeURL.getSecureApiEndpoint() + path;
		// POST and PUT keep the bare URL because their params travel in the body.
		return hasBody(method) ? url : url + GreeCore.Util.mapToQueryString(params);
	}

	private static JSONObject toBody(int method, Map<String, Object> params) {
		// Null params give a POST or PUT with no body.
		return hasBody(method) && params != null ? new JSONObject(params) : null;
	}
}
