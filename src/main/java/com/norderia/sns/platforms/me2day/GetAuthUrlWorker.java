/*
 * The shared worker for the get_auth_url exchange. get_auth_url builds the request URL from the
 * app key, and onSuccess or onError either stores the login page's URL and token from the answer
 * or clears both. They are then read through the two getters. The results live in the one
 * instance, so each answer overwrites the last.
 */
package com.norderia.sns.platforms.me2day;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks me2day for a login page: get_auth_url answers the page's url and the token that the
 * login on that page approves.
 */
public class GetAuthUrlWorker {

	private static final String TAG = "GetAuthUrlWorker";
	private static GetAuthUrlWorker worker = null;

	private String returnUrl = null;
	private String returnToken = null;

	public static synchronized GetAuthUrlWorker getInstance() {
		if (worker == null) {
			worker = new GetAuthUrlWorker();
		}
		return worker;
	}

	public static String get_auth_url() {
		// encode turns a null key into "", so the request is still built, with an empty akey.
		return "http://me2day.net/api/get_auth_url.json?akey=" + Utility.encode(Me2dayInfo.APP_KEY);
	}

	public void onSuccess(HttpResponse response, InputStream in) {
		try {
			JSONObject json = new JSONObject(Utility.convertStreamToString(in));
			returnUrl = json.getString("url");
			// The URL is set before the token is read, so an answer without "token" briefly sets
			// the URL, and then the catch clears both. A caller always sees both values or
			// neither.
			returnToken = json.getString("token");
		} catch (JSONException e) {
			Utility.d(TAG, "bad get_auth_url answer: " + e);
			returnUrl = null;
			returnToken = null;
		}
	}

	public void onError(HttpResponse response, InputStream in) {
		Utility.d(TAG, "get_auth_url failed: " + Utility.convertStreamToString(in));
		returnUrl = null;
		returnToken = null;
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public String getReturnToken() {
		return returnToken;
	}
}
