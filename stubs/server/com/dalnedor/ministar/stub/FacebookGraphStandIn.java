/*
 * Stand-in for Facebook's Graph server (graph.facebook.com) as far as IVGFacebook's face URLs go:
 * /{uid}/picture answers the face of that uid in the account file's "facebook" entry.
 */
package com.dalnedor.ministar.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FacebookGraphStandIn {
	public static void register(HttpServer server) {
		StandInServer.root("graph.facebook.com", exchange -> {
			Matcher picture = Pattern.compile("/(\\w+)/picture").matcher(exchange.getRequestURI().getPath());
			JSONObject person = picture.matches() ? SnsAccount.person("facebook", picture.group(1)) : null;
			if (person == null || person.optString("face").isEmpty()) {
				StandInServer.reply(exchange, 404, "no picture");
				return;
			}
			// Sends 200 and the bytes; real Graph redirects (302) to the picture.
			try (InputStream face = new URL(person.getString("face")).openStream()) {
				byte[] bytes = face.readAllBytes();
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			} catch (Exception e) {
				StandInServer.reply(exchange, 500, e.toString());
			}
		});
	}
}
