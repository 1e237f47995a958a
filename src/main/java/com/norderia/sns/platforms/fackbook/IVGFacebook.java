/*
 * Wraps the Facebook SDK objects (Facebook, AsyncFacebookRunner) in one shared instance that
 * reports every outcome to an IVGUtils.PlatformsInfo callback object. initIVGFacebook must run
 * first with a non-empty app ID, because until then mFacebook and mAsyncRunner stay null. login
 * authorizes through the SDK dialog and then calls getUID, which fetches "me" and caches ownID and
 * facePath for later photo uploads, feed posts and getMeFace. getFriendsCount runs an FQL count
 * and chains into getAllFriends, which pages through the friend list on a background thread and
 * stores the result that getFriendsFace reads. publish uploads a photo and posts it to the feed
 * when the path decodes as an image, and otherwise posts a plain feed entry.
 */
package com.norderia.sns.platforms.fackbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.norderia.sns.platforms.helper.PlatformsHelper;
import com.norderia.sns.platforms.utils.IVGUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装Facebook的api接口
 * 
 */
public class IVGFacebook {
	
	/**
	 * Request code given to authorize and matched in onActivityResult; login also passes this same
	 * value as the timeout argument of getUID.
	 */
	private final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	/**
	 * Permission names requested in the authorize dialog shown by login.
	 */
	private String[] permissions = {"offline_access",
									"publish_stream",
									"user_photos",
									"publish_checkins",
									"photo_upload"};
	/** 单键模式 */
	private static IVGFacebook ivgFacebook = null;
	
	private final String TAG = "IVGFacebook";
	private String FACEBOOK_APP_ID = "";
    private Facebook mFacebook 						= null;
    private AsyncFacebookRunner mAsyncRunner;
    private Handler mHandler;
    private LinkedList<AuthListener> mAuthListeners;
    private LinkedList<LogoutListener> mLogoutListeners;
    
    private IVGUtils.PlatformsInfo platformsInfo = null;
    private Activity activity = null;
    
    /**
     * Stays -1 until a getFriendsCount response is parsed; getAllFriends derives its page count
     * from it and numOfGet.
     */
    private int totalFriends = -1;
    private int numOfGet = 50;
    /**
     * Null until the first getAllFriends run finishes; getFriendsFace hands it on as is, so it is
     * null if friends were never fetched.
     */
    private List<String> lstTotalFriends = null;
    
    /**
     * Both start empty and are set only by a successful getUID response, so getMeFace, uploadPhoto
     * and publishFeed depend on getUID having completed first.
     */
    private String facePath = "";
    private String ownID = "";
    
    /**
     * Leaves the SDK objects, the Handler and the listener lists null; only initIVGFacebook
     * creates them.
     */
    public IVGFacebook()
    {
    	platformsInfo = null;
    	activity = null;
    	totalFriends = -1;
    	numOfGet = 50;
    	lstTotalFriends = null;
    	facePath = "";
    	ownID = "";
    	
    	mFacebook 						= null;
    	mAuthListeners 					= null;
        mLogoutListeners 				= null;
    }
    
    /**
     * 单键模式
     * @return IVGFacebook
     */
    public static synchronized IVGFacebook sharedIVGFacebook() {
        // Lazy creation under the class lock, so concurrent first calls get one instance; the
        // public constructor can still create separate instances.
        if (ivgFacebook == null) {
        	ivgFacebook = new IVGFacebook();
        }
        return ivgFacebook;
    }
    
    /**
     * 初始化参数
     * @param activity必须传入，因为facebook的api需要使用当前的activity对象
     * @param platformsInfo
     * @param FACEBOOK_APP_ID在Facebook应用第三方接入中设置，只有生成了该id，接入的第三方程序才能使用该sdk
     */
    public void initIVGFacebook(Activity activity, IVGUtils.PlatformsInfo platformsInfo, String FACEBOOK_APP_ID) {
        this.FACEBOOK_APP_ID = FACEBOOK_APP_ID;
        // The ID is checked before anything else is assigned, so on a null or empty ID the
        // activity, platformsInfo and SDK objects keep their earlier values (null on a first
        // call), and login then returns without any report.
        if (this.FACEBOOK_APP_ID == null || "".equals(this.FACEBOOK_APP_ID)) {
			Log.d(TAG, "Warning !! Facebook Applicaton ID must be specified");
			return;
        }
        
    	this.activity = activity;
    	this.platformsInfo = platformsInfo;
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, normally the UI thread; LogoutRequestListener posts onLogoutFinish through
        // it.
        mHandler = new Handler();
        mFacebook = new Facebook(this.FACEBOOK_APP_ID);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        
        // The lists are recreated on every init, so listeners added before a repeat call are
        // dropped.
        mAuthListeners = new LinkedList<AuthListener>();
        mLogoutListeners = new LinkedList<LogoutListener>();
    }
    
    /**
     * 登陆
     */
    public void login() {
    	if (null == mFacebook)
		{
			if (null != platformsInfo)
			{
				platformsInfo.loginError(PlatformsHelper.FACEBOOK, false);
			}
			return;
		}
        // A still-valid session skips the dialog: login is reported at once and the user info is
        // fetched again.
        if (mFacebook.isSessionValid()) {
        	if (null != platformsInfo)
    		{
        		platformsInfo.login(PlatformsHelper.FACEBOOK);
    		}
        	
            // 获取自己的id
            getUID(AUTHORIZE_ACTIVITY_RESULT_CODE); 
            
            return;
        }
        
        // Handles the dialog outcome; only onComplete reaches getUID, while cancel and SDK errors
        // report loginError with false.
        final Facebook.DialogListener dl = new Facebook.DialogListener() {
            public void onComplete(Bundle values) {
                Log.d(TAG, "login onComplete -> " + values);
                if (null != platformsInfo)
        		{
        			platformsInfo.login(PlatformsHelper.FACEBOOK);
        		}
                
                getUID(AUTHORIZE_ACTIVITY_RESULT_CODE);
                
                Log.d(TAG, "onLoginSuccess");
                // Without an init the list is null, so a completed dialog still reports login
                // above and then also reports loginError here.
                if (mAuthListeners == null) {
                	Log.d(TAG, "mAuthListeners is null");
                	if (null != platformsInfo)
            		{
                		platformsInfo.loginError(PlatformsHelper.FACEBOOK, false);
            		}
                }
                else
                {
                	for (AuthListener listener : mAuthListeners) {
                		if (listener != null) {
							listener.onAuthSucceed();
						}
                	}
                }
            }

            public void onFacebookError(FacebookError e) {
            	Log.d(TAG, "onLoginError -> " + e);
            	if (null != platformsInfo)
        		{
            		platformsInfo.loginError(PlatformsHelper.FACEBOOK, false);
        		}
            }
            
            public void onError(DialogError e) {
            	Log.d(TAG, "onLoginError -> " + e);
            	// Routed through onLoginError, which calls onAuthFail on the listeners and reports
            	// loginError only when the listener list exists.
            	onLoginError(e.toString());
            }

            public void onCancel() {
            	if (null != platformsInfo)
        		{
            		platformsInfo.loginError(PlatformsHelper.FACEBOOK, false);
        		}
            }
        };

        // The result comes back through the host Activity, which must pass it to onActivityResult
        // for the DialogListener above to fire.
        mFacebook.authorize(activity, permissions, AUTHORIZE_ACTIVITY_RESULT_CODE, dl);
    }
    
    /**
     * 登出
     */
    public void logout() {
        // Listeners get onLogoutBegin synchronously, before the request; onLogoutFinish comes
        // later, from LogoutRequestListener, only when the logout request completes.
        if (!mFacebook.isSessionValid()) {
            Log.d(TAG, "You not log in");
            return;
        }
        onLogoutBegin();
        // A separate runner is built for logout instead of reusing mAsyncRunner.
        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
        asyncRunner.logout(activity, new LogoutRequestListener());
    }
    
    /**
     * 获取用户id等信息
     * @param timeout
     */
    public void getUID(final int timeout) {
    	if (mAsyncRunner == null) {
    		Log.d(TAG, "mAsyncRunner is null");
			if (null != platformsInfo)
			{
				platformsInfo.getMeError(PlatformsHelper.FACEBOOK, false);
			}
			return;
		}
    	
        // With no valid session this starts login, whose success path calls getUID again, so the
        // caller does not need to retry.
        if (!mFacebook.isSessionValid()) {
            Log.d(TAG, "You must first log in");
            login();
            return;
        }
        
        // On success a JSON string with uid, name and a picture URL built from the uid goes to
        // getMe together with the current access token; a timeout reports getMeError with true,
        // and parse or SDK errors report it with false.
        final IVGBaseRequestListener rl = new IVGBaseRequestListener() {
            @SuppressWarnings("deprecation")
			public void onComplete(String response, Object state) {
                Log.d(TAG, "FriendsRequestListener onComplete -> " + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONObject ret = new JSONObject();
                    String uid = obj.getString("id");
                    // ownID is cached here for the photo upload path and the default feed
                    // target.
                    ownID = uid;
                    ret.put("uid", uid);
                    ret.put("name", obj.getString("name"));
                    ret.put("face", "http://graph.facebook.com/" + uid + "/picture?type=normal");
                    facePath = ret.getString("face");
                    if (null != platformsInfo)
            		{
                    	Log.d(TAG, "platformsInfo.getMe");
                    	platformsInfo.getMe(PlatformsHelper.FACEBOOK,
                    						ret.toString(),
                    						mFacebook.getAccessToken());
            		}
                } catch (JSONException e) {
                	 if (null != platformsInfo)
             		{
                		 platformsInfo.getMeError(PlatformsHelper.FACEBOOK, false);
             		}
                }
            }
            public void onFacebookError(FacebookError e, Object state) {
            	super.onFacebookError(e, state);
            	Log.d(TAG, "onFacebookError " + state);
                if (null != platformsInfo)
         		{
            		platformsInfo.getMeError(PlatformsHelper.FACEBOOK, false);
         		}
            }
            public void onTimeout()
            {
            	if (null != platformsInfo)
         		{
            		platformsInfo.getMeError(PlatformsHelper.FACEBOOK, true);
         		}
            }
        };
        // The "me" path takes no parameters, so the bundle stays empty.
        Bundle params = new Bundle();
        mAsyncRunner.request("me", params, rl, timeout);
    }
    
    /**
     * 获取好友总数目
     * @param timeout
     */
    public void getFriendsCount(final int timeout) {
    	if (mAsyncRunner == null) {
    		Log.d(TAG, "mAsyncRunner is null");
			if (null != platformsInfo)
			{
				platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, false);
			}
			return;
		}
        if (!mFacebook.isSessionValid()) {
            Log.d(TAG, "You must first log in");
            login();
            return;
        }
        
        final IVGBaseRequestListener rl = new IVGBaseRequestListener() {
            public void onComplete(String response, Object state) {
                Log.d(TAG, "getFriendsCount onComplete -> " + response);
                try {
                	// FQL answers with an array of rows; only the first row's friend_count is
                	// read, and an empty array throws JSONException, which reports
                	// getFriendsError.
                	JSONArray arr = new JSONArray(response);
                    totalFriends = arr.getJSONObject(0).getInt("friend_count");
                    Log.d(TAG, "totalFriends = " + totalFriends);
                    
                    // Chained with the same timeout, so the count must be known before the paged
                    // fetch starts.
                    getAllFriends(timeout);
                } catch (JSONException e) {
                	 if (null != platformsInfo)
             		{
                		 platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, false);
             		}
                }
            }

            public void onFacebookError(FacebookError e, Object state) {
            	super.onFacebookError(e, state);
            	Log.d(TAG, "getFriendsCount onFacebookError " + state);
            	 if (null != platformsInfo)
          		{
                	 platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, false);
          		}
            }
            public void onTimeout()
            {
            	if (null != platformsInfo)
         		{
            		platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, true);
         		}
            }
        };
        // The query names the signed-in user as me(), so it does not wait for getUID to set ownID.
        String query = "SELECT friend_count FROM user WHERE uid=me()";
        Bundle params = new Bundle();
        params.putString("method", "fql.query");
        params.putString("query", query);
        mAsyncRunner.request(null, params, rl, timeout);
    }
    
    /**
     * 获取所有好友信息
     * @param timeout
     */
    private void getAllFriends(final int timeout) {
        if (mFacebook == null) {
    		Log.d(TAG, "mAsyncRunner is null");
			if (null != platformsInfo)
			{
				platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, false);
			}
			return;
		}
        if (!mFacebook.isSessionValid()) {
            Log.d(TAG, "You must first log in");
            login();
            return;
        }
        
        // Each fetch fills a list of its own; getFriendsFace reads the list of the last fetch that
        // finished.
        final List<String> friends = new ArrayList<String>();
        // mFacebook.request is a blocking call, so the pages are fetched on a new thread, and
        // every platformsInfo callback below runs on that thread, not the UI thread.
        new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Page count is the ceiling of totalFriends / numOfGet: for 120 friends and 50
					// per page, 120 % 50 = 20 is non-zero, so 120 / 50 = 2 becomes 3 pages, at
					// offsets 0, 50 and 100. A count of 0 gives no pages and delivers an empty
					// list.
					int tempForDivide = totalFriends % numOfGet;
					int counter = totalFriends / numOfGet;
					if (0 != tempForDivide) {
						counter++;
					}
					
					// 分页获取，每页numOfGet个好友
					for (int i = 0; i < counter; i++) {
						Bundle params = new Bundle();
						params.putString("fields", "name");
						params.putString("offset", "" + (i * numOfGet));
						params.putString("limit", "" + numOfGet);
						try {
							String resp = mFacebook.request("me/friends", params, "GET", timeout);
							// The string "TIMEOUT" is the timeout marker returned by this request
							// overload; that page is skipped after the error report, and the loop
							// goes on with the next offset.
							if ("TIMEOUT".equals(resp))
							{
								if (null != platformsInfo)
		                 		{
		                    		platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, true);
		                 		}
							}
							else
							{
								Log.d(TAG, "FriendsRequestListener onComplete -> " + resp);
			                    try {
			                        JSONObject obj = new JSONObject(resp);
			                        JSONArray array = obj.getJSONArray("data");
			            			int size = array.length();
			            			for (int j = 0; j < size; j++) {
			            				
			    	            		JSONObject src = array.getJSONObject(j);
			        	                JSONObject dst = new JSONObject();
			        	                // The id is read as a number and turned back into text,
			        	                // and that text is used for both the uid field and the
			        	                // picture URL.
			        	                String uid = String.valueOf(src.getLong("id"));
			        	                dst.put("uid", uid);
			        	                dst.put("name", src.getString("name"));
			        	                dst.put("face", "http://graph.facebook.com/" + uid + "/picture?type=normal");
			        	                friends.add(dst.toString());
			    					}
			                    } catch (JSONException e) {
			                    	e.printStackTrace();
			                    	 if (null != platformsInfo)
			                 		{
			                    		 platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, false);
			                 		}
			                    }
							}
						} catch (FileNotFoundException e) {
							if (null != platformsInfo)
	                 		{
	                    		platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, false);
	                 		}
						} catch (MalformedURLException e) {
							if (null != platformsInfo)
	                 		{
	                    		platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, false);
	                 		}
						} catch (IOException e) {
							if (null != platformsInfo)
	                 		{
	                    		platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, false);
	                 		}
						}
					}
					
					// Reached even when some pages failed, so a caller can receive getFriendsError
					// for a page and then getTotalFriends with the entries from the other pages.
					lstTotalFriends = friends;
					if (null != platformsInfo)
             		{
                		platformsInfo.getTotalFriends(PlatformsHelper.FACEBOOK, friends);
             		}
					
				} catch (Exception e) {
					e.printStackTrace();
					if (null != platformsInfo)
             		{
                		platformsInfo.getFriendsError(PlatformsHelper.FACEBOOK, false);
             		}
				}
			}
		}).start();
    }
    
    /**
     * 获取自己的头像
     * @param filePath
     */
    public void getMeFace(String filePath) {
    	// Uses the picture URL cached by getUID; before that it passes an empty string.
    	PlatformsHelper.getMeFace(activity, 0, filePath, facePath, platformsInfo);
    }
    
    /**
     * 获取所有的好友头像
     * @param filesPath
     */
    public void getFriendsFace(String filesPath) {
    	PlatformsHelper.getFriendsFace(activity, 0, lstTotalFriends, filesPath, platformsInfo);
    }
    
    /**
     * 发布状态
     * @param uid
     * @param filesPath pic绝对路径
     * @param message
     * @param linkName
     * @param touchLink
     * @param timeout
     */
    public void publish(String uid, 
						String filesPath, 
						String message,
						String linkName,
						String touchLink,
						int timeout) {
    	// The file is decoded only to test whether it is a readable image; the uid argument is
    	// never used, and "" is passed on so the feed target falls back to ownID.
    	Bitmap bm = BitmapFactory.decodeFile(filesPath);
    	if (null != bm)
    	{
    		uploadPhoto("", filesPath, message, linkName, touchLink, timeout);
    		// This bitmap is only the probe; uploadPhoto decodes its own copy, so recycling this
    		// one after the call does not affect the upload.
    		if (!bm.isRecycled())
    		{
    			 bm.recycle();
    		}
    	}
    	else
    	{
      		// When the path does not decode, it is sent as the feed's picture field, so here it is
      		// expected to be a URL.
      		publishFeed("", message, linkName, touchLink, filesPath, timeout);
    	}
    }
    
    /**
     * 上传
     * @param uid
     * @param filesPath pic绝对路径
     * @param message
     * @param linkName
     * @param touchLink
     * @param timeout
     */
    @SuppressWarnings("deprecation")
	private void uploadPhoto(final String uid, 
    										final String filesPath, 
    										final String message,
    										final String linkName,
    										final String touchLink,
    										final int timeout) {
    	if (mAsyncRunner == null) {
    		Log.d(TAG, "mAsyncRunner is null");
			if (null != platformsInfo)
			{
				platformsInfo.publishError(PlatformsHelper.FACEBOOK, false);
			}
			return;
		}
        if (!mFacebook.isSessionValid()) {
            Log.d(TAG, "You must first log in");
            login();
            return;
        }
        
        // A three-step chain: the POST below creates the photo, this listener reads the new object
        // id and runs an FQL query for its link, and rl1 posts one feed entry for each link row;
        // publishOk comes only from publishFeed at the end.
        final IVGBaseRequestListener rl = new IVGBaseRequestListener() {
            public void onComplete(String response, Object state) {
                Log.d(TAG, "FriendsRequestListener onComplete -> " + response);
                try {
                	final IVGBaseRequestListener rl1 = new IVGBaseRequestListener() {
                        public void onComplete(String response, Object state) {
                            Log.d(TAG, "FriendsRequestListener onComplete -> " + response);
                            try {
                                JSONArray arr = new JSONArray(response);
                                int count = arr.length();
                                
                                for (int i = 0; i < count; i++) {
                                	JSONObject obj = (JSONObject) arr.get(i);
                                	String link = obj.getString("link");
                                    // uid here is the method parameter, not the photo id, because
                                    // the local uid further down is declared after this anonymous
                                    // class.
                                    publishFeed(uid, message, linkName, touchLink, link, timeout);
								}
                            } catch (JSONException e) {
                            	e.printStackTrace();
                            	if (null != platformsInfo)
                         		{
                                	platformsInfo.publishError(PlatformsHelper.FACEBOOK, false);
                         		}
                            }
                        }

                        public void onFacebookError(FacebookError e, Object state) {
                        	super.onFacebookError(e, state);
                        	Log.d(TAG, "onFacebookError " + state);
                        	if (null != platformsInfo)
                     		{
                            	platformsInfo.publishError(PlatformsHelper.FACEBOOK, false);
                     		}
                        }
                        public void onTimeout()
                        {
                        	if (null != platformsInfo)
                     		{
                        		platformsInfo.publishError(PlatformsHelper.FACEBOOK, true);
                     		}
                        }
                    };
                    
                    // The id in the upload response is the new photo object's id, which the FQL
                    // query uses to look up its public link.
                    String uid = new JSONObject(response).getString("id");
                    Log.d(TAG, "https://graph.facebook.com/fql?q=" + "SELECT link FROM photo WHERE object_id=" + uid);
                    String query = "SELECT link FROM photo WHERE object_id=" + uid;
                    Bundle params = new Bundle();
                    params.putString("method", "fql.query");
                    params.putString("query", query);
                    mAsyncRunner.request(null, params, rl1, timeout);
                }catch (JSONException e) {
                	e.printStackTrace();
                	if (null != platformsInfo)
             		{
                    	platformsInfo.publishError(PlatformsHelper.FACEBOOK, false);
             		}
                }
            }

            public void onFacebookError(FacebookError e, Object state) {
            	super.onFacebookError(e, state);
            	Log.d(TAG, "onFacebookError " + state);
            	if (null != platformsInfo)
         		{
                	platformsInfo.publishError(PlatformsHelper.FACEBOOK, false);
         		}
            }
            public void onTimeout()
            {
            	if (null != platformsInfo)
         		{
            		platformsInfo.publishError(PlatformsHelper.FACEBOOK, true);
         		}
            }
        };
        
        Bundle params = new Bundle();
        params.putString("message", message);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap bm = BitmapFactory.decodeFile(filesPath);
        // The whole image is re-encoded in memory as JPEG at quality 100 and sent as the "source"
        // bytes of a multipart POST.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
        byte[] b = os.toByteArray();
        params.putByteArray("source", b);
        // Always posted under ownID, so getUID must have completed first; the uid argument does
        // not select the album owner.
        mAsyncRunner.request(ownID + "/photos", params, "POST", rl, null, timeout);
    }
    
    /**
     * 发布状态
     * @param uid为空时使用自己的id
     * @param touchlink
     * @param picturelink
     * @param timeout
     */
    private void publishFeed(String uid, 
    										final String message, 
    										final String name,
    										final String touchLink,
    										final String picLink,
    										final int timeout) {
    	if (mAsyncRunner == null) {
    		Log.d(TAG, "mAsyncRunner is null");
			if (null != platformsInfo)
			{
				platformsInfo.publishError(PlatformsHelper.FACEBOOK, false);
			}
			return;
		}
        if (!mFacebook.isSessionValid()) {
            Log.d(TAG, "You must first log in");
            login();
            return;
        }
        
        // Any completed response counts as success; the body is only logged.
        final IVGBaseRequestListener rl = new IVGBaseRequestListener() {
            public void onComplete(String response, Object state) {
                Log.d(TAG, "FriendsRequestListener onComplete -> " + response);
                if (null != platformsInfo)
         		{
            		platformsInfo.publishOk(PlatformsHelper.FACEBOOK);
         		}
            }
            public void onFacebookError(FacebookError e, Object state) {
            	super.onFacebookError(e, state);
            	Log.d(TAG, "onFacebookError " + state);
            	if (null != platformsInfo)
         		{
            		platformsInfo.publishError(PlatformsHelper.FACEBOOK, false);
         		}
            }
            public void onTimeout()
            {
            	if (null != platformsInfo)
         		{
            		platformsInfo.publishError(PlatformsHelper.FACEBOOK, true);
         		}
            }

        };
        
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("link", touchLink);
		params.putString("name", name);
        params.putString("picture", picLink);
        params.putString("type", "photo");  
        // An empty uid means the signed-in user's own feed, as cached by getUID.
        String myID = "".equals(uid) ? ownID : uid;
        mAsyncRunner.request(myID + "/feed", params, "POST", rl, null, timeout);
    }


    /**
     * 授权监听器
     * 
     */
    public interface AuthListener {
        /**
         * Callbacks fired by login's dialog listener (onAuthSucceed) and by onLoginError
         * (onAuthFail).
         */
        public void onAuthSucceed();
        public void onAuthFail(String error);
    }
    
    /**
     * 登出监听器
     * 
     */
    public interface LogoutListener {
        public void onLogoutBegin();
        public void onLogoutFinish();
    }
    
    /**
     * 添加授权监听器
     * @param listener
     */
    public void addAuthListener(AuthListener listener) {
        // Listeners added before initIVGFacebook are dropped with only a log line; duplicates are
        // not checked, so a listener added twice is called twice.
        if (mAuthListeners == null) {
        	Log.d(TAG, "mAuthListeners is null");
        }
        else {
 	       if (listener==null) {
 	    	   Log.d(TAG, "listener is null");
	       }
	       else {
	    	   mAuthListeners.add(listener);
	       }
        }
    }
    
    /**
     * 添加登出监听器
     * @param listener
     */
    public void addLogoutListener(LogoutListener listener) {
        // Same rules as addAuthListener: ignored before init, and duplicates are kept.
        if (mLogoutListeners == null) {
        	Log.d(TAG, "mLogoutListeners is null");
        }
        else {
 	       if (listener == null) {
 	    	   Log.d(TAG, "listener is null");
	       }
	       else {
	    	   mLogoutListeners.add(listener);
	       }
        }
    }

    /**
     * 登陆错误调用函数
     * @param error
     */
    public void onLoginError(String error) {
        Log.d(TAG, "onLoginError -> " + error);
        // Both the listener calls and the loginError report happen only when the list exists, so
        // before init a login error is only logged.
        if (mAuthListeners != null) {
        	Log.d(TAG, "onLoginError -> " + error);
        	for (AuthListener listener : mAuthListeners) {
        		if (listener != null) {
					listener.onAuthFail(error);
				}
        	}
        	
        	if (null != platformsInfo)
     		{
        		platformsInfo.loginError(PlatformsHelper.FACEBOOK, false);
     		}
        }
        else {
        	Log.d(TAG, "mAuthListeners is null");
        }
    }
    
 	/**
 	 * Listener that only logs both events.
 	 */
 	public class FbAPIsAuthListener implements AuthListener {
 		public void onAuthSucceed() {
			   Log.d(TAG, "onAuthSucceed");
		   	}
		public void onAuthFail(String error) {
			   Log.d(TAG, "onAuthFail");
		   	}
	}
    
    /**
     * 登出开始
     */
    public void onLogoutBegin() {
    	// Called by logout before the request is sent.
    	if (mLogoutListeners == null) {
        	Log.d(TAG, "mLogoutListeners is null");
        }
        else {
        	Log.d(TAG, "onLogoutBegin");
        	for (LogoutListener listener : mLogoutListeners) {
        		if (listener != null) {
					listener.onLogoutBegin();
				}
        	}  
        }
    }
    
    /**
     * 处理回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the authorize request code is handed to the SDK; other codes are ignored, so the
    	// host Activity can forward all of its results here.
    	switch (requestCode) {
		case AUTHORIZE_ACTIVITY_RESULT_CODE:
			if (mFacebook != null) {
				mFacebook.authorizeCallback(requestCode, resultCode, data);
			}
			break;

		default:
			break;
		}
    }

    /**
     * 退出完成
     */
    public void onLogoutFinish() {
    	// Reports logout to platformsInfo only when the listener list exists, so without an init
    	// nothing beyond the log line happens.
    	if (mLogoutListeners != null) {
        	Log.d(TAG, "onLogoutFinish");
        	for (LogoutListener listener : mLogoutListeners) {
        		if (listener != null) {
					listener.onLogoutFinish();
				}
        	} 
        	
        	if (null != platformsInfo)
     		{
        		platformsInfo.logout(PlatformsHelper.FACEBOOK);
     		}
        }
        else {
        	Log.d(TAG, "mLogoutListeners is null");
        }
    }
    
    /**
     * 内部类（请忽略）
     * 
     */
    public class FbAPIsLogoutListener implements LogoutListener {
		public void onLogoutBegin() {
		       Log.d(TAG, "onLogoutBegin");
		   	}
		public void onLogoutFinish() {
			   Log.d(TAG, "onLogoutFinish");
		   	}
		}

    /**
     * 内部类（请忽略）
     * 
     */
	private class LogoutRequestListener extends IVGBaseRequestListener {
        /**
         * onComplete is posted to the Handler created in initIVGFacebook, so onLogoutFinish runs
         * on that Handler's thread.
         */
        public void onComplete(String response, Object state) {
            // callback on the UI thread
            mHandler.post(new Runnable() {
                public void run() {
                     onLogoutFinish();
               }
            });
        }
        /**
         * A timed-out logout produces neither onLogoutFinish nor a platformsInfo callback.
         */
        public void onTimeout(){}
    }
}
