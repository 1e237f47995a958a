/*
 * Connects the app to Tencent Weibo: OAuth 2 login, the user's profile, paged mutual-fan and fan
 * lists, and posting text with a picture. Results go to a PlatformsInfo callback when one is set.
 * initIVGTencent must run first; it builds the OAuthV2 object and restores the saved token fields.
 * login either succeeds at once or opens the authorize web view, whose result returns through
 * onActivityResult. getMyInfo fills the name, face path and counts that getFriends and getFans use
 * to size their paging, and each network call runs on a new thread.
 */
package com.norderia.sns.platforms.tencent;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.norderia.sns.platforms.helper.PlatformsHelper;
import com.norderia.sns.platforms.utils.IVGUtils;
import com.tencent.weibo.api.FriendsAPI;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.api.UserAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class IVGTencent {

	private final String TAG = "IVGTencent";
	
	/**
	 * Lazily created by sharedIVGTencent; the constructor is public, so separate instances can
	 * still be made.
	 */
	private static IVGTencent ivgTencent = null;
	
	/**
	 * Stays null until initIVGTencent runs; the login, info, list and publish methods check it
	 * first.
	 */
	private OAuthV2 oAuth;
	
	private String TENCENT_APP_KEY = "";
	private String TENCENT_APP_SECRET = "";
	/**
	 * The six strings below are storage keys for IVGUtils, not stored values; logout deletes the
	 * same six.
	 */
	private String TENCENT_TOKEN = "TENCENT_TOKEN";
	private String TENCENT_EXPIRSE_LONG = "TENCENT_TOKEN_LONG";
	private String TENCENT_EXPIRSE_STRING = "TENCENT_TOKEN_STRING";
	private String OPEN_ID = "OPEN_ID";
	private String OPEN_KEY = "OPEN_KEY";
	private String CLIENT_IP = "CLIENT_IP";
	
	/**
	 * Passed to startActivityForResult; onActivityResult ignores results carrying any other code.
	 */
	private int requestCode = 100001;
	private Activity activity = null;
	private IVGUtils.PlatformsInfo platformsInfo = null;

	String token = "";
	/**
	 * Absolute expiry in epoch milliseconds, 0 when no token is known; isAuthorized compares it
	 * with the current time.
	 */
	long expiresIn = 0;
	
	/**
	 * Set by getMyInfo; these counts decide how many pages getFriends and getFans request, so both
	 * stay 0 until a profile fetch succeeds.
	 */
	int totalFriends = 0;
	int fansnum = 0;
	/**
	 * Page size for list requests.
	 */
	private int numOfGet = 50;

	
	/**
	 * Account name from the profile; used as the uid and as the name parameter of the mutual list
	 * request.
	 */
	String name = "";
	/**
	 * Head image address from the profile; it stays as it was when the profile has no head.
	 */
	String facePath = "";
	
	public IVGTencent(){}
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized IVGTencent sharedIVGTencent(){
		if(ivgTencent == null){
			ivgTencent = new IVGTencent();
		}
		return ivgTencent;
	}

	/**
	 * 初始化
	 */
	public void initIVGTencent(Activity activity,
							   IVGUtils.PlatformsInfo platformsInfo,
							   String TENCENT_APP_KEY,
							   String TENCENT_APP_SECRET){
		this.activity = activity;
		this.platformsInfo = platformsInfo;

		this.TENCENT_APP_KEY = TENCENT_APP_KEY;
		this.TENCENT_APP_SECRET = TENCENT_APP_SECRET;

		// Builds the OAuth object with the app's redirect address, then gives it the client id and
		// secret.
		oAuth = new OAuthV2("http://www.studio-site.example/draw/index.html");
		oAuth.setClientId(this.TENCENT_APP_KEY);
		oAuth.setClientSecret(this.TENCENT_APP_SECRET);
		
		Vector<String> keys = new Vector<String>();
		keys.add(TENCENT_TOKEN);
		keys.add(TENCENT_EXPIRSE_LONG);
		keys.add(TENCENT_EXPIRSE_STRING);
		keys.add(OPEN_ID);
		keys.add(OPEN_KEY);
		keys.add(CLIENT_IP);
		
		// Reads all six saved values in one call.
		Map<String, String> datas = IVGUtils.getData(activity,keys);
		
		token = datas.get(TENCENT_TOKEN);
		String temp = datas.get(TENCENT_EXPIRSE_LONG);
		// Only a non-empty stored value is parsed; otherwise expiresIn keeps its current value, 0
		// on a fresh instance, so isAuthorized fails.
		if(!"".equals(temp)){
			expiresIn = Long.valueOf(temp); 
		}
		
		// Restoring these fields lets API calls run without showing the authorize page again;
		// setExpiresIn gets the saved relative lifetime, not the absolute time.
		oAuth.setAccessToken(token);
		oAuth.setExpiresIn(datas.get(TENCENT_EXPIRSE_STRING));
		oAuth.setOpenid(datas.get(OPEN_ID));
		oAuth.setOpenkey(datas.get(OPEN_KEY));
		oAuth.setClientIP(datas.get(CLIENT_IP));
	}
	
	/**
	 * 登陆
	 */
	public void login(){
		// With no OAuth object nothing happens, and no callback is made.
		if(oAuth != null){
			// A still-valid token reports login straight away and then loads the profile.
			if(isAuthorized()){
				Log.d(TAG,"login isAuthorized");
				if(platformsInfo != null) platformsInfo.login(PlatformsHelper.TENCENT);
				getMyInfo();
			}else{
				// The web view gets the OAuth object to fill in; its result arrives in
				// onActivityResult, which the host Activity has to forward.
				Intent intent = new Intent(activity,OAuthV2AuthorizeWebView.class);
				intent.putExtra("oauth", oAuth);
				activity.startActivityForResult(intent, requestCode);
			}
			
		}
	}
	
	/**
	 * 登出
	 */
	public void logout(){
		// Deletes the saved token fields and clears token and expiresIn, so isAuthorized is false
		// afterwards; no callback is made.
		Vector<String> keys = new Vector<String>();
		keys.add(TENCENT_TOKEN);
		keys.add(TENCENT_EXPIRSE_LONG);
		keys.add(TENCENT_EXPIRSE_STRING);
		keys.add(OPEN_ID);
		keys.add(OPEN_KEY);
		keys.add(CLIENT_IP);
		
		IVGUtils.delData(activity,keys);
		token = "";
		expiresIn = 0;
	}
	
	/**
	 * login的回调
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == this.requestCode){
			if(resultCode == OAuthV2AuthorizeWebView.RESULT_CODE){//授权成功
				// Replaces the whole OAuth object with the one returned by the web view, token and
				// open id included.
				oAuth = (OAuthV2) data.getExtras().getSerializable("oauth");
				
				token = oAuth.getAccessToken();
				// getExpiresIn is a relative lifetime in seconds; it is turned into an absolute
				// epoch time in milliseconds. For example, a lifetime of 604800 seen at time T
				// stores T + 604800000.
				expiresIn = System.currentTimeMillis() + Long.parseLong(oAuth.getExpiresIn())*1000;
				
				// Both the absolute expiry and the raw lifetime string are saved, because
				// initIVGTencent reads back both.
				Map<String,String> datas = new HashMap<String,String>();
				datas.put(TENCENT_TOKEN, token);
				datas.put(TENCENT_EXPIRSE_LONG, expiresIn+"");
				datas.put(TENCENT_EXPIRSE_STRING, oAuth.getExpiresIn());
				datas.put(OPEN_ID, oAuth.getOpenid());
				datas.put(OPEN_KEY, oAuth.getOpenkey());
				datas.put(CLIENT_IP, oAuth.getClientIP());
				
				IVGUtils.saveData(activity,datas);
				
				Log.d(TAG,"login onActivityResult");
				if(platformsInfo != null) platformsInfo.login(PlatformsHelper.TENCENT);
				getMyInfo();
			}else{
				// Any other result code reports loginError with false.
				if(platformsInfo != null) platformsInfo.loginError(PlatformsHelper.TENCENT, false);
			}
		}
	}
	
	/**
	 * 是否认证过
	 * @return
	 */
	private boolean isAuthorized(){
		// True only with an OAuth object, a non-empty token and an expiry still in the future.
		boolean ret = false;
		if(oAuth !=null && token != null && !token.equals("")){
			if(expiresIn > System.currentTimeMillis()){
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * 获得自己的信息
	 */
	public void getMyInfo(){
		// The other API methods follow the same order: error callback without OAuth, login when
		// unauthorized, otherwise a worker thread.
		if(oAuth == null){
			if(platformsInfo != null) platformsInfo.getMeError(PlatformsHelper.TENCENT, false);
		}else if(!isAuthorized()){
			Log.d(TAG,"getMyInfo !isAuthorized");
			login();
		}else{
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					UserAPI userAPI= new UserAPI("2.a");
					try {
						String response = userAPI.info(oAuth, "json");
						Log.d(TAG,response+"\n");
						
						JSONObject jsonResponse = new JSONObject(response);
						// Only a msg of "ok" counts as success; a missing field throws and goes to
						// the catch, which also reports getMeError.
						String msg = jsonResponse.getString("msg");
						if("ok".equals(msg)){
							JSONObject data = jsonResponse.getJSONObject("data");
							
							JSONObject me = new JSONObject();
							name = data.getString("name");
							if(!data.isNull("head")){
								facePath = data.getString("head");
							}
							me.put("uid",name);
							me.put("name", data.getString("nick"));
							me.put("face", facePath);
							// These counts size the later list paging.
							totalFriends = data.getInt("mutual_fans_num");
							fansnum = data.getInt("fansnum");
							
							if(platformsInfo != null) platformsInfo.getMe(PlatformsHelper.TENCENT, me.toString(), token);
							
						}else{
							if(platformsInfo != null) platformsInfo.getMeError(PlatformsHelper.TENCENT, false);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						
						if(platformsInfo != null) platformsInfo.getMeError(PlatformsHelper.TENCENT, false);
					}
					
					userAPI.shutdownConnection();
				}
			}).start();
		}
	}
	
	/**
	 * Null until a friend or fan fetch finishes; getFriendsFace passes it on as is.
	 */
	private List<String> lstTotalFriends = null;

	/**
	 * 获得所有互粉
	 */
	public void getFriends(){
		
		if(oAuth == null){
			if(platformsInfo != null) platformsInfo.getFriendsError(PlatformsHelper.TENCENT, false);
		}else if(!isAuthorized()){
			Log.d(TAG,"getFriends !isAuthorized");
			login();
		}else{
			
			// Each worker fills a list of its own; getFriendsFace reads the list of the last fetch
			// that finished, here or in getFans.
			final List<String> friends = new ArrayList<String>();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					IVGFriendsAPI friendsAPI = new IVGFriendsAPI("2.a");
					try {
						// Page count is the ceiling of totalFriends / numOfGet: for 120 mutual
						// fans, 120 / 50 = 2 with remainder 20, so 3 pages at offsets 0, 50 and
						// 100. With 0 the loop never runs and an empty list is reported.
						int temp = totalFriends % numOfGet;  
						int n = totalFriends / numOfGet;  
						if(temp != 0) n++;
						for (int i = 0; i < n; i++) {
							// startindex is the item offset of page i.
							String response = friendsAPI.mutualList(oAuth, numOfGet+"", name, i*numOfGet+"");
							Log.d(TAG," getFriends "+i+" -> "+response+"\n");
							
							JSONObject jsonResponse = new JSONObject(response);
							
							String msg = jsonResponse.getString("msg");
							// A page whose msg is not "ok" is skipped, and later pages are still
							// collected.
							if("ok".equals(msg)){
								JSONObject data = jsonResponse.getJSONObject("data");
								JSONArray info = (JSONArray) data.get("info");
								int size = info.length();
								for(int j = 0 ; j < size ; j++){
									JSONObject obj = (JSONObject) info.get(j);
									JSONObject friend = new JSONObject();
									friend.put("uid",obj.getString("name"));
									friend.put("name", obj.getString("nick"));
									// A missing head gives an empty face, so every entry has uid,
									// name and face.
									if(!obj.isNull("head")){
										friend.put("face", obj.getString("head"));
									}else{
										friend.put("face", "");
									}
									
									friends.add(friend.toString());
								}
							}
						}
						
						// The list is published only after every page has been read; any exception
						// drops the pages fetched so far.
						lstTotalFriends = friends;
						if(platformsInfo != null) platformsInfo.getTotalFriends(PlatformsHelper.TENCENT, friends);
						
					} catch (Exception e) {
						e.printStackTrace();
						
						// Timeouts are reported with true so the caller can tell them apart from
						// other failures.
						if(e instanceof SocketTimeoutException){
							if(platformsInfo != null) platformsInfo.getFriendsError(PlatformsHelper.TENCENT, true);
						}else{
							if(platformsInfo != null) platformsInfo.getFriendsError(PlatformsHelper.TENCENT, false);
						}
					}

					friendsAPI.shutdownConnection();
				}
			}).start();
		}
	}
	
	/**
	 * 获得所有粉丝
	 */
	public void getFans(){
		if(oAuth == null){
			if(platformsInfo != null) platformsInfo.getFriendsError(PlatformsHelper.TENCENT, false);
		}else if(!isAuthorized()){
			Log.d(TAG,"getFriends !isAuthorized");
			login();
		}else{
			
			final List<String> friends = new ArrayList<String>();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					FriendsAPI friendsAPI = new FriendsAPI("2.a");
					try {
						// Same ceiling-based paging as getFriends, driven by fansnum instead of
						// the mutual-fan count.
						int temp = fansnum % numOfGet;  
						int n = fansnum / numOfGet;  
						if(temp != 0) n++;
						for (int i = 0; i < n; i++) {
							String response = friendsAPI.fanslist(oAuth, "json", numOfGet+"", i*numOfGet+"", "1", "0");			
							Log.d(TAG," getFriends "+i+" -> "+response+"\n");
							
							JSONObject jsonResponse = new JSONObject(response);
							
							String msg = jsonResponse.getString("msg");
							if("ok".equals(msg)){
								JSONObject data = jsonResponse.getJSONObject("data");
								JSONArray info = (JSONArray) data.get("info");
								int size = info.length();
								for(int j = 0 ; j < size ; j++){
									JSONObject obj = (JSONObject) info.get(j);
									JSONObject friend = new JSONObject();
									friend.put("uid",obj.getString("name"));
									friend.put("name", obj.getString("nick"));
									if(!obj.isNull("head")){
										friend.put("face", obj.getString("head"));
									}else{
										friend.put("face", "");
									}
									
									friends.add(friend.toString());
								}
							}
						}
						
						lstTotalFriends = friends;
						if(platformsInfo != null) platformsInfo.getTotalFriends(PlatformsHelper.TENCENT, friends);
						
					} catch (Exception e) {
						e.printStackTrace();
						
						if(e instanceof SocketTimeoutException){
							if(platformsInfo != null) platformsInfo.getFriendsError(PlatformsHelper.TENCENT, true);
						}else{
							if(platformsInfo != null) platformsInfo.getFriendsError(PlatformsHelper.TENCENT, false);
						}
					}

					friendsAPI.shutdownConnection();
				}
			}).start();
		}
	}
	
	/**
	 * 发表
	 * @param content
	 * @param path
	 */
	public void add(final String content,final String path){
		if(oAuth == null){
			if(platformsInfo != null) platformsInfo.publishError(PlatformsHelper.TENCENT, false);
		}else if(!isAuthorized()){
			Log.d(TAG,"add !isAuthorized");
			login();
		}else{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					TAPI tAPI = new TAPI("2.a");
					try {
						// Posts the text and the picture at path, sending the client IP held by
						// the OAuth object.
						String response = tAPI.addPic(oAuth, "json", content, oAuth.getClientIP(), path);
						Log.d(TAG,"add response = "+response);
						
						JSONObject jsonResponse = new JSONObject(response);
						// Success again depends only on a msg of "ok".
						if("ok".equals(jsonResponse.getString("msg"))){
							if(platformsInfo != null) platformsInfo.publishOk(PlatformsHelper.TENCENT);
						}else{
							if(platformsInfo != null) platformsInfo.publishError(PlatformsHelper.TENCENT, false);
						}
						
					} catch (Exception e) {
						e.printStackTrace();

						if(e instanceof SocketTimeoutException){
							if(platformsInfo != null) platformsInfo.publishError(PlatformsHelper.TENCENT, true);
						}else{
							if(platformsInfo != null) platformsInfo.publishError(PlatformsHelper.TENCENT, false);
						}
					}
					
					tAPI.shutdownConnection();
				}
			}).start();
		}
	}
	
	public void getMeFace(String path){
		// Hands over the cached face path, which stays empty until getMyInfo finds a head.
		PlatformsHelper.getMeFace(activity, 7, path, facePath, platformsInfo);
	}
	
	public void getFriendsFace(String path){
		// Uses whichever list getFriends or getFans stored last, or null if neither has finished.
		PlatformsHelper.getFriendsFace(activity, 7, lstTotalFriends, path, platformsInfo);
	}
}
