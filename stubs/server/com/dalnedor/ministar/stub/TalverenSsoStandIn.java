/*
 * Stand-in for the talveren platform's single sign-on, on open-sb.talveren.jp: the list of the
 * platform's apps that can sign another app in (?action=sso_applist, the account file's
 * talveren.sso_apps, each {"p": package, "v": least versionCode}), and /oauth/authorize for an app
 * that asks for it itself, signed with its request token, after its user confirmed signing in
 * through such an app: it approves for the account file's user at once and redirects to the app's
 * callback with the verifier. A plain page load of /oauth/authorize is played by the run instead.
 */
package com.dalnedor.ministar.stub;

import com.dalnedor.ministar.R;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

public class TalverenSsoStandIn {
	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]+)\"");

	public static void register(HttpServer server) {
		StandInServer.root("open-sb.talveren.jp", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> params = StandInServer.form(query == null ? "" : query);
			try {
				if ("sso_applist".equals(params.get("action"))) {
					JSONArray apps = TalverenStandIn.account().optJSONArray("sso_apps");
					StandInServer.reply(exchange, 200, new JSONObject().put("entry", apps == null ? new JSONArray() : apps).toString());
				} else {
					StandInServer.reply(exchange, 404, "no action " + params.get("action"));
				}
			} catch (JSONException e) {
				StandInServer.reply(exchange, 500, e.toString());
			}
		});
		server.createContext("/oauth/authorize", exchange -> {
			String header = exchange.getRequestHeaders().getFirst("Authorization");
			Matcher token = OAUTH_TOKEN.matcher(header == null ? "" : header);
			if (!token.find()) {
				StandInServer.reply(exchange, 401, "the approval page is played by the run");
				return;
			}
			try {
				String callback = RuntimeEnvironment.getApplication().getString(R.string.oauth_callback_url);
				exchange.getResponseHeaders().set("Location", callback + "?oauth_token=" + token.group(1)
						+ "&oauth_verifier=" + TalverenStandIn.account().getString("id"));
				StandInServer.reply(exchange, 302, "");
			} catch (JSONException e) {
				StandInServer.reply(exchange, 500, e.toString());
			}
		});
	}
}
