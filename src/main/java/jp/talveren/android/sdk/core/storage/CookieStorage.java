package jp.talveren.android.sdk.core.storage;

import android.webkit.CookieManager;

import jp.talveren.android.sdk.core.GreeURL;

/**
 * Hands the platform's session cookie to the SDK's WebViews.
 */
public class CookieStorage {
	public static void setSessionsWithEncrypt(String session) {
		// The session string is set as the cookie text, unchanged, for the platform's cookie
		// domain.
		CookieManager.getInstance().setCookie(GreeURL.getCookieDomain(), session);
	}
}
