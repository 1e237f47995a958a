/*
 * Stores the OAuth token and secret in private shared preferences. GreeCore treats a null token as
 * meaning no user has signed in.
 */
package jp.talveren.android.sdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the OAuth access token and its secret between starts of the app.
 */
public class AuthTokenStorage {
	private static final String PREF_KEY = "GreeAuth";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_SECRET = "secret";

	private SharedPreferences mStorage;

	public AuthTokenStorage(Context context) {
		mStorage = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	}

	public String getToken() {
		return mStorage.getString(KEY_TOKEN, null);
	}

	public String getSecret() {
		return mStorage.getString(KEY_SECRET, null);
	}

	public void setToken(String token) {
		// commit writes synchronously, and the token and secret are saved by separate commits.
		mStorage.edit().putString(KEY_TOKEN, token).commit();
	}

	public void setSecret(String secret) {
		mStorage.edit().putString(KEY_SECRET, secret).commit();
	}

	public void clear() {
		// Removes both values, and anything else in this preference file.
		mStorage.edit().clear().commit();
	}
}
