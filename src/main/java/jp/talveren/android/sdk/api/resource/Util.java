/*
 * Pulls the single entry object out of a response whose entry field may be either an object or an
 * array.
 */
package jp.talveren.android.sdk.api.resource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Util {
	public static JSONObject singleEntryObjectOf(final JSONObject jsonObject) {
		JSONObject entryJsonObject = null;
		try {
			final Object entryObject = jsonObject.get("entry");
			// From an array only the first element is taken; a missing entry or an empty array
			// throws JSONException, which is printed and yields null.
			if (entryObject instanceof JSONArray) {
				entryJsonObject = jsonObject.getJSONArray("entry")
						.getJSONObject(0);
			} else {
				entryJsonObject = jsonObject.getJSONObject("entry");
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return entryJsonObject;
	}
}
