/*
 * Wraps a social posting service's HTTP API for the app's platform layer: login, fetching the
 * signed-in profile, paging through friends and publishing a post. Results go out through the
 * PlatformsInfo callbacks rather than return values. Login either reuses a token saved through
 * IVGUtils or runs AuthLoginStartTask, which fetches an auth URL in the background and opens
 * Me2dayDialog; a completed login saves the token and chains into getMe. getMe stores the friend
 * count that getFriends later pages through, so the profile fetch must come before the friend
 * fetch. initIVGMe2day must run before anything that touches the activity, the dialogs or
 * loginListener.
 */
package com.norderia.sns.platforms.me2day;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.norderia.sns.platforms.helper.PlatformsHelper;
import com.norderia.sns.platforms.utils.IVGUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IVGMe2day {
	/**
	 * Lazily created shared instance returned by sharedIVGMe2day; the public constructor can still
	 * create separate instances.
	 */
	private static IVGMe2day ivgMe2day = null;
    private final String TAG = "IVGMe2day";
    /**
     * Keys under which a completed login saves, and logout deletes, the token and user id through
     * IVGUtils.
     */
    private final String ME2DAY_TOKEN  = "ME2DAY_TOKEN";
    private final String ME2DAY_UID = "ME2DAY_UID";
    /**
     * Sentinel strings that onGetFriends returns in place of a response body; getFriends compares
     * each page result against them before parsing.
     */
    private final String NETWORK_ERROR = "NETWORK_ERROR";
    private final String TIMEOUT_ERROR = "TIMEOUT_ERROR";
    private final String ERRORS = "ERRORS";
    private String ME2DAY_APP_KEY = "";
    private Activity activity = null;
    /**
     * Set by onClickLoginUsingOpenid and read by openLoginWeb and AuthLoginStartTask; null until
     * the first network login attempt.
     */
    GetAuthUrlWorker getAuthUrlWorker = null;
    GetFullAuthTokenWorker getFullAuthTokenWorker = null;
    /**
     * Created in initIVGMe2day; shown by login before the network auth step and dismissed when
     * AuthLoginStartTask finishes.
     */
    private ProgressDialog progress = null;
    private IVGUtils.PlatformsInfo platformsInfo = null;
    /**
     * Built in initIVGMe2day; receives the outcome of the auth URL request and of the login
     * dialog.
     */
    Me2dayDialogListener loginListener = null;
    /**
     * Friend records as JSON strings; replaced by a fresh list on each getFriends call and read by
     * getFriendsFace.
     */
    private List<String> lstTotalFriends = null;
    /**
     * Set from friendsCount by transformMe; while it is still 0, getFriends makes no requests and
     * reports an empty list.
     */
    private int totalFriends = 0;
    /**
     * Page size for each get_friends request.
     */
    private int numOfGet = 50;
    
    /**
     * Profile id and face path from the last parsed getMe response; facePath is empty when the
     * profile has no face value.
     */
    String UID = "";
    String facePath = "";
    
    public IVGMe2day() {
    	
    }
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static IVGMe2day sharedIVGMe2day() {
    	if (ivgMe2day == null) {
    		ivgMe2day = new IVGMe2day();
    	}
    	return ivgMe2day;
    }
    
    /**
     * Must be called before login, publish, getMe or getFriends: it stores the activity and
     * callback sink, passes the app key to Me2dayInfo, and builds the progress dialog and
     * loginListener that those methods use.
     */
    public void initIVGMe2day(final Activity activity, final IVGUtils.PlatformsInfo platformsInfo, String me2dayAppKey) {
    	this.activity = activity;
    	this.platformsInfo = platformsInfo;
    	ME2DAY_APP_KEY = me2dayAppKey;
    	Me2dayInfo.setKey(ME2DAY_APP_KEY);
    	progress = new ProgressDialog(activity);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setMessage("Loading...");
		
		// Every failure path here reports loginError with the timeout flag false, except
		// onTimeout, which passes true.
		loginListener =  new Me2dayDialogListener() {
			public void onMe2dayError() {
				Log.d(TAG, "Login onMe2dayError");
				if (platformsInfo != null) {
					platformsInfo.loginError(PlatformsHelper.ME2DAY, false);
				}				
			}
			public void onFault() {
				Log.d(TAG, "Login onFault");
				if (platformsInfo != null) {
					platformsInfo.loginError(PlatformsHelper.ME2DAY, false);
				}				
			}
			@Override
			public void onComplete(String response) {
				Log.d(TAG, "Login onComplete");
				if (platformsInfo != null) {
					platformsInfo.login(PlatformsHelper.ME2DAY);
				}
				
				// Reads the token and user id the login dialog left on the GetFullAuthTokenWorker
				// singleton and saves them so a later login can skip the dialog. It then fetches
				// the profile with timeout 0, which leaves the HTTP timeout parameters unset.
				GetFullAuthTokenWorker workerGetFullAuthToken = GetFullAuthTokenWorker.getInstance();
		    	String token = workerGetFullAuthToken.getReturnToken();
		    	String uid = workerGetFullAuthToken.getReturnUserId();
		    	Map<String, String> datas = new HashMap<String, String>();
		    	datas.put(ME2DAY_TOKEN, token);
		    	datas.put(ME2DAY_UID, uid);
		    	IVGUtils.saveData(activity, datas);
		    	// The login id must be set before getMe, because the get_person URL is built from
		    	// Me2dayInfo's login id.
		    	Me2dayInfo.setLoginId(uid);
		    	
		    	getMe(0);
			}

			@Override
			public void onCancle() {
				Log.d(TAG, "Login onCancle");
				if (platformsInfo != null) {
					platformsInfo.loginError(PlatformsHelper.ME2DAY, false);
				}
			}
			
			@Override
			public void onTimeout() {
				if (platformsInfo != null) {
					platformsInfo.loginError(PlatformsHelper.ME2DAY, true);
				}
			}
		};
    }
    
    /*
     * Login
     * 
     */
    public void login(int timeout) {
    	// Looks up the token and user id saved by a previous successful login.
    	Vector<String> keys = new Vector<String>();
    	keys.add(ME2DAY_TOKEN);
    	keys.add(ME2DAY_UID);
    	Map<String, String> datas = IVGUtils.getData(this.activity, keys);
    	String token = datas.get(ME2DAY_TOKEN);
    	String uid = datas.get(ME2DAY_UID);  	
    	
    	// A saved token skips the network flow: the worker and Me2dayInfo are primed with the
    	// stored values, login is reported at once, and the profile is fetched.
    	if (!"".equals(token)) {
    		GetFullAuthTokenWorker workerGetFullAuthToken = GetFullAuthTokenWorker.getInstance();
    		workerGetFullAuthToken.setReturnToken(token);
    		workerGetFullAuthToken.setReturnUserId(uid);

    		Me2dayInfo.setLoginId(uid);
    		
    		if (this.platformsInfo != null) {
    			this.platformsInfo.login(PlatformsHelper.ME2DAY);
    		}
    		
    		getMe(timeout);
			return;
		}
		
		// Shown only for the dialog-based flow; AuthLoginStartTask.onPostExecute dismisses it.
		if (progress != null && !progress.isShowing()) {
	    	progress.show();
		}
		
		// Runs the auth URL request off the UI thread; the timeout goes in as the task's single
		// parameter.
		AuthLoginStartTask alst = new AuthLoginStartTask();
		alst.execute(timeout);
    }
    
    
    /*
     * logout
     * 
     */
    public void logout() {
    	// Removes only the stored credentials; the worker singleton, the Me2dayInfo login id and
    	// the cached profile fields are left as they are.
    	Vector<String> keys = new Vector<String>();
    	keys.add(ME2DAY_TOKEN);
    	keys.add(ME2DAY_UID);
    	IVGUtils.delData(this.activity, keys);
    }
    
    
    /*
     * getMe
     * 
     */
	public void getMe(int timeout) {
		// These callbacks run on the thread started by onGetMe, not the UI thread; success hands
		// the raw JSON to transformMe, which also records the friend count for getFriends.
		IMe2dayResponseListener listener = new IMe2dayResponseListener() {
			@Override
			public void onSucceed(String result) {
				Log.d(TAG, result);
				transformMe(result);
			}
			
			@Override
			public void onError() {
				Log.d(TAG, "getFriends onError");
				if (platformsInfo != null) {
					platformsInfo.getMeError(PlatformsHelper.ME2DAY, false);
				}
			}
			
			@Override
			public void onTimeout() {
				if (platformsInfo != null) {
					platformsInfo.getMeError(PlatformsHelper.ME2DAY, true);
				}
			}
			
		};
		
		onGetMe(listener, timeout);
	}
	
    
    /*
     * getFriends
     * 
     */
    public void getFriends(final int timeout) {
    	// A friend count of -1 is reported as an error without any request.
    	if (totalFriends == -1) {
    		if (platformsInfo != null) {
				platformsInfo.getFriendsError(PlatformsHelper.ME2DAY, false);
			}
    	} else {
    		// A fresh list for each call; the worker thread appends to it page by page.
    		lstTotalFriends = new ArrayList<String>();  
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				try {
    					// The page count is the ceiling of totalFriends / numOfGet. For 120
    					// friends, 120 / 50 = 2 with remainder 20, so n becomes 3 and offsets 0,
    					// 50 and 100 are requested. For 0 friends n is 0 and only the empty list
    					// is delivered.
    					int temp = totalFriends % numOfGet;
        				int n = totalFriends / numOfGet;
        				if (temp != 0) {
        					n++;
        				}
        				
        				// Pages are fetched one after another on this thread; a failed page is
        				// reported through getFriendsError and skipped, and later pages are still
        				// requested.
        				for (int i = 0; i < n; i++) {
        					String result = onGetFriends(numOfGet, i * numOfGet, timeout);
        					// Each sentinel maps to getFriendsError; only TIMEOUT_ERROR sets the
        					// timeout flag.
        					if (NETWORK_ERROR.equals(result)) {
        						if (platformsInfo != null) {
        							platformsInfo.getFriendsError(PlatformsHelper.ME2DAY, false);
        						}
        						continue;
        					}
        					
        					if (TIMEOUT_ERROR.equals(result)) {
        						if (platformsInfo != null) {
        							platformsInfo.getFriendsError(PlatformsHelper.ME2DAY, true);
        						}
        						continue;
        					}
        					
        					if (ERRORS.equals(result)) {
        						Log.d(TAG, "getFriends onError");
        						if (platformsInfo != null) {
                					platformsInfo.getFriendsError(PlatformsHelper.ME2DAY, false);
                				}
        						continue;
        					}
        					
        					
        					Log.d(TAG, result);
    	        			try
		    	    		{
		    	    			// Each friend is reduced to a JSON string with uid, name and face;
		    	    			// face is empty when the entry lacks it or holds JSON null.
		    	    			JSONObject src = new JSONObject(result);
		    	        		JSONArray arr = src.getJSONArray("friends"); 
		    	        		int len = arr.length();
		    	        		for (int j = 0; j < len; j++) {
		    	        			// src is reused for the array element, since the outer object
		    	        			// is no longer needed once friends has been read.
		    	        			src = (JSONObject)arr.get(j);
		    	        			JSONObject dst = new JSONObject();
		    	        			dst.put("uid", src.getString("id"));
		    	        			dst.put("name", src.getString("nickname"));   
		    	        			if (!src.isNull("face")) {
		    	        				dst.put("face", src.getString("face"));
		    	        			} else {
		    	        				dst.put("face", "");
		    	        			}
		    	        			
		   
		    	        			System.out.println("i = " + i + "uid = " + dst.getString("uid") + "  name = " + dst.getString("name") + "   face = " + dst.getString("face"));
		    	        			lstTotalFriends.add(dst.toString());
		    	        		}
		    	    		} catch (JSONException e) {
		    	    			if (platformsInfo != null) {
		        					platformsInfo.getFriendsError(PlatformsHelper.ME2DAY, false);
		        				}
		    	    		}
        				}
        				
        				// Delivered once after all pages, even if some pages failed, so the list
        				// can hold fewer than totalFriends entries.
        				if (platformsInfo != null) {
        					platformsInfo.getTotalFriends(PlatformsHelper.ME2DAY, lstTotalFriends);
        				}
    				} catch (Exception ex) {
    					ex.printStackTrace();
    					if (platformsInfo != null) {
        					platformsInfo.getFriendsError(PlatformsHelper.ME2DAY, false);
        				}
    				}
    			}	 
    		}).start();
    		
    	}
    }
    
    
    /*
     * publish
     * 
     */
    public void publish(String title, String link, String message, String selectedMediaFile, 
					String uid, int tiemout) {
    	// publishOk and publishError are called from the publishing thread; only a timeout sets
    	// the error flag to true.
    	IMe2dayResponseListener listener = new IMe2dayResponseListener() {
			@Override
			public void onSucceed(String result) {
				Log.d(TAG, "publish -> onSucceed : " + result);
				if (platformsInfo != null) {
					platformsInfo.publishOk(PlatformsHelper.ME2DAY);
				}
			}
			
			@Override
			public void onError() {
				Log.d(TAG, "publish -> onError");
				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.ME2DAY, false);
				}
			}
			
			@Override
			public void onTimeout() {
				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.ME2DAY, true);
				}
			}
			
		};
		
		String temp;
		
		// Builds the post text. With title T, link L and message M, an empty uid gives "T":L M and
		// uid u1 gives /u1/ "T":L M. uid must not be null.
		if (uid.equals("")) {
			temp = "\"" + title + "\":" + link + " " + message;
		} else {
			temp = "/" + uid + "/ \"" + title + "\":" + link + " " + message;
		}
		
		// A non-empty path that BitmapFactory cannot decode is re-saved through
		// IVGUtils.saveMyBitmap into the cache directory, and that copy is posted instead. An
		// empty path falls through to the else branch and posts text only.
		Bitmap bm = BitmapFactory.decodeFile(selectedMediaFile);
		if (bm == null && !selectedMediaFile.equals("")) {
			File cacheDir = activity.getCacheDir();
	    	// Fixed file name, so each such call overwrites the previous copy.
	    	String cachePath = cacheDir.getAbsolutePath() + "/" + "temp.jpg";
	    	
	    	int ret;
			try {
				// A return value of 0 counts as success; any other value reports an error without
				// posting.
				ret = IVGUtils.saveMyBitmap(activity, selectedMediaFile, cachePath, 0);
				
				if (ret != 0) {
					listener.onError();
				} else {
					publish(temp, cachePath, listener, tiemout);
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				listener.onTimeout();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				listener.onError();
			} catch (IOException e) {
				e.printStackTrace();
				listener.onError();
			}
		} else {
			publish(temp, selectedMediaFile, listener, tiemout);
		}
    }
    
	/**
	 * Runs on the AsyncTask's background thread. It requests the auth URL and hands the response
	 * to GetAuthUrlWorker, returning true only for HTTP 200 with no exception. Every false return
	 * has already been reported through loginListener.
	 */
	private boolean onClickLoginUsingOpenid(int timeout) {
		Utility.d(TAG, "Called onClickLoginUsingOpenid()");       
        // With no usable network, checkNetworkAvailable has already posted an alert to the UI
        // thread.
        if (!checkNetworkAvailable()) {      	
        	loginListener.onMe2dayError();
        	return false;
        }           
        
        getAuthUrlWorker = GetAuthUrlWorker.getInstance();
		try {
        	// Unlike the other requests, the timeout is applied here even when it is 0.
        	HttpParams params = new BasicHttpParams();
        	HttpConnectionParams.setConnectionTimeout(params, timeout);
        	HttpConnectionParams.setSoTimeout(params, timeout);
        	DefaultHttpClient httpclient = new DefaultHttpClient(params);
			HttpRequestBase method = createHttpMehtod(GetAuthUrlWorker.get_auth_url());
			settingHttpClient(method, httpclient);
			HttpResponse response = httpclient.execute(method);			
			HttpEntity entity = response.getEntity();
			InputStream in = entity.getContent();
			String xmlMessage = Utility.convertStreamToString(in);
			// The body is read once into a string so it can be logged and also re-wrapped as a
			// fresh stream for the worker.
			InputStream messageStream = new ByteArrayInputStream(xmlMessage.getBytes("UTF-8"));
			int responseCode = response.getStatusLine().getStatusCode();
			Utility.d(TAG, String.format("Response Code = %d", responseCode));
			// Any non-200 status passes the stream to the worker's onError and reports a login
			// error.
			if (responseCode!=200) {
				Utility.d(TAG, 
						String.format("onClickLoginUsingOpenid(), Error(%d, %s) message(%s)", responseCode, response.getStatusLine().getReasonPhrase(), xmlMessage));
				getAuthUrlWorker.onError(response, messageStream);
				loginListener.onMe2dayError();
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				return false;
			} else {
				Utility.d(TAG, xmlMessage);
				getAuthUrlWorker.onSuccess(response, messageStream);
			} 
		} catch (SocketTimeoutException ex) {
			loginListener.onTimeout();
			return false;
		} catch (SocketException sex) {
			sex.printStackTrace();
			loginListener.onMe2dayError();
			return false;
	    } catch (Exception ex) {
			ex.printStackTrace();
			loginListener.onMe2dayError();
			return false;
		}        
	    return true;
	}

	/**
	 * Called on the UI thread from onPostExecute, and only after onClickLoginUsingOpenid
	 * succeeded, so getAuthUrlWorker is set. Always returns true.
	 */
	private boolean openLoginWeb(int timeout) {
		Utility.d(TAG, "Called openLoginWeb()");
		
		String url = getAuthUrlWorker.getReturnUrl();
		if (url!=null) {				
			 // The dialog gets loginListener, whose onComplete finishes the login, along with the
			 // request token and timeout.
			 new Me2dayDialog(this.activity, url, loginListener, getAuthUrlWorker.getReturnToken(), timeout).show();		
		}
		else {
			// Without a URL, an alert with empty title, message and button text is shown instead.
			Dialog dialog = new AlertDialog.Builder(this.activity)
			 			.setTitle("")
					    .setMessage("")
					    .setPositiveButton("", new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int which) {
				        		dialog.cancel();
				        	}
					    })
					    .setOnKeyListener(new Dialog.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// Returning true for the search key consumes it; other keys get
								// default handling.
								return keyCode == KeyEvent.KEYCODE_SEARCH;
							}
					    })
					    .create();
	        dialog.show();
		}
		return true;
	}	
	
	/**
	 * Returns true only when the active network is connected and is Wi-Fi, mobile or WiMAX. Any
	 * other type, no active network, or an exception while querying gives false and shows the
	 * alert.
	 */
	public boolean checkNetworkAvailable() {
		Utility.d("BaseActivity", ">>> Called checkNetworkAvailable()");
		boolean isNetworkAvailable = false;
		ConnectivityManager conn_manager =
			(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			NetworkInfo network_info = conn_manager.getActiveNetworkInfo();
			if (network_info != null && network_info.isConnected()) {
				if (network_info.getType() == ConnectivityManager.TYPE_WIFI) {
					isNetworkAvailable= true; //WIFI
				} else if (network_info.getType() == ConnectivityManager.TYPE_MOBILE) {
					isNetworkAvailable= true; //MOBILE
				} else if (network_info.getType() == ConnectivityManager.TYPE_WIMAX) {
					isNetworkAvailable= true; //WIMAX
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!isNetworkAvailable)
			showNetworkAlert();
		return isNetworkAvailable;
	}
	
	private void showNetworkAlert() {
		Utility.d("BaseActivity", ">>> Called showNetworkAlert()");
		final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle("");
		adb.setIcon(android.R.drawable.ic_dialog_alert);
		adb.setMessage("");
		adb.setPositiveButton("", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.setOnKeyListener(new Dialog.OnKeyListener(){
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		// Posted to the UI thread because checkNetworkAvailable is called from worker threads and
		// from AsyncTask's doInBackground.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adb.show();
			}
		});
	}
	
	
	private HttpRequestBase createHttpMehtod(String url) {
		Utility.d(TAG, "Called createHttpMehtod(), url="+url);
		// Every request built through this helper is a GET.
		return new HttpGet(url);
	}
		
	private void settingHttpClient(AbstractHttpMessage methodPost, DefaultHttpClient httpClient) {
		// Adds the application key header taken from Me2dayInfo.
		methodPost.setHeader("Me2_application_key", Me2dayInfo.APP_KEY);
	}
	
	/**
	 * Example: login id abc, count 50 and offset 100 give the path
	 * /api/get_friends/abc.json?count=50&offset=100, which Utility.appendSigUrl then extends in
	 * the same buffer. With no login id, neither the id nor the paging query is appended.
	 */
	private String onGetFriendsReqUrl(int count, int offset) {
		StringBuffer url = new StringBuffer();
		url.append("http://me2day.net").append("/api/get_friends/");
		String loginId = Me2dayInfo.getLoginId();
        if (loginId!=null) {
        	url.append(loginId).append(".json?count=" + count + "&" + "offset=" + offset);
        }
        Utility.appendSigUrl(url, false);
		
		String urlText = url.toString();
		Utility.d("CreatePostPoster", "****** create_post(), urlText="+urlText);
		return urlText;
	}
	
	/**
	 * Builds /api/get_person/ followed by the login id and .json?, then lets Utility.appendSigUrl
	 * extend it; with no login id only the base path is passed on.
	 */
	private String onGetMeReqUrl() {
		StringBuffer url = new StringBuffer();
		url.append("http://me2day.net").append("/api/get_person/");
		String loginId = Me2dayInfo.getLoginId();
        if (loginId!=null) {
        	url.append(loginId).append(".json?");
        }
        
        Utility.appendSigUrl(url, false);
		
		String urlText = url.toString();
		Utility.d("CreatePostPoster", "****** create_post(), urlText="+urlText);
		return urlText;
	}
    
	/**
	 * Parses the get_person response. It keeps id and face for getMeFace and friendsCount for
	 * getFriends, then reports uid, name and face as JSON. A missing id, nickname or friendsCount
	 * reports getMeError instead.
	 */
	private void transformMe(String response) {
		try {
			JSONObject obj = new JSONObject(response);
			JSONObject me = new JSONObject(); 
			UID = obj.getString("id");		
			
			if (!obj.isNull("face")) {
				facePath = obj.getString("face");
			} else {
				facePath = "";
			}
			
			totalFriends = obj.getInt("friendsCount");
			
			me.put("uid", UID);
			me.put("name", obj.getString("nickname"));
			me.put("face", facePath);
			
			if (platformsInfo != null) {
				platformsInfo.getMe(PlatformsHelper.ME2DAY, me.toString(), "");
			}
		} catch (JSONException e) {
			if (platformsInfo != null) {
				platformsInfo.getMeError(PlatformsHelper.ME2DAY, false);
			}
		}
		
	}
	
	/**
	 * Uses facePath from the last parsed profile; it is empty before then.
	 */
	public void getMeFace(String path) {
		PlatformsHelper.getMeFace(activity, 4, path, facePath, platformsInfo);
	}
	
	/**
	 * Uses the list from the last getFriends call; it is null before the first call.
	 */
	public void getFriendsFace(String path) {
		PlatformsHelper.getFriendsFace(activity, 4, lstTotalFriends, path, platformsInfo);
	}
	
	/**
	 * With no usable network, onError is reported at once on the caller's thread. Otherwise the
	 * request runs on a new thread and every outcome reaches the listener there. The body goes to
	 * onSucceed without a status check, and a zero timeout leaves the HTTP parameters unset.
	 */
	private void onGetMe(final IMe2dayResponseListener listener, final int timeout) {
		Utility.d(TAG, "Called onGetMe()");       
        if (!checkNetworkAvailable()) {      	
        	listener.onError();
        	return;
        }
        
        new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpParams params = new BasicHttpParams();
					if (timeout != 0) {			
						HttpConnectionParams.setConnectionTimeout(params, timeout);
		        		HttpConnectionParams.setSoTimeout(params, timeout);
					}
		        	DefaultHttpClient httpclient = new DefaultHttpClient(params);
		        	HttpRequestBase method = createHttpMehtod(onGetMeReqUrl());
					settingHttpClient(method, httpclient);
					HttpResponse httpResponse = httpclient.execute(method);
					HttpEntity entity = httpResponse.getEntity();
					InputStream in = entity.getContent();
					String json = Utility.convertStreamToString(in);
					
					listener.onSucceed(json);	
				} catch (SocketTimeoutException stex) {
					stex.printStackTrace();
					listener.onTimeout(); 
				} catch (SocketException ex) {
					ex.printStackTrace();
					listener.onError();
			    } catch (Exception ex) {
			    	ex.printStackTrace();
			    	listener.onError();
			    }
			}   	 
		}).start();		
	}
	
	
	/**
	 * Posts from a worker thread: the body text is always set, an attachment only for a non-empty
	 * path, and the result is judged by HTTP status, with 200 meaning success.
	 */
	private void publish(final String message, final String selectedMediaFile,
					final IMe2dayResponseListener listener, final int timeout) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				CreatePostPoster postPoster = new CreatePostPoster();
	    	    HttpParams params = new BasicHttpParams();
	    	    
				if (timeout != 0) {			
					HttpConnectionParams.setConnectionTimeout(params, timeout);
	        		HttpConnectionParams.setSoTimeout(params, timeout);
				}
	    	    
	    	    DefaultHttpClient httpClient = new DefaultHttpClient(params);
	     
	    	    postPoster.setBody(message);
	    
	    	    if (!selectedMediaFile.equals("")) {
	    	    	postPoster.setAttachment(selectedMediaFile);
	    	    }
	    	   
	    	    HttpRequestBase method = postPoster.createHttpMehtod(CreatePostPoster.create_post(null));
	    	    postPoster.settingHttpClient(method, httpClient);
	    	    
	    	    HttpResponse httpResponse = null;
	    	    try {
	    	    	// ClientProtocolException and SocketTimeoutException both extend IOException,
	    	    	// so they must be caught before it; only the timeout maps to onTimeout.
	    	    	httpResponse = httpClient.execute(method);
	    	    } catch (ClientProtocolException e) {
	    			e.printStackTrace();
	    			listener.onError();
	    			return;
	    		} catch (SocketTimeoutException e) {
	    			e.printStackTrace();
	    			listener.onTimeout();
	    			return;
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			listener.onError();
	    			return;
	    		}
	    	    
	    	    InputStream in = null;
	    	    try {
	    	    	HttpEntity entity = httpResponse.getEntity();
	    	    	in = entity.getContent();
				} catch (SocketTimeoutException stex) {
					stex.printStackTrace();
					listener.onTimeout(); 
					return;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					listener.onError();
	    			return;
				} catch (IOException e) {
					e.printStackTrace();
					listener.onError();
	    			return;
				}
				// The response body is read in full before the status check and passed to
				// onSucceed only on 200.
				String json = Utility.convertStreamToString(in);
				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					listener.onError();
				} else {
					listener.onSucceed(json);
				}
			}   	 
		}).start();
	}
	
	/**
	 * Synchronous, and called from getFriends's worker thread. It returns the raw body of any
	 * completed request whatever its status, or one of the sentinel strings on failure.
	 */
	private String onGetFriends(int count, int offset, int timeout) {
		Utility.d(TAG, "Called onGetFriends()");    
		
        if (!checkNetworkAvailable()) {      	
        	return NETWORK_ERROR;
        }
        
        String result = "";
		try {
			HttpParams params = new BasicHttpParams();
			if (timeout != 0) {			
				HttpConnectionParams.setConnectionTimeout(params, timeout);
        		HttpConnectionParams.setSoTimeout(params, timeout);
			}
        	DefaultHttpClient httpclient = new DefaultHttpClient(params);
        	HttpRequestBase method = createHttpMehtod(onGetFriendsReqUrl(count, offset));
			settingHttpClient(method, httpclient);
			HttpResponse httpResponse = httpclient.execute(method);
			HttpEntity entity = httpResponse.getEntity();
			InputStream in = entity.getContent();
			result = Utility.convertStreamToString(in);			
		} catch (SocketTimeoutException stex) {
			stex.printStackTrace();
			result = TIMEOUT_ERROR;
		} catch (SocketException ex) {
			ex.printStackTrace();
			result = ERRORS;
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	result = ERRORS;
	    }
        
        return result;
	}

	/**
	 * Checks the network and requests the auth URL in doInBackground, then opens the login dialog
	 * on the UI thread if that succeeded.
	 */
	public class AuthLoginStartTask extends AsyncTask<Integer, Void, Boolean> {
		private int timeout = 0;
		
	    protected Boolean doInBackground(Integer... params) {
	    	// Expects exactly one parameter; the timeout is kept in a field so onPostExecute can
	    	// pass it on to the dialog.
	    	timeout = params[0];
	    	boolean bAuthLoginStart = onClickLoginUsingOpenid(timeout);
	    	if (!bAuthLoginStart) {
	    		Utility.d(TAG, "ERROR, fail to get login start url");
	    	} else {
	    		Utility.d(TAG, "SUCCESS to get login start url="+ getAuthUrlWorker.getReturnUrl());
	    	}
	        return bAuthLoginStart;
	    }

	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);    
	        if (result) {
	        	boolean bFullAuthToken = openLoginWeb(timeout);
		    	if (!bFullAuthToken) {
		    		Utility.d(TAG, "ERROR, fail to get full auth token");
		    	} 
	        }
	        
	        // Dismisses the progress dialog shown by login whether or not the auth step succeeded.
	        if (progress != null && progress.isShowing()) {
	        	progress.dismiss();
	        }
	    }	  
	}
}
