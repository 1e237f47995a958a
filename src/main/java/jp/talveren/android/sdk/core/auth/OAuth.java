/*
 * Performs the three-legged OAuth exchange with the consumer and provider held by GreeCore.
 * retrieveRequestToken must run first: it returns the authorize URL and leaves the request token
 * in the shared consumer. The authorize step then happens either in a web view or through
 * autoAuthorize. The callback URL carrying oauth_verifier goes to retrieveAccessToken, which
 * exchanges it and saves the access token and secret in AuthTokenStorage. Results reach the caller
 * through RetrieveListener.
 */
package jp.talveren.android.sdk.core.auth;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.request.OnResponseListenerInternal;
import jp.talveren.android.sdk.core.request.TextClient;
import jp.talveren.android.sdk.core.storage.AuthTokenStorage;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

final class OAuth {
	/** Log tag [for adb logcat] */
	private static final String TAG = "OAuth";

	private CommonsHttpOAuthConsumer mConsumer = null;
	private CommonsHttpOAuthProvider mProvider = null;
	/**
	 * Read from the string resource oauth_callback_url; both the request token call and the prefix
	 * check in retrieveAccessToken use it.
	 */
	private String mCallbackUrl;
	private Context mContext = null;

	OAuth(Context context) {
		this.mContext = context;
		this.mConsumer = GreeCore.getInstance().getOAuthConsumer();
		this.mProvider = GreeCore.getInstance().getOAuthProvider();

		this.mCallbackUrl = mContext.getString(GreeCore.getInstance().getResourceId(context,"string.oauth_callback_url"));
	}

	/**
	 * Each signpost exception is logged and rethrown unchanged, so the caller can pick its own
	 * alert for each type.
	 */
	String retrieveRequestToken() throws OAuthMessageSignerException, OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException {
		try {
			// This really does the handshake and requests the request token
			return mProvider.retrieveRequestToken(mConsumer, mCallbackUrl);
		} catch (OAuthMessageSignerException e) {
			Log.d(TAG, e.getMessage());
			throw e;
		} catch (OAuthNotAuthorizedException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (OAuthExpectationFailedException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (OAuthCommunicationException e) {
			Log.d(TAG, e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * A plain success response reports onFinished directly, and a failure passes the response text
	 * to onError.
	 */
	void autoAuthorize(final String authorizeUrl, final RetrieveListener listener) {
		// A redirect is treated as the callback and passed on to retrieveAccessToken.
		new TextClient().makeRequest(authorizeUrl, 1, new OnResponseListenerInternal<String>() {
			@Override
			public void onSuccess(String response) {
				listener.onFinished();
			}
			@Override
			public void onFailure(String response) {
				listener.onError(response);
			}
			@Override
			public void onRedirect(String location) {
				OAuth.this.retrieveAccessToken(location, listener);
			}
		});
	}

	void retrieveAccessToken(String url, RetrieveListener listener) {
		// A URL that does not start with the callback URL is reported to onError.
		if (url.startsWith(mCallbackUrl)) {
			Uri uri = Uri.parse(url);
			// If the callback has no oauth_verifier parameter this is null, and it is still passed
			// to the provider.
			String verifier = uri.getQueryParameter("oauth_verifier");

			try {
				mProvider.retrieveAccessToken(mConsumer, verifier);

				// Token and secret are stored before onFinished, so listeners run after the
				// credentials are saved.
				AuthTokenStorage sharedStorage = new AuthTokenStorage(mContext);
				sharedStorage.setToken(mConsumer.getToken());
				sharedStorage.setSecret(mConsumer.getTokenSecret());
			} catch (OAuthMessageSignerException e) {
				Log.d(TAG, e.getMessage());
				e.printStackTrace();
				listener.onError(e.getMessage());
				return;
			} catch (OAuthNotAuthorizedException e) {
				Log.d(TAG, e.getMessage());
				e.printStackTrace();
				listener.onError(e.getMessage());
				return;
			} catch (OAuthExpectationFailedException e) {
				Log.d(TAG, e.getMessage());
				e.printStackTrace();
				listener.onError(e.getMessage());
				return;
			} catch (OAuthCommunicationException e) {
				Log.d(TAG, e.getMessage());
				e.printStackTrace();
				listener.onError(e.getMessage());
				return;
			}

			listener.onFinished();
		} else {
			listener.onError(url);
		}
	}

	/**
	 * Callback contract for the token exchange; onError receives an exception message, a response
	 * body or the rejected URL.
	 */
	interface RetrieveListener {
		void onFinished();
		void onError(String message);
	}
}
