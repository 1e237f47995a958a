/*
 * Stand-in for the Sina Weibo Android SDK's AccessToken: the token that signing in gave.
 */
package com.norderia.sns.platforms.sina;

public class AccessToken extends Token {
	/**
	 * The secret is dropped here, unlike the SDK's AccessToken, which keeps it beside the token.
	 */
	public AccessToken(String token, String secret) {
		super(token);
	}
}
