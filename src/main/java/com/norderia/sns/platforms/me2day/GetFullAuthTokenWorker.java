/*
 * The single instance holds the user id and full auth token that Utility.appendSigUrl reads each
 * time it signs a me2day request. onSuccess and onError record in httpok whether the last exchange
 * worked. The setters let both values be put in place without a request.
 */
package com.norderia.sns.platforms.me2day;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trades the token of an approved login for the user's id and full auth token, which sign every
 * later request (see Utility.appendSigUrl).
 */
public class GetFullAuthTokenWorker {

	private static final String TAG = "GetFullAuthTokenWorker";
	private static GetFullAuthTokenWorker worker = null;

	private boolean httpok = false;
	private String returnToken = null;
	private String returnUserId = null;

	public static synchronized GetFullAuthTokenWorker getInstance() {
		if (worker == null) {
			worker = new GetFullAuthTokenWorker();
		}
		return worker;
	}

	public static String get_full_auth_token(String token) {
		// The token is URL-encoded, and a null one is sent as an empty value.
		return "http://me2day.net/api/get_full_auth_token.json?token=" + Utility.encode(token);
	}

	public void onSuccess(HttpResponse response, InputStream in) {
		try {
			JSONObject json = new JSONObject(Utility.convertStreamToString(in));
			// The user id is replaced before the token is read. An answer with "user_id" but no
			// "full_auth_token" therefore leaves the new id next to the old token, with httpok
			// false.
			returnUserId = json.getString("user_id");
			returnToken = json.getString("full_auth_token");
			httpok = true;
		} catch (JSONException e) {
			Utility.d(TAG, "bad get_full_auth_token answer: " + e);
			httpok = false;
		}
	}

	public void onError(HttpResponse response, InputStream in) {
		Utility.d(TAG, "get_full_auth_token failed: " + Utility.convertStreamToString(in));
		// Only the flag changes; the id and token from an earlier success stay in place, and
		// appendSigUrl goes on signing with them.
		httpok = false;
	}

	public boolean ishttpok() {
		return httpok;
	}

	public String getReturnToken() {
		return returnToken;
	}

	public String getReturnUserId() {
		return returnUserId;
	}

	public void setReturnToken(String returnToken) {
		this.returnToken = returnToken;
	}

	public void setReturnUserId(String returnUserId) {
		this.returnUserId = returnUserId;
	}
}
