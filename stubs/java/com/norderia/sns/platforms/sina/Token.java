/*
 * Stand-in for the Sina Weibo Android SDK's Token: a token string, with the time it expires at
 * in milliseconds (0 for never).
 */
package com.norderia.sns.platforms.sina;

public class Token {
	private final String token;
	private long expiresIn = 0;

	public Token(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String seconds) {
		expiresIn = System.currentTimeMillis() + Long.parseLong(seconds) * 1000;
	}
}
