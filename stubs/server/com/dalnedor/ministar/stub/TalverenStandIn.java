/*
 * Stand-in for the talveren platform's sign-in and session services, on port 80 of open-sb, os-sb
 * and pf-sb.talveren.jp: the OAuth 1.0a request_token and access_token calls, the signed-in user's
 * profile (/api/rest/people/@me/@self) and session (/api/rest/touchsession/@me/@self), the
 * notification badge count and the analytics call. The user is the account file's `talveren` entry
 * (id, nickname, thumbnail, requests: the badge count). The platform's approval page is played by
 * the run, which hands the app the callback URL with oauth_verifier set to the id of the user who
 * approves; any other user than the account file's is refused. Tokens are issued per sign-in.
 * Analytics calls are kept in analytics.
 */
package com.dalnedor.ministar.stub;

import com.dalnedor.ministar.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class TalverenStandIn {
	public static final List<Map<String, String>> analytics = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** Request tokens not yet exchanged, and access tokens with the user each signs in. */
	private static final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();

	private static JSONObject account;

	public static void register(HttpServer server) {
		server.createContext("/oauth/request_token", handler(exchange -> {
			// Only the presence of a consumer key is checked, and no call in this stub checks
			// oauth_signature or any token secret. An OAuth 1.0a provider verifies the signature
			// of every signed request.
			if (oauth(exchange).get("oauth_consumer_key") == null) {
				StandInServer.reply(exchange, 401, "no consumer key");
				return;
			}
			String token = UUID.randomUUID().toString();
			requestTokens.put(token, UUID.randomUUID().toString());
			StandInServer.reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + requestTokens.get(token)
					+ "&oauth_callback_confirmed=true");
		}));
		server.createContext("/oauth/access_token", handler(exchange -> {
			Map<String, String> oauth = oauth(exchange);
			String token = oauth.get("oauth_token");
			if (token == null || requestTokens.remove(token) == null) {
				StandInServer.reply(exchange, 401, "unknown request token");
			} else if (!account().getString("id").equals(oauth.get("oauth_verifier"))) {
				StandInServer.reply(exchange, 401, "user " + oauth.get("oauth_verifier") + " refused");
			} else {
				String access = UUID.randomUUID().toString();
				accessTokens.put(access, oauth.get("oauth_verifier"));
				StandInServer.reply(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + UUID.randomUUID());
			}
		}));
		server.createContext("/api/rest/people/@me/@self", handler(exchange -> {
			if (signedIn(exchange) == null) {
				StandInServer.reply(exchange, 401, "not signed in");
			} else {
				StandInServer.reply(exchange, 200, new JSONObject().put("entry", person(account())).toString());
			}
		}));
		server.createContext("/api/rest/touchsession/@me/@self", handler(exchange -> {
			if (signedIn(exchange) == null) {
				StandInServer.reply(exchange, 401, "not signed in");
			} else {
				StandInServer.reply(exchange, 200, new JSONObject().put("entry", new JSONObject().put("gssid", UUID.randomUUID())).toString());
			}
		}));
		StandInServer.root("pf-sb.talveren.jp", handler(exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, String> params = StandInServer.form(query == null ? "" : query);
			String action = params.get("action");
			if ("service_analytics_android".equals(action)) {
				analytics.add(params);
				StandInServer.reply(exchange, 200, "");
			} else if (!"component_notification_badge_count".equals(action)) {
				StandInServer.reply(exchange, 404, "no action " + action);
			} else if (signedIn(exchange) == null) {
				StandInServer.reply(exchange, 401, "not signed in");
			} else {
				StandInServer.reply(exchange, 200, new JSONObject().put("count", String.valueOf(account().optInt("requests"))).toString());
			}
		}));
	}

	interface Answer {
		void answer(HttpExchange exchange) throws IOException, JSONException;
	}

	private static HttpHandler handler(Answer answer) {
		return exchange -> {
			try {
				answer.answer(exchange);
			} catch (JSONException e) {
				StandInServer.reply(exchange, 500, e.toString());
			}
		};
	}

	/** The id of the user whom the request's access token signed in, while the account file holds that user; else null. */
	public static String signedIn(HttpExchange exchange) throws JSONException {
		String user = accessTokens.get(String.valueOf(oauth(exchange).get("oauth_token")));
		return user != null && user.equals(account().getString("id")) ? user : null;
	}

	/** The account file's `talveren` entry; the same object while the file gives the same entry. */
	public static synchronized JSONObject account() throws JSONException {
		JSONObject entry = SnsAccount.entry("talveren");
		if (entry == null) {
			throw new JSONException("no talveren entry in the account file");
		}
		if (account == null || !entry.toString().equals(account.toString())) {
			account = entry;
		}
		return account;
	}

	/** A user of the account file as the platform's people API gives one. */
	public static JSONObject person(JSONObject user) throws JSONException {
		return new JSONObject().put("id", user.getString("id")).put("displayName", user.getString("nickname"))
				.put("thumbnailAvatar080080", user.optString("thumbnail"));
	}

	/** The id under which the platform knows the app: the app's own app_id setting. */
	public static String appId() {
		return RuntimeEnvironment.getApplication().getString(R.string.app_id);
	}

	/** The OAuth parameters of the request's Authorization header. */
	private static Map<String, String> oauth(HttpExchange exchange) {
		Map<String, String> params = new ConcurrentHashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher matcher = OAUTH_PARAM.matcher(header == null ? "" : header);
		while (matcher.find()) {
			params.putAll(StandInServer.form(matcher.group(1) + "=" + matcher.group(2)));
		}
		return params;
	}
}
