/*
 * Stand-in for the servers that can't be had here: the game's billing callback (Config.mmCallback)
 * on port 20080; and, on port 80, me2day's API (Me2dayStandIn), Facebook's pictures
 * (FacebookGraphStandIn) and the talveren platform (TalverenStandIn, TalverenDataStandIn). It keeps
 * what it was sent so that a run or a test can read it.
 */
package com.dalnedor.ministar.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
	public static final List<Map<String, String>> mmPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private static HttpServer billing;
	private static HttpServer web;
	private static final Map<String, HttpHandler> roots = new ConcurrentHashMap<String, HttpHandler>();

	public static synchronized void start() throws IOException {
		if (billing != null) {
			return;
		}
		billing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("game.example"), 20080), 0);
		billing.createContext("/billing_v4/mm_buy.php", exchange -> {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			mmPosts.add(form);
			reply(exchange, 200, "ok " + form.get("uuid"));
		});
		billing.start();
		web = HttpServer.create(new InetSocketAddress(InetAddress.getByName("me2day.net"), 80), 0);
		web.createContext("/", exchange -> {
			HttpHandler root = roots.get(String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", ""));
			if (root == null) {
				reply(exchange, 404, "nothing here");
			} else {
				root.handle(exchange);
			}
		});
		Me2dayStandIn.register(web);
		FacebookGraphStandIn.register(web);
		TalverenStandIn.register(web);
		TalverenDataStandIn.register(web);
		TalverenPushStandIn.register(web);
		TalverenSsoStandIn.register(web);
		web.start();
	}

	/** Serves the requests to host on port 80 that no context of their own takes. */
	public static void root(String host, HttpHandler handler) {
		roots.put(host, handler);
	}

	public static Map<String, String> form(String body) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	public static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
