/*
 * Stand-in for the mixi API client's OAuthTokenStore: keeps the OAuth token in
 * SharedPreferences.
 */
package com.norderia.sns.platforms.mixi;

import android.content.Context;
import android.content.SharedPreferences;

public class OAuthTokenStore {
	private static final String PREFS = "mixi_oauth";

	private final SharedPreferences prefs;

	public OAuthTokenStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean isTokenAvailable() {
		return prefs.getString("accessToken", null) != null;
	}

	public OAuthToken getToken() {
		if (!isTokenAvailable()) {
			return null;
		}
		OAuthToken token = new OAuthToken();
		token.accessToken = prefs.getString("accessToken", null);
		token.refreshToken = prefs.getString("refreshToken", null);
		token.expiresOn = prefs.getLong("expiresOn", 0);
		return token;
	}

	public void setToken(OAuthToken token) {
		prefs.edit().putString("accessToken", token.accessToken).putString("refreshToken", token.refreshToken)
				.putLong("expiresOn", token.expiresOn).commit();
	}

	public void clearToken() {
		prefs.edit().clear().commit();
	}
}
