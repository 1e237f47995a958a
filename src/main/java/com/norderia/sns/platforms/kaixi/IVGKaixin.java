/*
 * Wraps the Kaixin SDK in a process-wide singleton that logs in, fetches the user's profile and
 * friend list, and posts records, reporting each outcome to an IVGUtils.PlatformsInfo callback
 * tagged PlatformsHelper.KAIXIN. initIVGKaixin must run first: it stores the keys, sets up Kaixin
 * and AsyncKaixin, and builds a main-looper Handler that runs posts and forced re-logins. Each
 * request method first checks the session and falls back to login(), and both successful login
 * paths continue into getMe. getAllFriends reads the friend total, then pages through friends on a
 * worker thread, filling lstTotalFriends for getFriendsFace, while transformMe keeps facePath for
 * getMeFace.
 */
package com.norderia.sns.platforms.kaixi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norderia.sns.platforms.helper.PlatformsHelper;
import com.norderia.sns.platforms.utils.IVGUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IVGKaixin {

    private final String TAG = "IVGKaixin";

    /**
     * Single shared instance, created on the first sharedIVGKaixin call.
     */
    private static IVGKaixin ivgKaixin = null;
    
    /**
     * Scopes requested from mKaixin.authorize when loadStorage finds no valid session.
     */
    private final String[] permissions = new String[] {"basic", "create_records" };
    
    /**
     * Empty until initIVGKaixin copies the caller's values and passes them on to Kaixin.initKey.
     */
    private String KAIXIN_API_KEY              = "";
    private String KAIXIN_SECRET_KEY           = "";
    private String KAIXIN_KX_AUTHORIZE_CALLBACK_URL   = "";
    
    /**
     * Storage keys removed through IVGUtils.delData in the LOGIN handler branch before a forced
     * re-login.
     */
    private final String KAIXIN_TOKEN       = "KAIXIN_TOKEN";
	private final String KAIXIN_REFRESH_TOKEN = "KAIXIN_REFRESH_TOKEN";
	private final String KAIXIN_EXPIRES_IN  = "KAIXIN_EXPIRES_IN";
    
    /**
     * Null until initIVGKaixin; login, getAllFriends, getTotalFriendsCounts and logout check for
     * that case.
     */
    private Kaixin        mKaixin  = null;
    private IVGUtils.PlatformsInfo platformsInfo = null;

    /**
     * Bound to the activity's main looper, so posts and re-logins queued from callback or worker
     * threads run on the UI thread.
     */
    private Handler handler = null;
    
    private AsyncKaixin   asyncKaixin = null;
    private Activity      activity    = null;
	/**
	 * Null until getAllFriends receives a total, then replaced with a fresh list on each run and
	 * filled page by page from the worker thread.
	 */
	private List<String>  lstTotalFriends = null;
	private int           totalFriends    = 0;
	/**
	 * Page size for friend requests; it also decides how many pages getAllFriends requests.
	 */
	private int           numOfGet        = 50;
	/**
	 * Profile picture URL kept by transformMe, empty when the profile has none, and read by
	 * getMeFace.
	 */
	private String        facePath        = "";
    
    /**
     * Values carried in Message.arg1 to choose the handler branch.
     */
    private static final int LOGIN = 1;
    private static final int ADD   = 2;
    
    /**
     * A failure whose message equals this text is treated as an expired session: it sends the
     * LOGIN message instead of calling an error callback.
     */
    private final String errors = "Received authentication challenge is null";

    /**
     * synchronized so two threads calling at the same time cannot each create an instance.
     */
    public static synchronized IVGKaixin sharedIVGKaixin(){
        if (ivgKaixin == null)
            ivgKaixin = new IVGKaixin();
        return ivgKaixin;
    }
    
    /**
     * Must be called before the other methods, because getMe and add use mKaixin, asyncKaixin and
     * handler without a null check. Calling it again rebinds the activity and callback and
     * replaces the AsyncKaixin and the Handler.
     */
    public void initIVGKaixin(Activity activity, IVGUtils.PlatformsInfo platformsInfo, 
    		              String kaixinApiKey, String kaixinSecretKey, 
    		              String kaixinCallbackUrl){
        this.platformsInfo = platformsInfo;
        this.activity = activity;
        
        this.KAIXIN_API_KEY = kaixinApiKey;
        this.KAIXIN_SECRET_KEY = kaixinSecretKey;
        this.KAIXIN_KX_AUTHORIZE_CALLBACK_URL = kaixinCallbackUrl;

        mKaixin = Kaixin.getInstance();
        mKaixin.initKey(KAIXIN_API_KEY, 
                        KAIXIN_SECRET_KEY, 
                        KAIXIN_KX_AUTHORIZE_CALLBACK_URL);
        
        asyncKaixin = new AsyncKaixin(mKaixin);
        
        // The handler captures the platformsInfo and activity passed to this call.
        handler = new Handler(activity.getMainLooper()) {
            
            @Override
            public void handleMessage(Message msg) {
                
                super.handleMessage(msg);
                
                if (msg.arg1 == ADD) {
                    
                    AddInfo ai = (AddInfo)msg.obj;
                    // A new task for each post, since an AsyncTask instance runs only once, and it
                    // is started here on the main thread. The argument order must match the casts
                    // in PostRecordTask.doInBackground.
                    PostRecordTask postRecord = new PostRecordTask(platformsInfo);
                    postRecord.execute(mKaixin, ai.content, ai.path, ai.context, ai.timeout);
            
                } else if (msg.arg1 == LOGIN) {
                    
                    // Clears both this class's saved token entries and the SDK's own storage, so
                    // the login() call below finds no valid session and goes to authorize.
                    Vector<String> keys = new Vector<String> ();
                    keys.add(KAIXIN_TOKEN);
            		keys.add(KAIXIN_REFRESH_TOKEN);
                    keys.add(KAIXIN_EXPIRES_IN);
                    IVGUtils.delData(activity, keys);
                    mKaixin.clearStorage(activity);
                    
                    login();
                }
            }
        };
    }
    
    /**
     * Loads saved credentials first. With a valid session it reports login and fetches the profile
     * at once; otherwise it opens Kaixin authorization and continues in KaixinAuthListener.
     */
    public void login (){
        
        // A false flag marks a failure that is not a timeout.
        if (mKaixin == null){
            Log.d(TAG, "login -> mKaixin is null");
            if(platformsInfo != null)
                platformsInfo.loginError(PlatformsHelper.KAIXIN, false);
            return;
        }
        
        mKaixin.loadStorage(activity);
    	if (mKaixin.isSessionValid()) {
    		
    		if(platformsInfo != null)
                platformsInfo.login(PlatformsHelper.KAIXIN);
    		
    		System.out.println("IVGKaixin login isSessionValid");
		
    		getMe(0);
    	}
    	else{
    	    
    	    // Both cancel callbacks and the error callback report loginError with false; only
    	    // completion goes on to the profile.
    	    final KaixinAuthListener authListener = new KaixinAuthListener(){

                @Override 
                public void onAuthCancel(Bundle values) {
                    Log.d(TAG, "login -> onAuthCancel");
                    if(platformsInfo != null)
                        platformsInfo.loginError(PlatformsHelper.KAIXIN, false);
                }

                @Override 
                public void onAuthCancelLogin() {
                    Log.d(TAG, "login -> onAuthCancelLogin");
                    if(platformsInfo != null)
                        platformsInfo.loginError(PlatformsHelper.KAIXIN, false);
                }

                @Override 
                public void onAuthComplete(Bundle values) {

                    Log.d(TAG, "login -> " + values);

                    if(platformsInfo != null)
                        platformsInfo.login(PlatformsHelper.KAIXIN);
                    
                    // Saves the new token before getMe, so a later login() can reuse it through
                    // loadStorage.
                    mKaixin.updateStorage(activity);
    				getMe(0);
                }

                @Override 
                public void onAuthError(KaixinAuthError kaixinAuthError) {
                    Log.d(TAG, "onAuthError -> onAuthError");
                    Log.d(TAG, kaixinAuthError.getErrorDescription());
                    if(platformsInfo != null)
                        platformsInfo.loginError(PlatformsHelper.KAIXIN, false);
                }
    	        
    	    };
    	    mKaixin.authorize(activity, permissions, authListener);
    	}
    }
    
    /**
     * Requests uid, name and logo120 for the signed-in user and hands the reply to transformMe;
     * the timeout goes to AsyncKaixin, and the login paths pass 0. An invalid session restarts
     * login, which calls getMe again once it succeeds.
     */
    public void getMe(int timeout){
        
    	if(!mKaixin.isSessionValid()){
    		login();
    		return;
    	}
        
        AsyncKaixinListener al = new AsyncKaixinListener() {
        
            @Override
            public void onRequestNetError(Throwable fault, Object obj) {
                
                Log.d(TAG, "onRequestNetError -> fault = " + fault + "   obj = " + obj);
                
                // A null authentication challenge is taken as a rejected token: stored data is
                // cleared and login restarts instead of reporting getMeError.
                if (errors.equals(fault.getMessage())) {
                    Message msg = new Message();
                    msg.arg1 = LOGIN;
                    handler.sendMessage(msg);
                } else {
                    if(platformsInfo != null)
                        platformsInfo.getMeError(PlatformsHelper.KAIXIN, false);
                }
            }
            
            @Override
            public void onRequestError(KaixinError kaixinError, Object obj) {
                
                Log.d(TAG, "onRequestError -> kaixinError = " + kaixinError + "   obj = " + obj);

                if(platformsInfo != null)
                    platformsInfo.getMeError(PlatformsHelper.KAIXIN, false);
            }
            
            @Override
            public void onRequestComplete(String response, Object obj) {
                
                Log.d(TAG, "onRequestComplete -> response = " + response + "   obj = " + obj);
    			transformMe(response);
            }
            
            @Override
            public void onTimeoutError() {
                Log.d(TAG, "onTimeoutError");
                // The second argument is true only in this timeout callback.
                if(platformsInfo != null)
                    platformsInfo.getMeError(PlatformsHelper.KAIXIN, true);
            }
    	}; 
		
    	Bundle bundle = new Bundle();
    	bundle.putString("fields", "uid,name,logo120");
    	System.out.println("IVGKaixin getMe");
		asyncKaixin.request(activity, "/users/me.json", bundle, 
   	  	      		        "GET", al, null, timeout);
    }

    //获取好友总数
    private void getTotalFriendsCounts(AsyncKaixinListener al, int timeout){
    
    	if(mKaixin == null){
            Log.d(TAG, "getTotalFriendsCounts -> mKaixin is null");
            if(platformsInfo != null)
                platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, false);
    		return;
    	}
        
        if(!mKaixin.isSessionValid()){
        	login();
        	return;
        }

        // Asks for a single friend because the listener in getAllFriends reads only the total
        // field of the reply.
        Bundle bundle = new Bundle();
        bundle.putString("start", "0");
        bundle.putString("num", "1");
        bundle.putString("fields", "uid,name,logo120");

        asyncKaixin.request(activity, "/friends/me.json", bundle, "GET",
                            al, null, timeout);
    }

    /**
     * Works in two phases: an async one-item request for the total, then blocking page requests on
     * a new thread, whose callbacks run on that thread. An error on one page is reported without
     * stopping later pages, and getTotalFriends is reported after the loop with whatever was
     * gathered.
     */
    public void getAllFriends(final int timeout) {
    	
    	if(mKaixin == null){
            Log.d(TAG, "getAllFriends -> mKaixin is null");
			if (platformsInfo != null)
				platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, false);
			return;
		}
        
        if(!mKaixin.isSessionValid()){
        	login();
        	return;
        }
    	
        AsyncKaixinListener totalFriendsCountsListener = new AsyncKaixinListener() {

		@Override
		public void onRequestNetError(Throwable fault, Object obj) {

			Log.d(TAG, "onRequestNetError -> fault = " + fault + "   obj = " + obj);
				
			if (errors.equals(fault.getMessage())) {
			    Message msg = new Message();
			    msg.arg1 = LOGIN;
			    handler.sendMessage(msg);
			} else {
			    if(platformsInfo != null)
			        platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, false);
			}
		}
			
		@Override
		public void onRequestError(KaixinError kaixinError, Object obj) {
			
			Log.d(TAG, "onRequestError -> kaixinError = " + kaixinError + "   obj = " + obj);

			if (platformsInfo != null)
				platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, false);
		}
			
		@Override
		public void onRequestComplete(String response, Object obj) {

			Log.d(TAG, "onRequestComplete -> response = " + response + "   obj = " + obj);
			
			try {
				
				JSONObject jsonObj = new JSONObject(response);
				// A missing or non-numeric total throws JSONException and ends in the catch below
				// with getFriendsError.
				totalFriends = jsonObj.getInt("total");
				// A fresh list for each run, so repeated calls do not append to earlier results.
				lstTotalFriends = new ArrayList<String> ();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						try {
							
							// The page count rounds up: with 123 friends and pages of 50, temp is
							// 23 and n goes from 2 to 3, giving starts of 0, 50 and 100. A total
							// of 0 gives no pages.
							int temp = totalFriends % numOfGet;
							int n    = totalFriends / numOfGet;
					
							if(temp != 0)
								n++;
						
							for (int i = 0; i < n; i++) {
								
								Bundle bundle = new Bundle();
								// start is the index of the page's first friend.
								bundle.putString("start", i * numOfGet + "");
								bundle.putString("num", numOfGet + "");
								bundle.putString("fields", "uid,name,logo120");
								
								try {
									// A blocking call, which is why the paging runs on this worker
									// thread.
									String resp = mKaixin.request(activity, "/friends/me.json", bundle,
											                      "GET", timeout);

									// A Timeout reply reports an error with true, and the loop
									// still moves on to the next page.
									if ("Timeout".equals(resp)) {
										if (platformsInfo != null)
											platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, true);
										
									} else {
				
										KaixinError error = Util.parseRequestError(resp);
				
										if (error != null) {
			
											Log.d(TAG, "onRequestError -> kaixinError = "+ error);
				
											if (platformsInfo != null)
												platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, false);
				
										} else {
				
											Log.d(TAG, "onRequestComplete -> response = " + resp);
				
											// An empty body reports the list gathered so far; the
											// loop still goes on, and the list is reported again
											// after it.
											if (resp.equals("")) {
												if (platformsInfo != null)
													platformsInfo.getTotalFriends(PlatformsHelper.KAIXIN, lstTotalFriends);
				
											} else {
												try 
												{
												    JSONObject jsonObj = new JSONObject(resp);
					
												    JSONArray jsonArr = jsonObj.getJSONArray("users");
												    int len = jsonArr.length();
					
												    for (int j = 0; j < len; j++) {
												        JSONObject ele = jsonArr.getJSONObject(j);
					
												        JSONObject trans = new JSONObject();
												        // Each friend is stored as a JSON string with uid,
												        // name and face, with face empty when logo120 is
												        // null, the same shape that transformMe builds for
												        // the user.
												        trans.put("uid", ele.getString("uid"));
												        trans.put("name", ele.getString("name"));
    
												        if (!ele.isNull("logo120"))
												            trans.put("face", ele.getString("logo120"));
												        else
												            trans.put("face", "");
    
												        lstTotalFriends.add(trans.toString());
												    }
												} 
												catch (JSONException e) {
												
													// A parse failure drops the rest of this page, while
													// entries already added stay in the list.
													if (platformsInfo != null)
														platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, false);
												}
				
											}
										}
									}
					
								} catch (Throwable e) {
									
									Log.d(TAG, "onRequestNetError -> fault = " + e);
									// The same re-login rule as in getMe, applied to each page.
									if (errors.equals(e.getMessage())) {
										Message msg = new Message();
										msg.arg1 = LOGIN;
										handler.sendMessage(msg);
										
									} else {
										if (platformsInfo != null)
											platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, false);
									}
									
								}
								
							}//all friend's end
							
							// Reached after the last page even when some pages failed.
							if (platformsInfo != null)
								platformsInfo.getTotalFriends(PlatformsHelper.KAIXIN, lstTotalFriends);
						
						} catch (Exception e) {
							e.printStackTrace();
							if (platformsInfo != null)
								platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, false);
						}
					}//run end
		    	}).start();
					
		    } catch (JSONException e) {
				e.printStackTrace();
				if (platformsInfo != null)
					platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, false);
			}
		}
			
		@Override
		public void onTimeoutError() {
			Log.d(TAG, "onTimeoutError");
			if (platformsInfo != null)
				platformsInfo.getFriendsError(PlatformsHelper.KAIXIN, true);
		}
		
	};// totalFriendsCountsListener end
			
    // Starts phase one; all the remaining work happens in the listener.
    getTotalFriendsCounts(totalFriendsCountsListener, timeout);

}

    /**
     * Clears the SDK's stored session and the cookies through Util; the entries under KAIXIN_TOKEN
     * and the other two keys are not deleted here.
     */
    public void logout() {
        if(mKaixin == null){
            Log.d(TAG, "logout -> mKaixin is null");
            return;
        }
        mKaixin.clearStorage(activity);
        Util.clearCookies(activity);
    }
    
    /**
     * Posting needs a valid session. Otherwise it starts login and drops this post, so the caller
     * must call add again. The work is handed to the main-thread handler, which starts a
     * PostRecordTask.
     */
    public void add(Context context, String content, String path, int timeout){
        
        if (!mKaixin.isSessionValid()) {
            login();
            return;
            
        } else {

            AddInfo ai = new AddInfo();
            ai.context = context;
            ai.content = content;
            ai.path = path;
            ai.timeout = timeout;
            
            Message msg = new Message();
            msg.obj = ai;
            msg.arg1 = ADD;

            handler.sendMessage(msg);
        }
    }
    
    /**
     * Carries add's arguments to the handler through Message.obj.
     */
    class AddInfo {
        public Context context;
        public String content;
        public String path;
        public int timeout;
    }
    
	/**
	 * Converts the profile to uid, name and face; facePath is empty when logo120 is null.
	 */
	private void transformMe(String response) {
		
		// A missing uid or name throws JSONException and reports getMeError with false.
		try {
			JSONObject jsonObj = new JSONObject(response);

			JSONObject obj = new JSONObject();
			obj.put("uid",  jsonObj.getString("uid"));
			obj.put("name", jsonObj.getString("name"));
			// 还原分享图标目录
				if (!jsonObj.isNull("logo120")) {
					facePath = jsonObj.getString("logo120");
				} else {
					facePath = "";
				}
			obj.put("face", facePath);
			// The current access token is passed along with the profile JSON.
			if (platformsInfo != null)
				platformsInfo.getMe(PlatformsHelper.KAIXIN, obj.toString(), mKaixin.getAccessToken());
		
		} catch (JSONException e) {
			if (platformsInfo != null)
				platformsInfo.getMeError(PlatformsHelper.KAIXIN, false);
		}
	}

	/**
	 * Uses facePath from the last transformMe, so getMe must have completed before this can give a
	 * non-empty URL.
	 */
	public void getMeFace(String filename) {
		PlatformsHelper.getMeFace(activity, 5, filename, facePath, platformsInfo);
	}

	/**
	 * Reads lstTotalFriends, which stays null until getAllFriends receives a total and may still
	 * be filling while its thread runs.
	 */
	public void getFriendsFace(String defaultFileName) {
		PlatformsHelper.getFriendsFace(activity, 5, lstTotalFriends,
				defaultFileName, platformsInfo);		
	}
}
