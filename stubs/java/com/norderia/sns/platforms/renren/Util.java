/*
 * Stand-in for the Renren SDK's helpers: reads the error out of an API answer.
 */
package com.norderia.sns.platforms.renren;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	public static RenrenError parseRenrenError(String response, String format) {
		try {
			JSONObject json = new JSONObject(response);
			return json.has("error_code") ? new RenrenError(json.getInt("error_code") + " " + json.optString("error_msg")) : null;
		} catch (JSONException e) {
			return null;
		}
	}
}
