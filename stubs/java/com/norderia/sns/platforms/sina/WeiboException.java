/*
 * Stand-in for the Sina Weibo Android SDK's WeiboException. TIMEOUT is the answer a request gives
 * in place of a response when it timed out.
 */
package com.norderia.sns.platforms.sina;

public class WeiboException extends Exception {
	public static String TIMEOUT = "TIMEOUT";

	public WeiboException(String message) {
		super(message);
	}
}
