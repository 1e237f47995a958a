/*
 * Stand-in for the Renren SDK's client. With no Renren server here, signing in completes at once
 * from the account file's renren entry, and each API method is answered from that entry; feeds and
 * photos are recorded. The session lasts as long
 * as this client.
 */
package com.norderia.sns.platforms.renren;

import com.dalnedor.ministar.stub.SnsAccount;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Renren {
	private static int nextId = 1;

	private String accessToken;

	/**
	 * The arguments are ignored, while the Renren SDK's client keeps the API key, secret and app
	 * id for its requests.
	 */
	public Renren(String apiKey, String secret, String appId, Context context) {
	}

	public void init(Context context) {
	}

	public boolean isAccessTokenValid() {
		return accessToken != null;
	}

	public boolean isSessionKeyValid() {
		return accessToken != null;
	}

	public void authorize(Activity activity, RenrenAuthListener listener) {
		JSONObject account = SnsAccount.entry("renren");
		if (account == null) {
			listener.onRenrenAuthError(new RenrenAuthError("no renren account"));
			return;
		}
		accessToken = "renren-" + account.optString("uid");
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * Only drops the token held in memory, while the Renren SDK's logout also clears the stored
	 * session and the sign-in cookies.
	 */
	public void logout(Context context) {
		accessToken = null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * No request goes out and the timeout is ignored, while the Renren SDK's requestJSON sends the
	 * call to the Renren API server over HTTP.
	 */
	public String requestJSON(Bundle params, int timeout) {
		JSONObject account = SnsAccount.entry("renren");
		String method = params.getString("method");
		try {
			if (account == null || !isAccessTokenValid()) {
				return error(2, "session invalid");
			} else if ("users.getLoggedInUser".equals(method)) {
				return new JSONObject().put("uid", account.getString("uid")).toString();
			} else if ("users.getProfileInfo".equals(method)) {
				if (!account.getString("uid").equals(params.getString("uid"))) {
					return error(10, "no such user");
				}
				return new JSONObject().put("uid", account.getString("uid")).put("name", account.getString("name"))
						.put("headurl", account.optString("face")).put("friends_count", SnsAccount.list(account, "friends").size()).toString();
			} else if ("friends.getFriends".equals(method)) {
				List<JSONObject> friends = SnsAccount.list(account, "friends");
				int count = Integer.parseInt(params.getString("count"));
				JSONArray page = new JSONArray();
				for (int i = Integer.parseInt(params.getString("page")) * count; i < friends.size() && page.length() < count; i++) {
					JSONObject friend = friends.get(i);
					page.put(new JSONObject().put("id", friend.getString("uid")).put("name", friend.getString("name")).put("headurl", friend.optString("face")));
				}
				return page.toString();
			} else if ("photos.upload".equals(method)) {
				File file = new File(params.getString("file"));
				SnsAccount.publish("renren", "photo " + params.getString("caption") + " (" + Files.size(file.toPath()) + " bytes)");
				return new JSONObject().put("pid", nextId++).put("src_big", file.toURI().toString()).toString();
			} else if ("feed.publishFeed".equals(method)) {
				SnsAccount.publish("renren", "feed " + params.getString("name") + ": " + params.getString("message")
						+ " url=" + params.getString("url") + " image=" + params.getString("image"));
				return new JSONObject().put("post_id", nextId++).toString();
			}
			return error(3, "unknown method " + method);
		} catch (Exception e) {
			return error(1, e.toString());
		}
	}

	private static String error(int code, String message) {
		try {
			return new JSONObject().put("error_code", code).put("error_msg", message).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
