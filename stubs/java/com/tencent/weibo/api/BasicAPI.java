/*
 * Stand-in for the Tencent Weibo SDK's base of the API classes: the base URL and the request
 * client that answers from the account file.
 */
package com.tencent.weibo.api;

public abstract class BasicAPI {
	protected String apiBaseUrl = "https://open.t.qq.com/api";
	protected RequestAPI requestAPI = new RequestAPI();

	/**
	 * OAuthVersion is ignored here; the SDK picks an OAuth 1 or OAuth 2 request client by it.
	 */
	public BasicAPI(String OAuthVersion) {
	}

	public void setAPIBaseUrl(String baseUrl) {
		apiBaseUrl = baseUrl;
	}

	public void shutdownConnection() {
	}
}
