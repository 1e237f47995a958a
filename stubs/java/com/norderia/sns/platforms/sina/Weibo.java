/*
 * Stand-in for the Sina Weibo Android SDK's Weibo class. With no Weibo here it signs in at once
 * from the account file's "sina" entry (SnsAccount) and answers each API URL under SERVER that
 * IVGSina requests from that entry; posts are recorded through SnsAccount.
 */
package com.norderia.sns.platforms.sina;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dalnedor.ministar.stub.SnsAccount;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {
	public static String SERVER = "https://api.weibo.com/2/";

	private static Weibo weibo = null;
	private static int nextStatusId = 1;

	private String appKey;
	private String redirectUrl;
	private Token accessToken = null;

	public static synchronized Weibo getInstance() {
		if (weibo == null) {
			weibo = new Weibo();
		}
		return weibo;
	}

	/**
	 * The secret is ignored, while the Weibo SDK keeps both the key and the secret of the app.
	 */
	public void setupConsumerConfig(String appKey, String appSecret) {
		this.appKey = appKey;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public Token getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessToken.getExpiresIn() == 0 || System.currentTimeMillis() < accessToken.getExpiresIn());
	}

	/**
	 * Signs in at once as the account file's sina entry, keeping the token before the listener
	 * hears of it, as the SDK's dialog does.
	 */
	public void authorize(Activity activity, WeiboDialogListener listener) {
		JSONObject me = SnsAccount.entry("sina");
		if (me == null) {
			listener.onWeiboException(new WeiboException("no sina account for " + redirectUrl));
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", appKey + "-" + me.optString("uid"));
		values.putString("expires_in", "86400");
		AccessToken token = new AccessToken(values.getString("access_token"), "");
		token.setExpiresIn(values.getString("expires_in"));
		setAccessToken(token);
		listener.onComplete(values);
	}

	/**
	 * No connection is made and the context and timeout are ignored, while the Weibo SDK's request
	 * sends the call to the URL over HTTP.
	 */
	public String request(Context context, String url, WeiboParameters params, String httpMethod, Token token,
			int timeout) throws WeiboException {
		JSONObject me = SnsAccount.entry("sina");
		String api = url.startsWith(SERVER) ? url.substring(SERVER.length()) : url;
		try {
			if (me == null || token == null || !token.getToken().equals(params.getValue("access_token"))) {
				throw new WeiboException("21332 invalid access token");
			} else if ("account/get_uid.json".equals(api)) {
				return new JSONObject().put("uid", me.getString("uid")).toString();
			} else if ("users/show.json".equals(api)) {
				JSONObject person = SnsAccount.person("sina", params.getValue("uid"));
				if (person == null) {
					throw new WeiboException("20003 user does not exist");
				}
				int friends = SnsAccount.list(person, "friends").size();
				return user(person).put("bi_followers_count", friends)
						.put("followers_count", friends + SnsAccount.list(person, "fans").size()).toString();
			} else if ("friendships/friends/bilateral.json".equals(api)) {
				int count = Integer.parseInt(params.getValue("count"));
				int page = Math.max(1, Integer.parseInt(params.getValue("page")));
				return users(SnsAccount.list(me, "friends"), (page - 1) * count, count);
			} else if ("friendships/followers.json".equals(api)) {
				List<JSONObject> followers = SnsAccount.list(me, "friends");
				followers.addAll(SnsAccount.list(me, "fans"));
				return users(followers, Integer.parseInt(params.getValue("cursor")), Integer.parseInt(params.getValue("count")));
			} else if ("statuses/upload.json".equals(api) && "POST".equals(httpMethod)) {
				return status(me, params.getValue("status"), "pic " + params.getValue("pic") + " (" + new File(params.getValue("pic")).length() + " bytes)");
			} else if ("account/end_session.json".equals(api)) {
				accessToken = null;
				return user(me).toString();
			}
		} catch (JSONException e) {
			throw new WeiboException(e.toString());
		}
		throw new WeiboException("10014 no such api: " + url);
	}

	public String request(Context context, String url, WeiboParameters params, Bitmap bitmap, String httpMethod,
			Token token, int timeout) throws WeiboException {
		if (!"statuses/upload.json".equals(url.substring(SERVER.length())) || bitmap == null) {
			return request(context, url, params, httpMethod, token, timeout);
		}
		try {
			return status(SnsAccount.entry("sina"), params.getValue("status"), "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
		} catch (JSONException e) {
			throw new WeiboException(e.toString());
		}
	}

	private static JSONObject user(JSONObject person) throws JSONException {
		return new JSONObject().put("id", person.getString("uid")).put("screen_name", person.getString("name"))
				.put("name", person.getString("name")).put("avatar_large", person.optString("face", null));
	}

	private static String users(List<JSONObject> people, int from, int count) throws JSONException {
		JSONArray users = new JSONArray();
		for (int i = from; i < Math.min(people.size(), from + count); i++) {
			users.put(user(people.get(i)));
		}
		return new JSONObject().put("users", users).put("total_number", people.size()).toString();
	}

	private static String status(JSONObject me, String text, String picture) throws JSONException {
		SnsAccount.publish("sina", text + " with " + picture);
		return new JSONObject().put("id", nextStatusId++).put("text", text).put("user", user(me)).toString();
	}
}
