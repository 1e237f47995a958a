/*
 * Stand-in for the mixi API client's OAuthClient. The login page is the project's own MixiDialog;
 * the authorization code that the page's redirect carries is traded for the token of the account
 * file's "mixi" entry (SnsAccount), whose "code" is the code that the player's approval gives.
 */
package com.norderia.sns.platforms.mixi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.dalnedor.ministar.stub.SnsAccount;

import java.io.IOException;

import org.json.JSONObject;

public class OAuthClient {
	private static final long TOKEN_LIFETIME = 15 * 60 * 1000;

	public static class EncodedConsumerKey {
		public static String ENCODED_CONSUMER_KEY = null;
		public static String ENCODED_CONSUMER_SECRET = null;
	}

	public static void initiateLoginProcess(Activity activity, MixiDialogListener listener, int timeout) {
		String url = Uri.parse(MixiInfo.authorizeUrl).buildUpon()
				.appendQueryParameter("client_id", EncodedConsumerKey.ENCODED_CONSUMER_KEY)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("scope", "r_profile w_photo w_voice").build().toString();
		new MixiDialog(activity, url, listener, null, timeout).show();
	}

	public static OAuthToken getTokenFromAuthorizationCode(String code, int timeout) throws IOException {
		JSONObject account = account();
		if (!code.equals(account.optString("code"))) {
			throw new IOException("invalid_grant: " + code);
		}
		// No refresh token is set here, so refreshToken stays null, unlike the token endpoint's
		// answer, which carries one.
		OAuthToken token = new OAuthToken();
		token.accessToken = token(account);
		token.expiresOn = System.currentTimeMillis() + TOKEN_LIFETIME;
		return token;
	}

	/** The mixi account of the account file. */
	static JSONObject account() throws IOException {
		JSONObject account = SnsAccount.entry("mixi");
		if (account == null) {
			throw new IOException("no mixi account");
		}
		return account;
	}

	private static String token(JSONObject account) {
		return "mixi-" + account.optString("uid");
	}

	/** The mixi account, once the token that the context stores is the account's. */
	static JSONObject signedIn(Context context) throws TokenInvalidException, IOException {
		JSONObject account = account();
		OAuthToken token = new OAuthTokenStore(context).getToken();
		if (token == null || !token.accessToken.equals(token(account))) {
			throw new TokenInvalidException("invalid_token");
		}
		return account;
	}
}
