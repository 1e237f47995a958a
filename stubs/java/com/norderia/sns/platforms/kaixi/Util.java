/*
 * Stand-in for the Kaixin SDK's helpers: reads the error out of an API answer, and clears the
 * sign-in cookies.
 */
package com.norderia.sns.platforms.kaixi;

import android.content.Context;
import android.webkit.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	public static KaixinError parseRequestError(String response) {
		try {
			JSONObject json = new JSONObject(response);
			return json.has("error_code") ? new KaixinError(json.getInt("error_code") + " " + json.optString("error")) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	public static void clearCookies(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
	}
}
