/*
 * Stand-in for me2day's API (http://me2day.net/api/...): get_auth_url, get_full_auth_token,
 * get_person, get_friends and create_post. The user and the friends are the account file's
 * "me2day" entry (SnsAccount); every login page that it hands out counts as approved by that user.
 * Created posts are recorded through SnsAccount.
 */
package com.dalnedor.ministar.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Me2dayStandIn {
	private static final Set<String> loginTokens = Collections.synchronizedSet(new HashSet<String>());

	public static void register(HttpServer server) {
		server.createContext("/api/", exchange -> {
			try {
				answer(exchange);
			} catch (JSONException e) {
				StandInServer.reply(exchange, 500, error(500, e.toString()));
			}
		});
	}

	private static void answer(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = StandInServer.form(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
		String[] parts = path.substring("/api/".length()).split("/");
		String method = parts[0];
		String user = parts.length > 1 ? parts[1].replaceAll("\\.json$", "") : null;
		JSONObject account = SnsAccount.entry("me2day");
		if (account == null) {
			StandInServer.reply(exchange, 404, error(404, "no me2day account"));
		} else if (exchange.getRequestHeaders().getFirst("Me2_application_key") == null) {
			StandInServer.reply(exchange, 403, error(403, "no application key"));
		} else if (method.equals("get_auth_url.json")) {
			String token = UUID.randomUUID().toString();
			loginTokens.add(token);
			StandInServer.reply(exchange, 200, new JSONObject().put("url", "http://me2day.net/api/start_auth?token=" + token)
					.put("token", token).toString());
		} else if (method.equals("get_full_auth_token.json")) {
			if (loginTokens.remove(query.get("token"))) {
				StandInServer.reply(exchange, 200, new JSONObject().put("user_id", account.getString("uid"))
						.put("full_auth_token", token(account)).toString());
			} else {
				StandInServer.reply(exchange, 404, error(404, "unknown token"));
			}
		} else if (!signed(query, account)) {
			StandInServer.reply(exchange, 403, error(403, "bad uid or ukey"));
		} else if (!account.getString("uid").equals(user)) {
			StandInServer.reply(exchange, 404, error(404, "no user " + user));
		} else if (method.equals("get_person")) {
			StandInServer.reply(exchange, 200, person(account).put("friendsCount", SnsAccount.list(account, "friends").size()).toString());
		} else if (method.equals("get_friends")) {
			List<JSONObject> all = SnsAccount.list(account, "friends");
			int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
			int count = Integer.parseInt(query.getOrDefault("count", "20"));
			JSONArray page = new JSONArray();
			for (int i = offset; i < Math.min(all.size(), offset + count); i++) {
				page.put(person(all.get(i)));
			}
			StandInServer.reply(exchange, 200, new JSONObject().put("friends", page).toString());
		} else if (method.equals("create_post") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> post = post(exchange);
			if (post.get("post[body]") == null) {
				StandInServer.reply(exchange, 400, error(400, "no post[body]"));
				return;
			}
			SnsAccount.publish("me2day", post.toString());
			post.put("post_id", String.valueOf(SnsAccount.published.size()));
			StandInServer.reply(exchange, 200, new JSONObject().put("post_id", post.get("post_id"))
					.put("permalink", "http://me2day.net/" + user + "/" + post.get("post_id"))
					.put("body", post.get("post[body]")).toString());
		} else {
			StandInServer.reply(exchange, 404, error(404, "no method " + method));
		}
	}

	private static String token(JSONObject account) {
		return "me2day-" + account.optString("uid");
	}

	private static JSONObject person(JSONObject account) throws JSONException {
		return new JSONObject().put("id", account.getString("uid")).put("nickname", account.getString("name"))
				.put("face", "".equals(account.optString("face")) ? null : account.optString("face"));
	}

	/** The request carries the account's uid and a ukey of nonce + md5(nonce + full auth token). */
	private static boolean signed(Map<String, String> query, JSONObject account) throws JSONException {
		String ukey = query.getOrDefault("ukey", "");
		return account.getString("uid").equals(query.get("uid")) && ukey.length() == 40
				&& ukey.substring(8).equals(md5(ukey.substring(0, 8) + token(account)));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The fields of a form or multipart/form-data body; a file field gives its name and size. */
	private static Map<String, String> post(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type == null || !type.startsWith("multipart/form-data")) {
			return StandInServer.form(body);
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		for (String part : body.split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
			if (end < 0 || !name.find()) {
				continue;
			}
			String data = part.substring(end + 4, part.length() - 2);
			if (name.group(3) != null) {
				fields.put(name.group(1), name.group(3) + " (" + data.length() + " bytes)");
			} else {
				fields.put(name.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static String error(int code, String message) {
		return "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}";
	}
}
