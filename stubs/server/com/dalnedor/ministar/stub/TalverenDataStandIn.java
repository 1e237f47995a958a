/*
 * Stand-in for the talveren platform's data services under /api/rest: achievements
 * (/sgpachievement), scores and rankings (/sgpscore, /sgpranking), app data (/appdata) and text
 * inspection (/inspection), plus the achievement pictures under /img/, read from the account
 * file's folder. It answers the signed-in user from the account file's `talveren` entry
 * (achievement definitions, unlocks, friends and their scores, ng_words) and from what it was sent,
 * and keeps what it was sent in memory. App data that is read comes as a list of one entry. The
 * account file's scores count in every period. A text stays under inspection (status 0) until it
 * has been read once; from then on it is allowed (1), or denied (3) when it holds one of
 * ng_words. A deleted text (2) is no longer served.
 */
package com.dalnedor.ministar.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TalverenDataStandIn {
	private static final String API = "/api/rest";

	/** Each call received: method, URI and body. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private static final Map<String, Set<String>> unlocks = new HashMap<String, Set<String>>();
	private static final List<String[]> scores = new ArrayList<String[]>();
	private static final Map<String, Map<String, String>> appData = new HashMap<String, Map<String, String>>();
	private static final Map<String, JSONObject> texts = new LinkedHashMap<String, JSONObject>();

	public static void register(HttpServer server) {
		server.createContext(API + "/sgpachievement/", handler(TalverenDataStandIn::achievement));
		server.createContext(API + "/sgpscore/", handler(TalverenDataStandIn::score));
		server.createContext(API + "/sgpranking/", handler(TalverenDataStandIn::ranking));
		server.createContext(API + "/appdata/", handler(TalverenDataStandIn::appData));
		server.createContext(API + "/inspection/", handler(TalverenDataStandIn::inspection));
		server.createContext("/img/", exchange -> {
			File file = new File(new File(System.getProperty("sns.account")).getParentFile(), exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				StandInServer.reply(exchange, 404, "no such picture");
				return;
			}
			byte[] bytes = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	interface Service {
		JSONObject answer(Call call) throws Exception;
	}

	/** One REST call: the signed-in user, the path's parts after the service, and the parameters. */
	static class Call {
		String method;
		String me;
		String[] path;
		Map<String, Object> params = new HashMap<String, Object>();

		String param(String name) {
			Object value = params.get(name);
			return value == null ? null : String.valueOf(value);
		}

		/** The user that a {guid|@me} path part names. */
		String owner() {
			return path[0].equals("@me") ? me : path[0];
		}
	}

	static class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static HttpHandler handler(Service service) {
		return exchange -> {
			int status = 200;
			String body;
			try {
				JSONObject answer;
				synchronized (TalverenDataStandIn.class) {
					answer = service.answer(call(exchange));
				}
				body = answer.toString();
			} catch (Refusal e) {
				status = e.status;
				body = e.getMessage();
			} catch (Exception e) {
				status = 400;
				body = String.valueOf(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			StandInServer.reply(exchange, status, body);
		};
	}

	private static Call call(HttpExchange exchange) throws Exception {
		Call call = new Call();
		call.method = exchange.getRequestMethod();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		received.add(call.method + " " + exchange.getRequestURI() + " " + body);
		call.me = TalverenStandIn.signedIn(exchange);
		if (call.me == null) {
			throw new Refusal(401, "not signed in");
		}
		String path = exchange.getRequestURI().getPath().substring(API.length() + 1);
		String[] parts = path.split("/");
		call.path = new String[parts.length - 1];
		System.arraycopy(parts, 1, call.path, 0, call.path.length);
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			call.params.putAll(StandInServer.form(query));
		}
		if (body.startsWith("{")) {
			JSONObject json = new JSONObject(body);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				call.params.put(key, json.get(key));
			}
		} else if (!body.isEmpty()) {
			call.params.putAll(StandInServer.form(body));
		}
		return call;
	}

	/** The account's user first, then each friend. */
	private static List<JSONObject> users(JSONObject account) throws JSONException {
		List<JSONObject> users = new ArrayList<JSONObject>();
		users.add(account);
		JSONArray friends = account.optJSONArray("friends");
		for (int i = 0; friends != null && i < friends.length(); i++) {
			users.add(friends.getJSONObject(i));
		}
		return users;
	}

	private static JSONObject user(String id) throws Exception {
		for (JSONObject user : users(TalverenStandIn.account())) {
			if (user.getString("id").equals(id)) {
				return user;
			}
		}
		throw new Refusal(404, "no such user " + id);
	}

	/** The users that a selector names, seen from the given user. */
	private static List<String> selected(String owner, String selector) throws Exception {
		List<String> ids = new ArrayList<String>();
		JSONObject account = TalverenStandIn.account();
		if (selector.equals("@self")) {
			ids.add(user(owner).getString("id"));
		} else if (selector.equals("@friends") || selector.equals("@all")) {
			for (JSONObject user : users(account)) {
				String id = user.getString("id");
				if (selector.equals("@all") || id.equals(owner) || isFriend(owner, id)) {
					ids.add(id);
				}
			}
		} else {
			throw new Refusal(400, "unknown selector " + selector);
		}
		return ids;
	}

	private static boolean isFriend(String a, String b) throws Exception {
		String me = TalverenStandIn.account().getString("id");
		return a.equals(me) != b.equals(me);
	}

	/** The achievements that the user has unlocked: the account file's and those posted since. */
	private static Set<String> unlocked(String user) throws Exception {
		Set<String> all = new HashSet<String>(unlocks.getOrDefault(user, Collections.<String>emptySet()));
		JSONArray given = user(user).optJSONArray("unlocked");
		for (int i = 0; given != null && i < given.length(); i++) {
			all.add(given.getString(i));
		}
		return all;
	}

	private static void checkHash(Call call, String value) throws Exception {
		String nonce = call.param("nonce");
		String hash = call.param("hash");
		if (nonce == null || hash == null) {
			throw new Refusal(400, "nonce and hash are needed");
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((call.me + nonce).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		if (!hex.toString().equals(hash)) {
			throw new Refusal(403, "bad hash");
		}
	}

	private static JSONObject page(Call call, List<JSONObject> entries) throws JSONException {
		int start = call.param("startIndex") == null ? 0 : Integer.parseInt(call.param("startIndex"));
		int count = call.param("count") == null ? entries.size() : Integer.parseInt(call.param("count"));
		JSONArray page = new JSONArray();
		for (int i = start; i < entries.size() && i < start + count; i++) {
			page.put(entries.get(i));
		}
		return new JSONObject().put("entry", page).put("totalResults", entries.size()).put("startIndex", start);
	}

	private static JSONObject achievement(Call call) throws Exception {
		JSONArray definitions = TalverenStandIn.account().optJSONArray("achievements");
		if (call.method.equals("POST")) {
			String id = call.param("achievementDetailId");
			boolean defined = false;
			for (int i = 0; definitions != null && i < definitions.length(); i++) {
				defined |= definitions.getJSONObject(i).getString("id").equals(id);
			}
			if (!defined) {
				throw new Refusal(404, "no such achievement " + id);
			}
			checkHash(call, id);
			unlocks.computeIfAbsent(call.me, key -> new HashSet<String>()).add(id);
			return new JSONObject().put("entry", new JSONObject().put("achievementDetailId", id).put("status", "0"));
		}
		String detail = call.param("achievementDetailId");
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (String user : selected(call.owner(), call.path[1])) {
			for (int i = 0; definitions != null && i < definitions.length(); i++) {
				JSONObject definition = definitions.getJSONObject(i);
				String id = definition.getString("id");
				if (detail == null || detail.equals(id)) {
					JSONObject entry = new JSONObject(definition.toString());
					entry.put("user_id", user);
					entry.put("status", unlocked(user).contains(id) ? "0" : "1");
					entries.add(entry);
				}
			}
		}
		return page(call, entries);
	}

	private static JSONObject score(Call call) throws Exception {
		String category = call.param("category");
		if (category == null) {
			throw new Refusal(400, "category is needed");
		}
		if (call.method.equals("POST")) {
			String score = call.param("score");
			Long.parseLong(score);
			checkHash(call, score);
			scores.add(new String[] { call.me, category, score, String.valueOf(System.currentTimeMillis()) });
			return new JSONObject().put("entry", new JSONObject().put("category", category).put("score", score));
		}
		String owner = call.owner();
		List<JSONObject> ranked = ranked(category, "total", selected(owner, call.path[1].equals("@self") ? "@all" : call.path[1]));
		for (JSONObject entry : ranked) {
			if (entry.getString("id").equals(owner)) {
				return new JSONObject().put("entry", entry);
			}
		}
		throw new Refusal(404, "no score for " + owner + " in " + category);
	}

	private static JSONObject ranking(Call call) throws Exception {
		String category = call.param("category");
		String period = call.param("period") == null ? "total" : call.param("period");
		if (category == null) {
			throw new Refusal(400, "category is needed");
		}
		return page(call, ranked(category, period, selected(call.owner(), call.path[1])));
	}

	/** Each given user's best score in the period, highest first, with rank and profile. */
	private static List<JSONObject> ranked(String category, String period, List<String> users) throws Exception {
		LocalDate today = LocalDate.now();
		LocalDate from;
		if (period.equals("daily")) {
			from = today;
		} else if (period.equals("weekly")) {
			from = today.minusDays(6);
		} else if (period.equals("monthly")) {
			from = today.withDayOfMonth(1);
		} else if (period.equals("total")) {
			from = LocalDate.MIN;
		} else {
			throw new Refusal(400, "unknown period " + period);
		}
		long since = from.equals(LocalDate.MIN) ? Long.MIN_VALUE : from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		Map<String, Long> best = new HashMap<String, Long>();
		List<String[]> kept = new ArrayList<String[]>(scores);
		for (String id : users) {
			JSONObject given = user(id).optJSONObject("scores");
			if (given != null && given.has(category)) {
				kept.add(new String[] { id, category, given.getString(category), String.valueOf(Long.MAX_VALUE) });
			}
		}
		for (String[] one : kept) {
			if (users.contains(one[0]) && one[1].equals(category) && Long.parseLong(one[3]) >= since) {
				long score = Long.parseLong(one[2]);
				if (!best.containsKey(one[0]) || best.get(one[0]) < score) {
					best.put(one[0], score);
				}
			}
		}
		List<String> order = new ArrayList<String>(best.keySet());
		order.sort((a, b) -> Long.compare(best.get(b), best.get(a)));
		List<JSONObject> ranked = new ArrayList<JSONObject>();
		for (String id : order) {
			long rank = 1;
			for (long other : best.values()) {
				if (other > best.get(id)) {
					rank++;
				}
			}
			JSONObject entry = TalverenStandIn.person(user(id));
			entry.put("score", String.valueOf(best.get(id)));
			entry.put("rank", String.valueOf(rank));
			ranked.add(entry);
		}
		return ranked;
	}

	private static JSONObject appData(Call call) throws Exception {
		Map<String, String> data = appData.computeIfAbsent(call.me, key -> new HashMap<String, String>());
		JSONObject entry = new JSONObject();
		if (call.method.equals("PUT")) {
			for (Map.Entry<String, Object> pair : call.params.entrySet()) {
				data.put(pair.getKey(), String.valueOf(pair.getValue()));
				entry.put(pair.getKey(), String.valueOf(pair.getValue()));
			}
		} else {
			String fields = call.param("fields");
			if (fields == null) {
				throw new Refusal(400, "fields are needed");
			}
			for (String field : fields.split(",")) {
				String value = call.method.equals("DELETE") ? data.remove(field) : data.get(field);
				if (value != null) {
					entry.put(field, value);
				}
			}
		}
		return new JSONObject().put("entry", call.method.equals("GET") ? new JSONArray().put(entry) : entry);
	}

	private static JSONObject inspection(Call call) throws Exception {
		String id = call.path.length > 1 ? call.path[1] : null;
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		if (call.method.equals("POST")) {
			String data = call.param("data");
			if (data == null) {
				throw new Refusal(400, "data is needed");
			}
			JSONObject text = new JSONObject().put("textId", String.valueOf(texts.size() + 1)).put("appId", TalverenStandIn.appId())
					.put("authorId", call.me).put("ownerId", call.me).put("data", data).put("status", "0").put("ctime", now).put("mtime", now);
			texts.put(text.getString("textId"), text);
			return new JSONObject().put("entry", new JSONObject(text.toString()));
		}
		JSONObject text = id == null ? null : texts.get(id);
		if (text == null || text.getString("status").equals("2")) {
			throw new Refusal(404, "no such text " + id);
		}
		if (call.method.equals("PUT")) {
			if (call.param("data") == null) {
				throw new Refusal(400, "data is needed");
			}
			text.put("data", call.param("data")).put("status", "0").put("mtime", now);
		} else if (call.method.equals("DELETE")) {
			text.put("status", "2").put("mtime", now);
		} else if (text.getString("status").equals("0")) {
			JSONObject answer = new JSONObject().put("entry", new JSONObject(text.toString()));
			text.put("status", denied(text.getString("data")) ? "3" : "1");
			return answer;
		}
		return new JSONObject().put("entry", new JSONObject(text.toString()));
	}

	/** Whether the text holds one of the account file's ng_words. */
	private static boolean denied(String data) throws JSONException {
		JSONArray words = TalverenStandIn.account().optJSONArray("ng_words");
		for (int i = 0; words != null && i < words.length(); i++) {
			if (data.contains(words.getString(i))) {
				return true;
			}
		}
		return false;
	}
}
