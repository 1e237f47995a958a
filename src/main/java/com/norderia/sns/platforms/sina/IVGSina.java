/*
 * Drives Sina Weibo login, profile lookup, friend and follower listing, logout and status posting
 * for one shared instance, and reports outcomes to the PlatformsInfo callbacks given in
 * initIVGSina. initIVGSina must run first, because it configures the Weibo singleton and creates
 * the AsyncWeiboRunner used by the lookups and uploads. A login leads to getMeID, which chains to
 * getMeInfo. transformMe then parses that response and stores UID, the avatar URL and the mutual
 * and follower counts. The friend fetches size their paging from those counts, so they belong
 * after the profile has arrived. The list from the last fetch that finished is kept for
 * getFriendsFace.
 */
package com.norderia.sns.platforms.sina;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.norderia.sns.platforms.helper.PlatformsHelper;
import com.norderia.sns.platforms.utils.IVGUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IVGSina {

	private final String TAG = "IVGSina";
	/**
	 * Lazily created by sharedIVGSina; every caller shares this one instance and its state.
	 */
	private static IVGSina ivgSina = null;
	private IVGUtils.PlatformsInfo platformsInfo = null;
	private String SINA_APP_KEY = "";
	private String SINA_APP_SECRET = "";
	private String SINA_URL_ACTIVITY_CALLBACK = "";
	private AsyncWeiboRunner asyncWeiboRunner;
	/**
	 * Set by transformMe and sent as the uid parameter of both friend fetches, so it stays empty
	 * until a profile has been parsed.
	 */
	private String UID = "";
	private String facePath = "";
	/**
	 * Lets only the first onComplete of an authorization dialog act; it is cleared before each
	 * authorize call and on logout.
	 */
	private boolean hasLogin = false;
	/**
	 * Mutual-follower count from the profile, -1 until transformMe runs; getAllFriends derives its
	 * page count from it.
	 */
	private int totalFriends = -1;
	private int followers_count = -1;
	/**
	 * Page size sent as count in both friend fetches, and the divisor of their page arithmetic.
	 */
	private int numOfGet = 50;
	private List<String> lstTotalFriends = null;
	Activity activity = null;


	/**
	 * Synchronized so that two threads calling first at the same moment still get a single
	 * instance.
	 */
	public static synchronized IVGSina sharedIVGSina() {
		if (ivgSina == null) {
			ivgSina = new IVGSina();
		}

		return ivgSina;
	}

	/**
	 * Must precede every other call: it stores the callbacks and activity, configures the Weibo
	 * singleton with key, secret and redirect URL, and builds the runner that getMeID, getMeInfo
	 * and upLoad use.
	 */
	public void initIVGSina(Activity activity, IVGUtils.PlatformsInfo platformsInfo,
			String sina_app_key, String sina_app_secret,
			String sina_url_activity_callback) {

		this.platformsInfo = platformsInfo;
		this.activity = activity;
		this.SINA_APP_KEY = sina_app_key;
		this.SINA_APP_SECRET = sina_app_secret;
		this.SINA_URL_ACTIVITY_CALLBACK = sina_url_activity_callback;

		Weibo mWeibo = Weibo.getInstance();
		mWeibo.setupConsumerConfig(SINA_APP_KEY, SINA_APP_SECRET);
		mWeibo.setRedirectUrl(SINA_URL_ACTIVITY_CALLBACK);
		asyncWeiboRunner = new AsyncWeiboRunner(mWeibo);

	}

	/**
	 * With a valid session, login is reported at once and the profile chain starts. Otherwise the
	 * authorization dialog opens, and its listener reports the result.
	 */
	public void login() {
		
		Weibo mWeibo = Weibo.getInstance();
		if (mWeibo == null) {
			Log.d(TAG, "login mWeibo is null");
			if (this.platformsInfo != null) {
				this.platformsInfo.loginError(PlatformsHelper.SINA, false);
			}
			return;
		}

		if (mWeibo.isSessionValid()) {
			if (this.platformsInfo != null) {
				this.platformsInfo.login(PlatformsHelper.SINA);
			}
			// A timeout of 0 is passed here and in the dialog path, so these profile lookups use
			// whatever the request layer does with 0.
			getMeID(0);
		} else {
			WeiboDialogListener wdl = new WeiboDialogListener() {

				public void onComplete(Bundle values) {

					Weibo mWeibo = Weibo.getInstance();
					if (mWeibo != null && mWeibo.isSessionValid()) {
						// Only the first completion of each authorization dialog reports login and
						// fetches the user; later ones return early.
						if (hasLogin) {
							return;
						}
						hasLogin = true;

						if (platformsInfo != null) {
							platformsInfo.login(PlatformsHelper.SINA);
						}

						// The token and expiry come from the dialog's result Bundle. The app
						// secret is the second constructor argument, and the token is installed on
						// the singleton before getMeID needs it.
						String token = values
								.getString("access_token");
						String expires_in = values
								.getString("expires_in");

						AccessToken accessToken = new AccessToken(
								token, SINA_APP_SECRET);
						accessToken.setExpiresIn(expires_in);
						mWeibo.setAccessToken(accessToken);

						Log.d(TAG, "expires_in = " + accessToken.getExpiresIn());

						getMeID(0);

					} else {
						Log.d(TAG, "login mWeibo is null");
						if (platformsInfo != null) {
							platformsInfo.loginError(PlatformsHelper.SINA, false);
						}
						return;
					}
				}

				public void onError(DialogError e) {

					Log.d(TAG, "AuthDialogListener onError -> Auth error : "
							+ e.getMessage());
					if (platformsInfo != null) {
						platformsInfo.loginError(PlatformsHelper.SINA, false);
					}
				}

				public void onCancel() {

					Log.d(TAG, "AuthDialogListener onError -> Auth cancel");
					if (platformsInfo != null) {
						platformsInfo.loginError(PlatformsHelper.SINA, false);
					}
				}

				public void onWeiboException(WeiboException e) {
					Log.d(TAG, "AuthDialogListener onError -> Auth exception : "
							+ e.getMessage());
					if (platformsInfo != null) {
						platformsInfo.loginError(PlatformsHelper.SINA, false);
					}
				}

			};

			// Cleared just before authorizing so the new dialog's first completion is not mistaken
			// for a repeat.
			hasLogin = false;
			mWeibo.authorize(activity, wdl);
		}

	}

	
	/**
	 * Pages through the mutual-follow endpoint on a new thread. It gathers each user as a JSON
	 * string and delivers the combined list through getTotalFriends. Without a valid session it
	 * only starts login and fetches nothing.
	 */
	public void getAllFriends(final int timeout) {

		Weibo mWeibo = Weibo.getInstance();
		if (mWeibo == null) {
			Log.d(TAG, "getAllFriends mWeibo is null");

			if (platformsInfo != null) {
				platformsInfo.getFriendsError(PlatformsHelper.SINA, false);
			}
			return;
		}

		if (!mWeibo.isSessionValid()) {
			login();
			return;
		}

		// A new list per fetch; getFriendsFace reads the list of the last fetch that finished.
		final List<String> friends = new ArrayList<String>();

		new Thread(new Runnable() {
			public void run() {
				try {

					// Ceiling division of totalFriends by numOfGet. For example, 120 friends gives
					// 120 % 50 = 20 and 120 / 50 = 2, so n becomes 3 pages. Before any profile, -1
					// gives -1 % 50 = -1 and 0, so n is still 1.
					int temp = totalFriends % numOfGet;
					int n = totalFriends / numOfGet;
					if (temp != 0) {
						n++;
					}

					for (int i = 0; i < n; i++) {
						String url = Weibo.SERVER + "friendships/friends/bilateral.json";
						WeiboParameters bundle = new WeiboParameters();

						String token = mWeibo.getAccessToken().getToken();
						bundle.add("access_token", token);
						bundle.add("uid", UID);
						bundle.add("count", numOfGet + "");
						// Pages are numbered from 1 here, while the loop index starts at 0.
						bundle.add("page", (i + 1) + "");
						bundle.add("sort", "0");
						bundle.add("fields", "id,screen_name, name, avatar_large");

						try {
							String resp = mWeibo.request(activity, url, bundle,
									"GET", mWeibo.getAccessToken(), timeout);

							// A timed-out or unparsable page reports getFriendsError, but the loop
							// goes on. The listener can therefore get an error and then
							// getTotalFriends holding only the pages that succeeded.
							if (WeiboException.TIMEOUT.equals(resp)) {
								if (platformsInfo != null) {
									platformsInfo.getFriendsError(PlatformsHelper.SINA, true);
								}
							} else {
							
								Log.d(TAG, "onComplete -> response: " + resp);

								try {
									JSONArray arr = new JSONObject(resp)
									.getJSONArray("users");
									int len = arr.length();
									for (int k = 0; k < len; k++) {
										// Each user becomes a JSON string with uid, name and face.
										// Face is empty when avatar_large is null or absent, but a
										// missing id or name fails the whole page through
										// JSONException.
										JSONObject jo = (JSONObject) arr.get(k);
										JSONObject f = new JSONObject();
										f.put("uid", jo.getString("id"));
										f.put("name", jo.getString("name"));

										if (!jo.isNull("avatar_large")) {
											f.put("face", jo.getString("avatar_large"));
										} else {
											f.put("face", "");
										}

										friends.add(f.toString());
									}

								} catch (JSONException e) {
									if (platformsInfo != null) {
										platformsInfo.getFriendsError(PlatformsHelper.SINA, false);
									}
								}
							}

						} catch (WeiboException e) {
							if (platformsInfo != null) {
								platformsInfo.getFriendsError(PlatformsHelper.SINA, false);
							}
						}

					}

					// Replaces the shared list only after every page has been tried, so
					// getFriendsFace never sees a half-filled list from this fetch.
					lstTotalFriends = friends;
					if (platformsInfo != null) {
						platformsInfo.getTotalFriends(PlatformsHelper.SINA, friends);
					}

				} catch (Exception e) {
					// Catches failures outside the per-page handlers, such as runtime errors; in
					// that case no total is delivered.
					e.printStackTrace();
					if (platformsInfo != null) {
						platformsInfo.getFriendsError(PlatformsHelper.SINA, false);
					}
				}
			}
		}).start();

	}

	
	/**
	 * Works like getAllFriends but walks the followers endpoint, sized by followers_count. It
	 * pages by an item offset instead of a page number, and its result also replaces
	 * lstTotalFriends.
	 */
	public void getFollowersFriends(final int timeout) {
		Weibo mWeibo = Weibo.getInstance();
		if (mWeibo == null) {
			Log.d(TAG, "getAllFriends mWeibo is null");

			if (platformsInfo != null) {
				platformsInfo.getFriendsError(PlatformsHelper.SINA, false);
			}
			return;
		}

		if (!mWeibo.isSessionValid()) {
			login();
			return;
		}

		final List<String> friends = new ArrayList<String>();

		new Thread(new Runnable() {
			public void run() {
				try {

					int total = followers_count;
					int temp = total % numOfGet;
					// Same ceiling division: 101 followers gives 101 % 50 = 1 and 101 / 50 = 2, so
					// 3 requests.
					int n = total / numOfGet;
					if (temp != 0) {
						n++;
					}

					System.out.println("followers_count = " + followers_count + "   n = " + n);

					for (int i = 0; i < n; i++) {
						String url = Weibo.SERVER + "friendships/followers.json";
						WeiboParameters bundle = new WeiboParameters();

						String token = mWeibo.getAccessToken().getToken();
						bundle.add("access_token", token);
						bundle.add("uid", UID);
						bundle.add("count", numOfGet + "");
						// The cursor is an item offset, so the requests ask from 0, 50, 100 and so
						// on.
						bundle.add("cursor", (numOfGet * i) + "");
						bundle.add("fields", "id,screen_name, name, avatar_large");

						try {
							String resp = mWeibo.request(activity, url, bundle,
									"GET", mWeibo.getAccessToken(), timeout);

							if (WeiboException.TIMEOUT.equals(resp)) {
								if (platformsInfo != null) {
									platformsInfo.getFriendsError(PlatformsHelper.SINA, true);
								}
							} else {
							
								Log.d(TAG, "onComplete -> response: " + resp);

								try {
									JSONArray arr = new JSONObject(resp).getJSONArray("users");
									int len = arr.length();
									System.out.println("len = " + len);
									for (int k = 0; k < len; k++) {
										JSONObject jo = (JSONObject) arr.get(k);
										JSONObject f = new JSONObject();
										f.put("uid", jo.getString("id"));
										f.put("name", jo.getString("name"));

										if (!jo.isNull("avatar_large")) {
											f.put("face", jo.getString("avatar_large"));
										} else {
											f.put("face", "");
										}

										friends.add(f.toString());
									}

								} catch (JSONException e) {
									if (platformsInfo != null) {
										platformsInfo.getFriendsError(PlatformsHelper.SINA, false);
									}
								}
							}

						} catch (WeiboException e) {
							if (platformsInfo != null) {
								platformsInfo.getFriendsError(PlatformsHelper.SINA, false);
							}
						}

					}

					lstTotalFriends = friends;
					if (platformsInfo != null) {
						platformsInfo.getTotalFriends(PlatformsHelper.SINA, friends);
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (platformsInfo != null) {
						platformsInfo.getFriendsError(PlatformsHelper.SINA, false);
					}
				}
			}
		}).start();
	}

	
	/**
	 * Ends the session with a synchronous request on the calling thread, with timeout 0. hasLogin
	 * is cleared before the request, and a WeiboException is only printed, with no callback.
	 */
	public void logout() {
		Weibo mWeibo = Weibo.getInstance();
		if (mWeibo == null || !mWeibo.isSessionValid()) {
			Log.d(TAG, "logout mWeibo is null");
			return;
		}

		hasLogin = false;
		String url = Weibo.SERVER + "account/end_session.json";
		WeiboParameters bundle = new WeiboParameters();

		String token = mWeibo.getAccessToken().getToken();
		bundle.add("access_token", token);

		try {
			String ret = mWeibo.request(activity, url, bundle,
					"GET", mWeibo.getAccessToken(), 0);

			Log.d(TAG, "logout -> " + ret);

		} catch (WeiboException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * First step of the profile chain: asks for the current user's uid asynchronously. On success
	 * it passes that uid to getMeInfo with the same timeout.
	 */
	public void getMeID(final int timeout) {

		Weibo mWeibo = Weibo.getInstance();
		if (mWeibo == null) {
			Log.d(TAG, "getMeID mWeibo is null");

			if (platformsInfo != null) {
				platformsInfo.getMeError(PlatformsHelper.SINA, false);
			}
			return;
		}

		if (!mWeibo.isSessionValid()) {
			login();
			return;
		}

		AsyncWeiboRunner.RequestListener rl = new AsyncWeiboRunner.RequestListener() {

			public void onIOException(IOException e) {

				if (platformsInfo != null) {
					platformsInfo.getMeError(PlatformsHelper.SINA, false);
				}
			}

			public void onError(WeiboException e) {
				Log.d(TAG, "onError -> response: " + e.toString());

				if (platformsInfo != null) {
					platformsInfo.getMeError(PlatformsHelper.SINA, false);
				}
			}

			public void onComplete(String response) {

				Log.d(TAG, "onComplete -> response: " + response);

				try {
					JSONObject obj = new JSONObject(response);

					// A response without a uid field lands in the JSONException branch and reports
					// getMeError.
					getMeInfo(obj.getString("uid"), timeout);

				} catch (JSONException e) {
					e.printStackTrace();
					if (platformsInfo != null) {
						platformsInfo.getMeError(PlatformsHelper.SINA, false);
					}
				}
			}

			public void onTimeout() {
				if (platformsInfo != null) {
					platformsInfo.getMeError(PlatformsHelper.SINA, true);
				}
			}
		};

		String url = Weibo.SERVER + "account/get_uid.json";
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("access_token", mWeibo.getAccessToken().getToken());

		asyncWeiboRunner.request(activity, url, bundle, "GET",
				rl, timeout);
	}

	
	/**
	 * Fetches the full user record for uid on the runner's thread and hands the raw response to
	 * transformMe, which stores the fields the friend fetches depend on.
	 */
	public void getMeInfo(String uid, final int timeout) {

		Weibo mWeibo = Weibo.getInstance();
		if (mWeibo == null) {
			Log.d(TAG, "mWeibo is null");

			if (platformsInfo != null) {
				platformsInfo.getMeError(PlatformsHelper.SINA, false);
			}
			return;
		}

		if (!mWeibo.isSessionValid()) {
			login();
			return;
		}

		AsyncWeiboRunner.RequestListener rl = new AsyncWeiboRunner.RequestListener() {

			public void onIOException(IOException e) {

				if (platformsInfo != null) {
					platformsInfo.getMeError(PlatformsHelper.SINA, false);
				}
			}

			public void onError(WeiboException e) {

				if (platformsInfo != null) {
					platformsInfo.getMeError(PlatformsHelper.SINA, false);
				}
			}

			public void onComplete(String response) {

				Log.d(TAG, "onComplete -> response: " + response);
				transformMe(response);
			}

			public void onTimeout() {
				if (platformsInfo != null) {
					platformsInfo.getMeError(PlatformsHelper.SINA, true);
				}
			}
		};

		String url = Weibo.SERVER + "users/show.json";
		WeiboParameters bundle = new WeiboParameters();
		String token = mWeibo.getAccessToken().getToken();
		bundle.add("access_token", token);
		bundle.add("uid", uid);

		asyncWeiboRunner.request(activity, url, bundle, "GET",
				rl, timeout);
	}

	
	/**
	 * If path decodes as a local image, the post is sent by path. The decoded bitmap is used only
	 * for that check and is recycled once upLoad has queued the request. Otherwise
	 * IVGUtils.getBitMap loads the image on the calling thread, and a null result is left for
	 * upLoad to replace with the app icon.
	 */
	public void publish(String content, String path, final int timeout) {

		Bitmap bm = BitmapFactory.decodeFile(path);
		if (bm != null) {
			upLoad(content, path, timeout);
			if (!bm.isRecycled()) {
				bm.recycle();
			}
		}else{
			try {
				Bitmap bitmap = IVGUtils.getBitMap(activity, path, timeout);
				upLoad(content, bitmap, timeout);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.SINA, true);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.SINA, false);
				}
			}
		}

	}

	
	/**
	 * Posts a status whose picture is named by path in the pic parameter. The request goes out on
	 * the runner's thread, and the result is reported through publishOk or publishError.
	 */
	private void upLoad(String content, String path, final int timeout) {
		Weibo mWeibo = Weibo.getInstance();
		if (mWeibo == null) {
			Log.d(TAG, "mWeibo is null");
			if (platformsInfo != null) {
				platformsInfo.publishError(PlatformsHelper.SINA, false);
			}
			return;
		}

		if (!mWeibo.isSessionValid()) {
			login();
			return;
		}

		// The single-argument URLEncoder.encode uses the platform default charset.
		String status = URLEncoder.encode(content);
		AsyncWeiboRunner.RequestListener rl = new AsyncWeiboRunner.RequestListener() {

			public void onIOException(IOException e) {
				Log.d(TAG, "onIOException -> response: " + e.getMessage());

				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.SINA, false);
				}
			}

			public void onError(WeiboException e) {
				Log.d(TAG, "WeiboException -> response: " + e.getMessage());

				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.SINA, false);
				}
			}

			public void onComplete(String response) {

				Log.d(TAG, "onComplete -> response: " + response);
				if (platformsInfo != null) {
					platformsInfo.publishOk(PlatformsHelper.SINA);
				}
			}

			public void onTimeout() {
				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.SINA, true);
				}
			}
		};

		String url = Weibo.SERVER + "statuses/upload.json";
		WeiboParameters bundle = new WeiboParameters();
		String token = mWeibo.getAccessToken().getToken();
		bundle.add("access_token", token);
		bundle.add("status", status);
		bundle.add("pic", path);
		asyncWeiboRunner.request(activity, url, bundle, "POST",
				rl, timeout);
	}

	/**
	 * Posts a status with the bitmap sent through the runner's Bitmap overload rather than as a
	 * parameter.
	 */
	private void upLoad(String content, Bitmap bm, final int timeout) {

		Weibo mWeibo = Weibo.getInstance();
		if (mWeibo == null) {
			Log.d(TAG, "mWeibo is null");
			if (platformsInfo != null) {
				platformsInfo.publishError(PlatformsHelper.SINA, false);
			}
			return;
		}

		if (!mWeibo.isSessionValid()) {
			login();
			return;
		}

		Bitmap bitmap = bm;
		// A null bitmap is replaced by the application icon, so this path always posts some
		// picture.
		if (bm == null) {
			bitmap = PlatformsHelper.getAppIcon(activity);
		}

		String status = URLEncoder.encode(content);
		AsyncWeiboRunner.RequestListener rl = new AsyncWeiboRunner.RequestListener() {

			public void onIOException(IOException e) {

				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.SINA, false);
				}
			}

			public void onError(WeiboException e) {

				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.SINA, false);
				}
			}

			public void onComplete(String response) {

				Log.d(TAG, "onComplete -> response: " + response);
				if (platformsInfo != null) {
					platformsInfo.publishOk(PlatformsHelper.SINA);
				}
			}

			public void onTimeout() {
				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.SINA, true);
				}
			}
		};

		String url = Weibo.SERVER + "statuses/upload.json";
		WeiboParameters bundle = new WeiboParameters();
		String token = mWeibo.getAccessToken().getToken();
		bundle.add("access_token", token);
		bundle.add("status", status);
		asyncWeiboRunner.request(activity, url, bundle, bitmap,
				"POST", rl, timeout);
	}

	
	/**
	 * Parses the user record into the fields used later and reports a uid, name and face summary
	 * through getMe, along with the current token. A missing field aborts with getMeError, but UID
	 * may already have been overwritten by then.
	 */
	private void transformMe(String response) {
		try {

			JSONObject obj = new JSONObject(response);
			JSONObject me = new JSONObject();
			UID = obj.getString("id");
			// When avatar_large is null or absent, facePath keeps its previous value, which starts
			// out empty.
			if (!obj.isNull("avatar_large")) {
				facePath = obj.getString("avatar_large");
			}

			me.put("uid", UID);
			me.put("name", obj.getString("name"));
			me.put("face", facePath);
			totalFriends = obj.getInt("bi_followers_count");  //互粉数
			followers_count = obj.getInt("followers_count");   //所有粉丝数

			if (platformsInfo != null) {
				platformsInfo.getMe(PlatformsHelper.SINA, me.toString(),
						Weibo.getInstance().getAccessToken().getToken());
			}

		} catch (JSONException e) {
			if (platformsInfo != null) {
				platformsInfo.getMeError(PlatformsHelper.SINA, false);
			}
		}
	}

    public void getMeFace(String path) {
    	
       // Uses the avatar URL that transformMe stored, which is empty before any profile has been
       // loaded.
       PlatformsHelper.getMeFace(activity, 1, path, facePath, platformsInfo);
    }

    /**
     * Passes the list from the last friend fetch that finished, which is null before any has.
     */
    public void getFriendsFace(String path) {
 
    	PlatformsHelper.getFriendsFace(activity, 1, lstTotalFriends, path, platformsInfo);
    }
}
