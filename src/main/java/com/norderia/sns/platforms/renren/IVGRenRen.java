/*
 * Wraps a Renren client for one app as a process-wide singleton that logs in, fetches the current
 * user and their friends, and publishes posts, reporting outcomes to a PlatformsInfo callback
 * tagged PlatformsHelper.RENREN. initIVGRenren must run first: until then the client is null,
 * calls that need it report an error, and logout only logs. The profile flow chains login,
 * getMyID, getMyInfo and transformMe. transformMe stores the avatar URL and friend count that
 * getMeFace and getAllFriends later read. getAllFriends pages through friends on its own thread.
 * publish uploads a decodable image before posting a feed entry whose image is the uploaded
 * photo's large source URL.
 */
package com.norderia.sns.platforms.renren;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.norderia.sns.platforms.helper.PlatformsHelper;
import com.norderia.sns.platforms.utils.IVGUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IVGRenRen {
	public final static String TAG = "IVGRenRen";
	public static IVGRenRen ivgRenren = null;
	
	private String RENREN_API_KEY = "";
	private String RENREN_SECRET_KEY = "";
	private String RENREN_APP_ID = "";
	
	private IVGUtils.PlatformsInfo platformsInfo = null;
	
	private Renren renren;
	private AsyncRenren asyncRenren = null;
	private Activity activity = null;
	private String facePath = "";
	private int totalFriends = 0;//friend的总数;
	private int numOfGet = 50;//每页多少个名字;
	private List<String> lstTotalFriends = null;//所有friends的列表;
	
	/**
	 * 单一的renren对象
	 */
	public static synchronized IVGRenRen sharedIVGRenRen() {
		// Synchronized on the class, so concurrent first calls still create a single instance. The
		// object stays unusable until initIVGRenren is called on it.
		if (null == ivgRenren) 
			ivgRenren	= new IVGRenRen();
		return ivgRenren;
	}
	
	/**
	 * Must be called before any other method. It builds the Renren client and its async wrapper
	 * from the three keys and stores the callback target. Calling it again replaces both clients
	 * while keeping the same singleton.
	 */
	public void initIVGRenren(Activity activity, IVGUtils.PlatformsInfo platformsInfo, String renrenApiKey, String renrenSecretKey, String renrenAppId) {
		this.activity = activity;
		RENREN_API_KEY = renrenApiKey;
		RENREN_SECRET_KEY = renrenSecretKey;
		RENREN_APP_ID = renrenAppId;
		
		this.renren = new Renren(RENREN_API_KEY, RENREN_SECRET_KEY, RENREN_APP_ID, activity);
		this.renren.init(activity);
		this.asyncRenren = new AsyncRenren(renren);
		this.platformsInfo = platformsInfo;
	}
	
	/**
	 * 登陆的验证及获得用户id
	 * 
	 */
	public void login() {
		if (null == renren) {
			Log.d(TAG, "login -> renren is null");
			if (null != platformsInfo)
				platformsInfo.loginError(PlatformsHelper.RENREN, false);
			return;
		}
		// Skipping authorization needs both a valid access token and a valid session key. With a
		// stored session, login reports success at once and starts the profile chain with a
		// timeout of 0.
		if (renren.isAccessTokenValid() && renren.isSessionKeyValid()) {
			if (null != platformsInfo)
				platformsInfo.login(PlatformsHelper.RENREN);
			
			getMyID(0);
			return;
		}
		
		// Every authorization outcome ends in a callback. Completion mirrors the valid-session
		// path above. Errors and both kinds of cancellation report loginError with the timeout
		// flag false.
		RenrenAuthListener myListener = new RenrenAuthListener() {
			public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
				Log.d(TAG,"RenrenAuthListener onRenrenAuthError-> " + renrenAuthError.getErrorDescription());
				if (null != platformsInfo)
					platformsInfo.loginError(PlatformsHelper.RENREN, false);
			}
			public void onComplete(Bundle values) {
				Log.d(TAG,"RenrenAuthListener onComplete-> " + values.toString());
				if (null != platformsInfo)
					platformsInfo.login(PlatformsHelper.RENREN);
				
				getMyID(0);
			}
			public void onCancelLogin() {
				if (null != platformsInfo)
					platformsInfo.loginError(PlatformsHelper.RENREN, false);
			}
			public void onCancelAuth(Bundle values) {
				if (null != platformsInfo)
					platformsInfo.loginError(PlatformsHelper.RENREN, false);
			}
		};
		renren.authorize(activity, myListener);
	}
	
	/**
	 * 退出
	 * 
	 */
	public void logout() {
		if (null == renren) {
			Log.d(TAG, "logout -> renren is null");
			return;
		}
		renren.logout(activity);
	}
	
	/**
	 * 获得用户id
	 * 
	 * @param timeout		超时的时间
	 */
	public void getMyID(final int timeout) {
		if (null == this.renren) {
			Log.d(TAG, "getAppFriends -> renren is null");
			if (null != platformsInfo)
				platformsInfo.getMeError(PlatformsHelper.RENREN, false);
		} else if (!renren.isAccessTokenValid() || !renren.isSessionKeyValid()) {
			// An expired session triggers login instead. If authorization then succeeds, login
			// calls getMyID(0), so the caller's timeout is not carried over.
			login();
		} else {
			IRenrenRequestListener rl = new IRenrenRequestListener() {
				public void onRenrenError(RenrenError renrenError) {
					Log.d(TAG, "onRenrenError -> " + renrenError.getMessage());
					if (null != platformsInfo)
						platformsInfo.getMeError(PlatformsHelper.RENREN, false);
				}
				public void onFault(Throwable fault) {
					Log.d(TAG, "onFault -> " + fault.getMessage());
					if (null != platformsInfo)
						platformsInfo.getMeError(PlatformsHelper.RENREN, false);
				}
				public void onComplete(final String response) {
					Log.d(TAG, "onComplete -> " + response.toString());
					try {
						// The users.getLoggedInUser reply must parse as an object with a uid
						// field, which is passed with the same timeout to getMyInfo. A non-object
						// reply or a missing uid lands in the JSONException branch.
						JSONObject jsonUid = new JSONObject(response);
						getMyInfo(jsonUid.getString("uid"), timeout);
					} catch (JSONException e) {
						if (null != platformsInfo)
							platformsInfo.getMeError(PlatformsHelper.RENREN, false);
					}
				}
				public void onTimeout() {
					if (null != platformsInfo)
						platformsInfo.getMeError(PlatformsHelper.RENREN, true);
				}
			};
			Bundle bundle = new Bundle();
			bundle.putString("method", 
					"users.getLoggedInUser");
			this.asyncRenren.requestJSON(bundle, rl, timeout);
		}
	}
	
	/**
	 * 获得用户的名字、头像、朋友数等信息
	 * 
	 * @param uid			用户的uid
	 * @param timeout		超时的时间
	 */
	public void getMyInfo(String uid, final int timeout) {
		if (null == this.renren) {
			Log.d(TAG, "getAppFriends -> renren is null");
			if (null != platformsInfo)
				platformsInfo.getMeError(PlatformsHelper.RENREN, false);
		} else if (!renren.isAccessTokenValid() || !renren.isSessionKeyValid()) {
			login();
		} else {
			IRenrenRequestListener rl = new IRenrenRequestListener() {
				public void onRenrenError(RenrenError renrenError) {
					Log.d(TAG,"getMyInfo IRenrenRequestListener onRenrenError-> " + renrenError.getMessage());
					if (null != platformsInfo)
						platformsInfo.getMeError(PlatformsHelper.RENREN, false);
				}
				public void onFault(Throwable fault) {
					Log.d(TAG,"getMyInfo IRenrenRequestListener onFault-> " + fault.getMessage());
					if (null != platformsInfo)
						platformsInfo.getMeError(PlatformsHelper.RENREN, false);
				}
				public void onComplete(final String response) {
					Log.d(TAG, "onComplete -> " + response.toString());
					// Parsing and reporting happen in transformMe, which also stores the friend
					// count that getAllFriends depends on.
					transformMe(response);
				}
				public void onTimeout() {
					if (null != platformsInfo)
						platformsInfo.getMeError(PlatformsHelper.RENREN, true);
				}
			};
			Bundle bundle = new Bundle();
			bundle.putString("method", 
					"users.getProfileInfo");
			// Only friends_count is requested explicitly, while transformMe also reads uid, name
			// and headurl from the same reply.
			bundle.putString("fields", 
					"friends_count");
			bundle.putString("uid", 
					uid);
			this.asyncRenren.requestJSON(bundle, rl, timeout);
		}
	}
	
	/**
	 * 获得朋友的名字、头像等信息
	 * 
	 * @param timeout		超时的时间
	 */
	public void getAllFriends(final int timeout) {
		if (null == this.renren) {
			Log.d(TAG, "getAllFriends -> renren is null");
			if (null != platformsInfo)
				platformsInfo.getFriendsError(PlatformsHelper.RENREN, false);
		} else if (!renren.isAccessTokenValid() || !renren.isSessionKeyValid()) {
			login();
		} else {
			// A fresh list each call; getFriendsFace reads it once this thread has finished it.
			final List<String> friends = new ArrayList<String>();
			
			// Pages are fetched with the blocking renren.requestJSON, so the loop runs on a new
			// thread. Every PlatformsInfo callback below fires on that thread rather than the
			// caller's.
			new Thread(new Runnable() {
				public void run() {
					// pageCount is totalFriends divided by numOfGet, rounded up. For 120 friends
					// at 50 per page, 120 % 50 = 20, so the count is 120 / 50 + 1 = 3 pages, while
					// 100 friends gives exactly 2. totalFriends stays 0 until transformMe has run,
					// and then no page is fetched and an empty list is reported.
					int pageCount = IVGRenRen.this.totalFriends % IVGRenRen.this.numOfGet;
					if (0 == pageCount) {
						pageCount = IVGRenRen.this.totalFriends / IVGRenRen.this.numOfGet;
					} else {
						pageCount = IVGRenRen.this.totalFriends / IVGRenRen.this.numOfGet + 1;
					}
					
					for (int i = 0; i < pageCount; i++) {
						Bundle bundle = new Bundle();
						bundle.putString("method", 
								"friends.getFriends");
						bundle.putString("fields", 
								"name,uid,headurl");
						// Pages are numbered from 0, with one request per page of numOfGet
						// entries.
						bundle.putString("page", 
								"" + i);
						bundle.putString("count", 
								"" + IVGRenRen.this.numOfGet);
						try {
							String response = IVGRenRen.this.renren.requestJSON(bundle, timeout);
							// A response equal to the string Timeout is reported as a timeout with
							// the flag true. Otherwise Util.parseRenrenError checks for an error
							// reply before the body is read as an array.
							if ("Timeout".equals(response)) {
								if (null != platformsInfo)
									platformsInfo.getFriendsError(PlatformsHelper.RENREN, true);
							} else {
								RenrenError rrError = Util.parseRenrenError(response, "json");
								if (null != rrError) {
									if (null != platformsInfo)
										platformsInfo.getFriendsError(PlatformsHelper.RENREN, false);
								} else {
									Log.d(TAG, "onComplete -> " + response.toString());
									try {
										JSONArray jsonArray = new JSONArray(response);
										int arrayLen = jsonArray.length();
										for (int j = 0; j < arrayLen; j++) {
											JSONObject obj = jsonArray.getJSONObject(j);
											// Each friend is rewritten with uid, name and face
											// keys. uid is taken from the id field, and face is
											// empty when headurl is null or absent.
											JSONObject objFriend = new JSONObject();
											objFriend.put("uid", obj.getString("id"));
											objFriend.put("name", obj.getString("name"));
											if (!obj.isNull("headurl"))
												objFriend.put("face", obj.getString("headurl"));
											else
												objFriend.put("face", "");
											friends.add(objFriend.toString());
										}
									} catch (JSONException e) {
										if (null != platformsInfo)
											platformsInfo.getFriendsError(PlatformsHelper.RENREN, false);
									}
								}
							}
						} catch (Throwable e) {
							// A failed page, whether from a thrown error, an error reply or bad
							// JSON, reports getFriendsError without stopping the loop, so the
							// remaining pages are still requested.
							if (null != platformsInfo)
								platformsInfo.getFriendsError(PlatformsHelper.RENREN, false);
						}
					}
					// The list is stored and passed to getTotalFriends even after page errors. It
					// can then hold only the friends parsed before each failure.
					IVGRenRen.this.lstTotalFriends = friends;
					if (null != platformsInfo)
						platformsInfo.getTotalFriends(PlatformsHelper.RENREN, friends);
				}
			}).start();
		}
	}
	
	/**
	 * 发表
	 * 
	 * @param title			信息标题
	 * @param content		信息主题
	 * @param url			信息url
	 * @param path			信息图片地址
	 * @param timeout		超时的时间
	 */
	public void publish(String title, String content, String url, String path, int timeout) {
		// The bitmap is decoded only to tell whether path is a readable image. If it is, the photo
		// is uploaded first and the feed is posted from the upload callback. Otherwise the feed is
		// posted with path passed unchanged as its image.
		Bitmap image = BitmapFactory.decodeFile(path);
		if (null != image ) {
			uploadPhoto(title, content, url, path, timeout);
			// uploadPhoto works from the file itself, so the decoded bitmap is freed as soon as
			// uploadPhoto returns.
			if (!image.isRecycled())
				image.recycle();
		} else {
			publishFeed(title, content, url, path, timeout);
		}
	}
	
	/**
	 * Uploads the file with title as its caption. On success it calls publishFeed with the
	 * uploaded photo's src_big URL as the feed image. An expired session triggers login, and the
	 * post is not retried.
	 */
	private void uploadPhoto(final String title, final String content, final String url, final String path, final int timeout) {
		if (null == this.asyncRenren || null == this.renren) {
			Log.d(TAG, "uploadPhoto -> renren is null");
			if (null != platformsInfo)
				platformsInfo.publishError(PlatformsHelper.RENREN, false);
			return;
		}
		if (!this.renren.isAccessTokenValid() || !this.renren.isSessionKeyValid()) {
			login();
			return;
		}
		PhotoUploadRequestParam prp = new PhotoUploadRequestParam();
		prp.setCaption(title);
		prp.setFile(new File(path));
		AbstractRequestListener<PhotoUploadResponseBean> ar = new AbstractRequestListener<PhotoUploadResponseBean>() {
			public void onRenrenError(RenrenError renrenError) {
				if (null != platformsInfo)
					platformsInfo.publishError(PlatformsHelper.RENREN, false);
			}
			public void onFault(Throwable fault) {
				if (null != platformsInfo)
					platformsInfo.publishError(PlatformsHelper.RENREN, false);
			}
			public void onComplete(PhotoUploadResponseBean responseBean) {
				publishFeed(title, content, url, responseBean.getSrc_big(), timeout);
			}
			public void onTimeout() {
				if (null != platformsInfo)
					platformsInfo.publishError(PlatformsHelper.RENREN, true);
			}
		};
		this.asyncRenren.publishPhoto(prp, ar, timeout);
	}
	
	/**
	 * Posts through feed.publishFeed. Success reports publishOk, and each failure reports
	 * publishError with the flag true only for a timeout. An expired session triggers login
	 * without posting.
	 */
	private void publishFeed(final String title, final String content, final String url, final String path, final int timeout) {
		if (null == this.asyncRenren || null == this.renren) {
			Log.d(TAG, "mWeibo is null");
			if (null != platformsInfo)
				platformsInfo.publishError(PlatformsHelper.RENREN, false);
			return;
		}
		if (!this.renren.isAccessTokenValid() || !this.renren.isSessionKeyValid()) {
			login();
			return;
		}
		
		IRenrenRequestListener rl = new IRenrenRequestListener() {
			public void onRenrenError(RenrenError renrenError) {
				if (null != platformsInfo)
					platformsInfo.publishError(PlatformsHelper.RENREN, false);
			}
			public void onFault(Throwable fault) {
				if (null != platformsInfo)
					platformsInfo.publishError(PlatformsHelper.RENREN, false);
			}
			public void onComplete(final String response) {
				Log.d(TAG, "onComplete -> " + response.toString());
				if (null != platformsInfo)
					platformsInfo.publishOk(PlatformsHelper.RENREN);
			}
			public void onTimeout() {
				if (null != platformsInfo)
					platformsInfo.publishError(PlatformsHelper.RENREN, true);
			}
		};
		Bundle bundle = new Bundle();
		bundle.putString("method", 
				"feed.publishFeed");
		bundle.putString("name", 
				title);
		// content fills description, message and action_link alike.
		bundle.putString("description", 
				content);
		bundle.putString("message", 
				content);
		bundle.putString("action_link", 
				content);
		bundle.putString("url", 
				url);
		bundle.putString("access_token", 
				renren.getAccessToken());
		bundle.putString("image", 
				path);
		this.asyncRenren.requestJSON(bundle, rl, timeout);
	}
	
	/**
	 * Builds the uid, name and face JSON that is handed to getMe together with the access token,
	 * and records friends_count for getAllFriends. A missing uid, name or friends_count reports
	 * getMeError instead.
	 */
	private void transformMe(final String response) {
		Log.d(TAG, "renren -> response = " + response);
		try {
			JSONObject obj = new JSONObject(response);
			JSONObject jsonMe = new JSONObject();
			// When headurl is null or absent, facePath keeps its earlier value.
			if (!obj.isNull("headurl"))
				IVGRenRen.this.facePath = obj.getString("headurl");
			jsonMe.put("uid", obj.getString("uid"));
			jsonMe.put("name", obj.getString("name"));
			jsonMe.put("face", IVGRenRen.this.facePath);
			
			// totalFriends is written before getMe fires, so a getAllFriends call made from that
			// callback already sees the count.
			totalFriends = obj.getInt("friends_count");
			if (null != platformsInfo)
				platformsInfo.getMe(PlatformsHelper.RENREN, jsonMe.toString(), IVGRenRen.this.renren.getAccessToken());
		} catch (JSONException e) {
			if (null != platformsInfo)
				platformsInfo.getMeError(PlatformsHelper.RENREN, false);
		}
	}
	
	/**
	 * Uses the avatar URL stored by the last transformMe that found a headurl; before that,
	 * facePath holds its initial value.
	 */
	public void getMeFace(String appFolder) {
		PlatformsHelper.getMeFace(this.activity, 2, appFolder, this.facePath, this.platformsInfo);
	}
	
	/**
	 * Null until a getAllFriends fetch has finished.
	 */
	public void getFriendsFace(String appFolder) {
		PlatformsHelper.getFriendsFace(this.activity, 2, this.lstTotalFriends, appFolder, this.platformsInfo);
	}
}
