/*
 * Stand-in for the Tencent Weibo SDK's user API.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.QArrayList;

import org.apache.http.message.BasicNameValuePair;

public class UserAPI extends BasicAPI {
	public UserAPI(String OAuthVersion) {
		super(OAuthVersion);
	}

	public String info(OAuth oAuth, String format) throws Exception {
		QArrayList params = new QArrayList();
		params.add(new BasicNameValuePair("format", format));
		return requestAPI.getResource(apiBaseUrl + "/user/info", params, oAuth);
	}
}
