package com.norderia.sns.platforms.tencent;

import com.tencent.weibo.api.BasicAPI;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.QArrayList;

import org.apache.http.message.BasicNameValuePair;

public class IVGFriendsAPI extends BasicAPI {

	
	/**
	 * Built from apiBaseUrl once at construction, so it must be rebuilt whenever the base URL
	 * changes; setAPIBaseUrl does that.
	 */
	private String friendsMutualListSUrl = apiBaseUrl + "/friends/mutual_list";

	public IVGFriendsAPI(String OAuthVersion) {
		super(OAuthVersion);
	}
	
	/**
	 * 获取互听列表
	 * @param ouath 认证信息
	 * @param reqnum 请求个数
	 * @param name  用户名
	 * @param startindex 开始位置
	 * @return 返回结果
	 * @throws Exception
	 */
	public String mutualList(OAuth ouath,String reqnum,String name,String startindex) throws Exception {
		QArrayList paramsList = new QArrayList();
		paramsList.add(new BasicNameValuePair("format","json"));
		paramsList.add(new BasicNameValuePair("name", name));
		paramsList.add(new BasicNameValuePair("reqnum",reqnum));
		paramsList.add(new BasicNameValuePair("startindex",startindex));
		paramsList.add(new BasicNameValuePair("install","0"));
		
		// Every request asks for JSON and sends install=0; startindex is passed through unchanged
		// as the caller's item offset.
		return requestAPI.getResource(friendsMutualListSUrl, paramsList,ouath);
	}
	
	@Override
	public void setAPIBaseUrl(String baseUrl) {
		apiBaseUrl = baseUrl;
		// Recomputed here because the field initializer ran with the old base URL.
		friendsMutualListSUrl = apiBaseUrl + "/friends/mutual_list";
	}
}
