package com.norderia.sns.platforms.me2day;

/**
 * Constant values that used for me2day communications.
 * APP_KEY -- application key from me2day
 */
public class Me2dayInfo {

	/**
	 * Application key, me2day will assign it.
	 */
	public static String APP_KEY = "YOUR_ME2DAY_APP_KEY";

	public static String loginId = null;

	public static String getLoginId() {
		return loginId;
	}

	public static void setLoginId(String loginId) {
		Me2dayInfo.loginId = loginId;
	}

	/**
	 * Replaces the key used by get_auth_url, appendSigUrl and the request header, so it must be
	 * set before any of them.
	 */
	public static void setKey(String key) {
		Me2dayInfo.APP_KEY = key;
	}
}
