/*
 * Stand-in for the Tencent Weibo SDK's posting API.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.QArrayList;

import org.apache.http.message.BasicNameValuePair;

public class TAPI extends BasicAPI {
	public TAPI(String OAuthVersion) {
		super(OAuthVersion);
	}

	public String addPic(OAuth oAuth, String format, String content, String clientip, String picpath) throws Exception {
		QArrayList params = new QArrayList();
		params.add(new BasicNameValuePair("format", format));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("clientip", clientip));
		params.add(new BasicNameValuePair("pic", picpath));
		return requestAPI.getResource(apiBaseUrl + "/t/add_pic", params, oAuth);
	}
}
