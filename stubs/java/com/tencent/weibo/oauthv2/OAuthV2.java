/*
 * Stand-in for the Tencent Weibo SDK's OAuth 2 credentials: the values that the sign-in fills in
 * and the API calls send.
 */
package com.tencent.weibo.oauthv2;

import com.tencent.weibo.beans.OAuth;

public class OAuthV2 extends OAuth {
	private static final long serialVersionUID = 1L;

	private final String redirectUri;
	private String clientId;
	private String clientSecret;
	private String accessToken;
	private String expiresIn;
	private String openid;
	private String openkey;
	private String clientIP;

	public OAuthV2(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getOpenkey() {
		return openkey;
	}

	public void setOpenkey(String openkey) {
		this.openkey = openkey;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
}
