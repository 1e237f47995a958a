package jp.talveren.android.sdk.api.resource;

import jp.talveren.android.sdk.core.GreeCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A platform user, as the REST API's answers name one.
 */
public class People {
	private String mId;

	public void parse(JSONObject obj) throws JSONException {
		// getString throws JSONException when "id" is absent.
		mId = obj.getString("id");
	}

	public String getId() {
		return mId;
	}

	/**
	 * Whether id is the signed-in user's.
	 */
	public static boolean isMe(String id) {
		// Needs GreeCore initialized with a user. A null id is never the signed-in user.
		return id != null && id.equals(GreeCore.getInstance().getUser().getId());
	}

	/**
	 * The user as a REST path names one: "@me" for the signed-in user, else the id.
	 */
	public String toGuidString() {
		// Before parse, mId is null and so is the result.
		return isMe(mId) ? "@me" : mId;
	}

	/**
	 * The REST path part of a selector: 1 the user alone, 2 the user's friends, any other all users.
	 */
	public static String toSelectorString(int selector) {
		switch (selector) {
		case 1:
			return "@self";
		case 2:
			return "@friends";
		default:
			return "@all";
		}
	}
}
