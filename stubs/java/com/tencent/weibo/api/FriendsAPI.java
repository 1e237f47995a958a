/*
 * Stand-in for the Tencent Weibo SDK's friends API.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.QArrayList;

import org.apache.http.message.BasicNameValuePair;

public class FriendsAPI extends BasicAPI {
	public FriendsAPI(String OAuthVersion) {
		super(OAuthVersion);
	}

	public String fanslist(OAuth oAuth, String format, String reqnum, String startindex, String mode, String install) throws Exception {
		QArrayList params = new QArrayList();
		params.add(new BasicNameValuePair("format", format));
		params.add(new BasicNameValuePair("reqnum", reqnum));
		params.add(new BasicNameValuePair("startindex", startindex));
		params.add(new BasicNameValuePair("mode", mode));
		params.add(new BasicNameValuePair("install", install));
		return requestAPI.getResource(apiBaseUrl + "/friends/fanslist", params, oAuth);
	}
}
