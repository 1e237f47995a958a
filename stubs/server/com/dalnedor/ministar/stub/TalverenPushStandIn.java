/*
 * Stand-in for the talveren platform's push registration, /api/rest/registerpnkey/@me/@self/@app on
 * os-sb.talveren.jp: it keeps the device and notification key that the signed-in user's app posts,
 * in pushKeys, and refuses a request that no sign-in stands behind.
 */
package com.dalnedor.ministar.stub;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TalverenPushStandIn {
	public static final List<JSONObject> pushKeys = Collections.synchronizedList(new ArrayList<JSONObject>());

	public static void register(HttpServer server) {
		server.createContext("/api/rest/registerpnkey/@me/@self/@app", exchange -> {
			try {
				String user = TalverenStandIn.signedIn(exchange);
				if (user == null) {
					StandInServer.reply(exchange, 401, "not signed in");
					return;
				}
				JSONObject key = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				key.put("user", user);
				pushKeys.add(key);
				StandInServer.reply(exchange, 200, new JSONObject().put("entry", key).toString());
			} catch (JSONException e) {
				StandInServer.reply(exchange, 400, e.toString());
			}
		});
	}
}
