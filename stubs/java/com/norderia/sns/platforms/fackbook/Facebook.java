/*
 * Stand-in for the Facebook Android SDK's Facebook class. With no Facebook here it signs in at
 * once from the account file's "facebook" entry (SnsAccount) and answers the Graph and FQL
 * requests that IVGFacebook makes from that entry; posts are recorded through SnsAccount.
 */
package com.norderia.sns.platforms.fackbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalnedor.ministar.stub.SnsAccount;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	private static int nextPostId = 1;

	private final String appId;
	private String accessToken = null;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Signs in at once from the account file without showing any dialog or the Facebook app,
	 * unlike the SDK. Permissions and activityCode are ignored, and the token is the app id and
	 * uid joined by a dash.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		JSONObject me = SnsAccount.entry("facebook");
		if (me == null) {
			listener.onFacebookError(new FacebookError("no facebook account"));
			return;
		}
		accessToken = appId + "-" + me.optString("uid");
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * Empty here; in the SDK this finishes a sign-in handed back by the Facebook app.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) {
		accessToken = null;
		return "true";
	}

	/**
	 * Makes no network call: answers come from the account file, and timeout is ignored.
	 */
	public String request(String graphPath, Bundle params, String httpMethod, int timeout) throws IOException {
		JSONObject me = SnsAccount.entry("facebook");
		String query = params.getString("query", "");
		try {
			if (me == null || accessToken == null) {
				throw new FileNotFoundException("no facebook session");
			} else if ("me".equals(graphPath)) {
				return new JSONObject().put("id", me.getString("uid")).put("name", me.getString("name")).toString();
			} else if ("me/friends".equals(graphPath)) {
				List<JSONObject> friends = SnsAccount.list(me, "friends");
				int offset = Integer.parseInt(params.getString("offset", "0"));
				int end = Math.min(friends.size(), offset + Integer.parseInt(params.getString("limit", "5000")));
				JSONArray data = new JSONArray();
				for (int i = offset; i < end; i++) {
					data.put(new JSONObject().put("id", friends.get(i).getString("uid")).put("name", friends.get(i).getString("name")));
				}
				return new JSONObject().put("data", data).toString();
			} else if (query.startsWith("SELECT friend_count FROM user WHERE uid=")) {
				if (query.endsWith("=")) {
					return new JSONObject().put("error_code", 601).put("error_msg", "Parser error: unexpected end of query.").toString();
				}
				return new JSONArray().put(new JSONObject().put("friend_count", SnsAccount.list(me, "friends").size())).toString();
			} else if (query.startsWith("SELECT link FROM photo WHERE object_id=")) {
				String id = query.substring(query.indexOf('=') + 1);
				return new JSONArray().put(new JSONObject().put("link", "https://www.facebook.com/photo.php?fbid=" + id)).toString();
			}
			Matcher post = Pattern.compile("(\\w+)/(photos|feed)").matcher(graphPath == null ? "" : graphPath);
			if ("POST".equals(httpMethod) && post.matches()) {
				String id = me.getString("uid") + "_" + nextPostId++;
				byte[] source = params.getByteArray("source");
				SnsAccount.publish("facebook", post.group(2) + " of " + post.group(1) + ": " + params.getString("message")
						+ (source != null ? " (" + source.length + " bytes)" : " picture=" + params.getString("picture") + " link=" + params.getString("link")));
				return new JSONObject().put("id", id).toString();
			}
			throw new FileNotFoundException("no such request: " + graphPath + " " + query);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
