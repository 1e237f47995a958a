/*
 * Stand-in for the Tencent Weibo SDK's request client. With no Tencent server here, each API URL
 * is answered from the account file's tencent entry, for the token that the sign-in gave; posts
 * are recorded.
 */
package com.tencent.weibo.api;

import com.dalnedor.ministar.stub.SnsAccount;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.utils.QArrayList;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestAPI {
	private static int nextId = 1;

	/**
	 * No request goes out, while the Tencent SDK's getResource sends a GET to the URL; the cast
	 * here accepts only OAuthV2 credentials.
	 */
	public String getResource(String url, QArrayList params, OAuth oAuth) throws Exception {
		JSONObject account = SnsAccount.entry("tencent");
		if (account == null || !OAuthV2AuthorizeWebView.token(account).equals(((OAuthV2) oAuth).getAccessToken())) {
			return answer(3, "check sign error", null);
		}
		String api = url.substring(url.indexOf("/api/") + 4);
		List<JSONObject> friends = SnsAccount.list(account, "friends");
		List<JSONObject> followers = SnsAccount.list(account, "friends");
		followers.addAll(SnsAccount.list(account, "fans"));
		if ("/user/info".equals(api)) {
			return answer(0, "ok", person(account).put("mutual_fans_num", friends.size())
					.put("fansnum", followers.size()));
		} else if ("/friends/mutual_list".equals(api)) {
			return page(friends, params);
		} else if ("/friends/fanslist".equals(api)) {
			return page(followers, params);
		} else if ("/t/add_pic".equals(api)) {
			SnsAccount.publish("tencent", "t " + params.get("content") + " with pic (" + Files.size(Paths.get(params.get("pic"))) + " bytes)");
			return answer(0, "ok", new JSONObject().put("id", nextId++));
		}
		return answer(4, "unknown api " + api, null);
	}

	private static String page(List<JSONObject> people, QArrayList params) throws JSONException {
		JSONArray info = new JSONArray();
		int reqnum = Integer.parseInt(params.get("reqnum"));
		for (int i = Integer.parseInt(params.get("startindex")); i < people.size() && info.length() < reqnum; i++) {
			info.put(person(people.get(i)));
		}
		return answer(0, "ok", new JSONObject().put("info", info));
	}

	private static JSONObject person(JSONObject person) throws JSONException {
		return new JSONObject().put("name", person.getString("uid")).put("nick", person.getString("name")).put("head", person.optString("face"));
	}

	private static String answer(int ret, String msg, JSONObject data) throws JSONException {
		return new JSONObject().put("ret", ret).put("msg", msg).put("data", data == null ? JSONObject.NULL : data).toString();
	}
}
