/*
 * Stand-in for the mixi API client's PeopleApiClient: answers the People API from the mixi
 * account in the account file, in the API's JSON shape.
 */
package com.norderia.sns.platforms.mixi;

import android.content.Context;

import com.dalnedor.ministar.stub.SnsAccount;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleApiClient {
	private final Context context;

	public PeopleApiClient(Context context) {
		this.context = context;
	}

	/** The user, as the API's one-person result (totalResults 1). */
	public String getMe(int timeout) throws TokenInvalidException, IOException {
		JSONObject account = OAuthClient.signedIn(context);
		try {
			return new JSONObject().put("entry", person(account)).put("totalResults", 1).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Page number page of the friends, count to a page. */
	public String getFriends(int page, int count, int timeout) throws TokenInvalidException, IOException {
		JSONObject account = OAuthClient.signedIn(context);
		try {
			List<JSONObject> friends = SnsAccount.list(account, "friends");
			int total = friends.size();
			JSONArray entry = new JSONArray();
			for (int i = page * count; i < Math.min(total, (page + 1) * count); i++) {
				entry.put(person(friends.get(i)));
			}
			return new JSONObject().put("entry", entry).put("totalResults", total)
					.put("startIndex", page * count).put("itemsPerPage", count).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static JSONObject person(JSONObject account) throws JSONException {
		JSONObject person = new JSONObject().put("id", account.getString("uid"))
				.put("displayName", account.getString("name"));
		if (!"".equals(account.optString("face"))) {
			person.put("thumbnailUrl", account.getString("face"));
		}
		return person;
	}
}
