/*
 * Stand-in for the Kaixin SDK's client. With no Kaixin server here, signing in completes at once
 * from the account file's kaixin entry, and each API path is answered from that entry; records are
 * recorded. The session is stored in the app's SharedPreferences.
 */
package com.norderia.sns.platforms.kaixi;

import com.dalnedor.ministar.stub.SnsAccount;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kaixin {
	private static Kaixin instance;
	private static int nextRecordId = 1;

	private String accessToken;

	public static synchronized Kaixin getInstance() {
		if (instance == null) {
			instance = new Kaixin();
		}
		return instance;
	}

	public void initKey(String apiKey, String secret, String callbackUrl) {
	}

	public void loadStorage(Context context) {
		accessToken = storage(context).getString("access_token", null);
	}

	public void updateStorage(Context context) {
		storage(context).edit().putString("access_token", accessToken).commit();
	}

	public void clearStorage(Context context) {
		accessToken = null;
		storage(context).edit().clear().commit();
	}

	private static SharedPreferences storage(Context context) {
		return context.getSharedPreferences("kaixin", Context.MODE_PRIVATE);
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	/**
	 * Completes at once from the account file with no sign-in page, unlike the Kaixin SDK;
	 * activity and permissions are ignored.
	 */
	public void authorize(Activity activity, String[] permissions, KaixinAuthListener listener) {
		JSONObject account = SnsAccount.entry("kaixin");
		if (account == null) {
			listener.onAuthError(new KaixinAuthError("no kaixin account"));
			return;
		}
		accessToken = "kaixin-" + account.optString("uid");
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onAuthComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Sends nothing over the network: answers come from the account file, and method and timeout
	 * are ignored.
	 */
	public String request(Context context, String path, Bundle params, String method, int timeout) {
		JSONObject account = SnsAccount.entry("kaixin");
		try {
			if (account == null || !isSessionValid()) {
				return error(401, "session invalid");
			} else if ("/users/me.json".equals(path)) {
				return user(account).toString();
			} else if ("/friends/me.json".equals(path)) {
				List<JSONObject> friends = SnsAccount.list(account, "friends");
				JSONArray users = new JSONArray();
				int num = Integer.parseInt(params.getString("num"));
				for (int i = Integer.parseInt(params.getString("start")); i < friends.size() && users.length() < num; i++) {
					users.put(user(friends.get(i)));
				}
				return new JSONObject().put("users", users).put("total", friends.size()).toString();
			}
			return error(404, "unknown path " + path);
		} catch (JSONException e) {
			return error(500, e.toString());
		}
	}

	public String uploadContent(Context context, String path, Bundle params, Map<String, Object> files, int timeout) throws IOException {
		try {
			if (SnsAccount.entry("kaixin") == null || !isSessionValid()) {
				return error(401, "session invalid");
			} else if (!"/records/add.json".equals(path)) {
				return error(404, "unknown path " + path);
			}
			String record = "record " + new String(params.getByteArray("content"), StandardCharsets.UTF_8);
			for (Map.Entry<String, Object> file : files.entrySet()) {
				record += " with " + file.getKey() + " (" + ((InputStream) file.getValue()).readAllBytes().length + " bytes)";
			}
			SnsAccount.publish("kaixin", record);
			return new JSONObject().put("rid", nextRecordId++).toString();
		} catch (JSONException e) {
			return error(500, e.toString());
		}
	}

	private static JSONObject user(JSONObject person) throws JSONException {
		return new JSONObject().put("uid", person.getString("uid")).put("name", person.getString("name")).put("logo120", person.optString("face"));
	}

	private static String error(int code, String message) {
		try {
			return new JSONObject().put("error_code", code).put("error", message).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
