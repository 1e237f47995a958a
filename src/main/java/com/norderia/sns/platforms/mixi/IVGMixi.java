/*
 * Wraps mixi sign-in, profile lookup, paged friend lookup and photo-plus-feed publishing behind
 * one lazily created shared instance, and reports every outcome to the PlatformsInfo callbacks
 * tagged with PlatformsHelper.MIXI. initIVGMixi must run first, because login dereferences the
 * token store and every request builds its client from the stored activity. getMe fills facePath
 * for getMeFace, and getFriends fills lstTotalFriends for getFriendsFace. The network calls run on
 * newly started threads, so their callbacks arrive off the caller's thread.
 */
package com.norderia.sns.platforms.mixi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.norderia.sns.platforms.helper.PlatformsHelper;
import com.norderia.sns.platforms.utils.IVGUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IVGMixi {
	
	/**
	 * Shared instance, created on the first call to sharedIVGMixi and reused after that.
	 */
	private static IVGMixi ivgMixi = null;

	private final String TAG = "IVGMixi";
		
	private IVGUtils.PlatformsInfo platformsInfo = null; 
	
	private Activity activity = null;
	
	OAuthTokenStore store = null;

	/**
	 * Synchronized so that two threads making the first call at the same time still get one
	 * instance.
	 */
	static public synchronized IVGMixi sharedIVGMixi() {
		
		if (ivgMixi == null) {
			
			return (ivgMixi = new IVGMixi());
		}
		else {
			
			return ivgMixi;
		}
	}

	/**
	 * Sets the callback target, the activity and the consumer credentials. It must come before any
	 * other call. The credentials go into static fields on OAuthClient, so they are process-wide
	 * and a later call overwrites them.
	 */
	public void initIVGMixi(Activity activity, IVGUtils.PlatformsInfo platformsInfo, String cosumerKey, String consumerSecret) {
		
		this.platformsInfo = platformsInfo;
		
		this.activity = activity;
		
		OAuthClient.EncodedConsumerKey.ENCODED_CONSUMER_KEY = cosumerKey;
		OAuthClient.EncodedConsumerKey.ENCODED_CONSUMER_SECRET = consumerSecret;
				
		store = new OAuthTokenStore(activity);
	}	
	

	/**
	 * With a stored token it reports login at once and fetches the profile. Otherwise it starts
	 * the OAuth dialog flow, whose listener reports login and then fetches the profile on success.
	 * Only a timeout passes true to loginError; error, fault and cancel pass false.
	 */
	public void login(final int timeout) {
		
		if (store.isTokenAvailable()) {
			Log.d(TAG, "login isTokenAvailable");
			if (platformsInfo != null) {
				platformsInfo.login(PlatformsHelper.MIXI);
			}
			getMe(timeout);	
		}
		else {
			
		MixiDialogListener listener = new MixiDialogListener() {
					@Override
					public void onMixiError() {
						Log.d(TAG, "login onMixiError");
						
						if (platformsInfo != null) {
							platformsInfo.loginError(PlatformsHelper.MIXI, false);
						}
					}
					
					@Override
					public void onFault() {
						Log.d(TAG, "login onFault");
						if (platformsInfo != null) {
							platformsInfo.loginError(PlatformsHelper.MIXI, false);
						}
					}
					
					@Override
					public void onComplete(OAuthToken values) {
						Log.d(TAG, "login onComplete -> expiresOn = " + values.expiresOn);
						
						if (platformsInfo != null) {
							platformsInfo.login(PlatformsHelper.MIXI);
						}
						getMe(timeout);
					}
					
					@Override
					public void onCancle() {
						Log.d(TAG, "login onCancle");
						
						if (platformsInfo != null) {
							platformsInfo.loginError(PlatformsHelper.MIXI, false);
						}
					}
					
					@Override
					public void onTimeout() {
						Log.d(TAG, "login onTimeout");
						
						if (platformsInfo != null) {
							platformsInfo.loginError(PlatformsHelper.MIXI, true);
						}
					}
				};
			OAuthClient.initiateLoginProcess(activity, listener, timeout);
		}
	}
	
	
	/**
	 * Set by getMe. facePath stays "" when the profile has no thumbnailUrl, and getMeFace then
	 * receives "".
	 */
	String UID = "";
	
	String facePath = "";
	
	/**
	 * -1 means the total is not known yet. The totalResults of each response overwrites it.
	 */
	private int totalFriends = -1;
	
	/**
	 * Page size sent with each friends request.
	 */
	private int numOfGet = 50;
	
	/**
	 * One JSON string per friend, gathered across pages. It stays null until getFriends first
	 * runs.
	 */
	private List<String> lstTotalFriends = null;
	
	public void getMe(final int timeout) {
		
		IMixiRequestListener theListener = new IMixiRequestListener() {
			@Override
			public void onError() {
				if (platformsInfo != null) {
					platformsInfo.getMeError(PlatformsHelper.MIXI, false);
				}
			}
			
			@Override
			public void onComplete(Object result) {
				Log.d(TAG, "getMe onComplete result = " + result);
				try {
					JSONObject json = new JSONObject((String)result);
					// The profile response carries a single object under "entry", unlike the array
					// in the friends response. Its totalResults also lands in totalFriends.
					totalFriends =  json.getInt("totalResults");
					JSONObject entries = (JSONObject)json.get("entry");
					System.out.println("entries = " + entries);
					
					JSONObject me = new JSONObject();
					
					UID = entries.getString("id");
					
					if(!entries.isNull("thumbnailUrl")){
						facePath = entries.getString("thumbnailUrl");
					}
					
					me.put("uid", UID);
					me.put("name", entries.getString("displayName"));
					me.put("face", facePath);
					
					if (platformsInfo != null) {
						// Passes the current access token from the store along with the profile
						// JSON.
						platformsInfo.getMe(PlatformsHelper.MIXI, me.toString(), store.getToken().accessToken);
					}
				} catch (JSONException e) {
					Log.w(TAG, "something went wrong while parsing json", e);
					if (platformsInfo != null) {
						platformsInfo.getMeError(PlatformsHelper.MIXI, false);
					}
				}
			}

			@Override
			public void onTimeout() {
				if (platformsInfo != null) {
					platformsInfo.getMeError(PlatformsHelper.MIXI, true);
				}
			}
		};
		
		// SocketTimeoutException is a subclass of IOException, so its catch must stay before the
		// IOException one. Otherwise timeouts would be reported as plain errors.
		new Thread(new Runnable() {
			public void run() {
				
				PeopleApiClient client = new PeopleApiClient(activity);
				try {
					String result = client.getMe(timeout);
					theListener.onComplete(result);

				} catch (SocketTimeoutException e) {
					
					Log.d(TAG, "request failed", e);
					theListener.onTimeout();

				} catch (TokenInvalidException e) {
					
					Log.d(TAG, "request failed", e);
					theListener.onError();

				} catch (ClientProtocolException e) {
					
					Log.d(TAG, "request failed", e);
					theListener.onError();

				} catch (IOException e) {
					
					Log.d(TAG, "request failed", e);
					theListener.onError();

				}
			}
		}).start();
	}
	
	/**
	 * Clears the saved token through a new store on the same activity. The store field itself is
	 * not replaced.
	 */
	public void logout() {
		OAuthTokenStore store = new OAuthTokenStore(activity);
		store.clearToken();
	}

	/**
	 * Resets the list and the count so that pages from an earlier call are not mixed in.
	 */
	public void getFriends(final int timeout) {
		
		lstTotalFriends = new ArrayList<String>();
		totalFriends = -1;
		
		IMixiRequestListener listener = new IMixiRequestListener() {
			@Override
			public void onError() {
				if (platformsInfo != null) {
					platformsInfo.getFriendsError(PlatformsHelper.MIXI, false);
				}
			}
			
			@Override
			public void onComplete(Object result) {

				Log.d(TAG, "getFriends onComplete result = " + result);
                try {
                	JSONObject json = new JSONObject((String)result);	
                	// Every page's totalResults replaces the count, and the loop uses it to
                	// recompute how many pages remain.
                	totalFriends =  json.getInt("totalResults");
                	JSONArray entries = json.getJSONArray("entry");
                    System.out.println("entries = " + entries);
                    int count = entries.length();
                    for (int i = 0; i < count; i++) {
                    	JSONObject entry = entries.getJSONObject(i);
                    	JSONObject obj = new JSONObject();
                    	obj.put("uid", entry.getString("id"));
                    	obj.put("name", entry.getString("displayName"));
                    	// A missing or null thumbnail becomes "", so every entry has the same
                    	// three keys.
                    	if(!entry.isNull("thumbnailUrl")){
                    		obj.put("face", entry.getString("thumbnailUrl"));
						}else{
							obj.put("face", "");
						}
                    	
                    	// Entries are appended, so the list grows page by page instead of being
                    	// replaced.
                    	lstTotalFriends.add(obj.toString());
                    }
                } 
                catch (JSONException e) {
					Log.w(TAG, "something went wrong while parsing json", e);
					if (platformsInfo != null) {
						platformsInfo.getFriendsError(PlatformsHelper.MIXI, false);
					}
                }
			}
			
			@Override
			public void onTimeout() {
				if (platformsInfo != null) {
					platformsInfo.getFriendsError(PlatformsHelper.MIXI, true);
				}
			}
		};
		
		new Thread(new Runnable() {
			public void run() {

				try {
					
					// number of pages needed to fetch all friends, counted again from each page's total
					int temp =  totalFriends % numOfGet;
					int n = totalFriends / numOfGet ;
					
					// When the loop starts, totalFriends is -1, so -1 % 50 = -1 and -1 / 50 = 0.
					// Because the remainder is nonzero, n becomes 1, and exactly one page is
					// requested before the real total is known.
					if (temp != 0 ) {
						n = n + 1;
					}
					
					for (int i=0; i<n; i++) {
				
						PeopleApiClient client = new PeopleApiClient(activity);
						try {
							// Passes the page index and numOfGet. The same pair repeats for each
							// loop pass.
							String result = client.getFriends(i, numOfGet, timeout);
							listener.onComplete(result);
							// This is ceiling division on the latest total. For example, 120
							// friends gives (120 + 49) / 50 = 3, so the loop runs i = 0, 1, 2. A
							// total of 0 gives 0 and ends the loop. After a failed page, n keeps
							// its previous value.
							n = (totalFriends + numOfGet - 1) / numOfGet;
							
							if (platformsInfo != null) {
		                    	// Reports the whole accumulated list after each successful page,
		                    	// so the callback fires once per page with a longer list each
		                    	// time.
		                    	platformsInfo.getTotalFriends(PlatformsHelper.MIXI, lstTotalFriends);
		                    }
							
						} catch (SocketTimeoutException e) {
							Log.d(TAG, "request failed", e);
							listener.onTimeout();

						} catch (TokenInvalidException e) {
							Log.d(TAG, "request failed", e);
							listener.onError();

						} catch (ClientProtocolException e) {
							Log.d(TAG, "request failed", e);
							listener.onError();

						} catch (IOException e) {
							Log.d(TAG, "request failed", e);
							listener.onError();

						}
					}
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Uploads the image first, then posts the feed that refers to the uploaded image's id. If the
	 * file cannot be decoded, BitmapFactory returns null and the app icon is sent instead.
	 */
	public void publish(final String title, final String body, final String path, final int timeout) {
		
		Bitmap bmp=BitmapFactory.decodeFile(path);
		if (bmp == null) {
			
			bmp = PlatformsHelper.getAppIcon(activity);
		}
		final Bitmap bm = bmp;
		
		IMixiRequestListener listener = new IMixiRequestListener() {
			@Override
			public void onError() {
				Log.d(TAG, "publish onError");
				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.MIXI, false);
				}
			}
			
			@Override
			public void onComplete(Object result) {
				Log.d(TAG, "result = " + result);
				try {
					// The upload response's "id" becomes the gallery id for publishFeed. That call
					// starts a second worker thread from within this one.
					JSONObject src = new JSONObject((String)result);
					publishFeed(title, body, src.getString("id"), timeout);					
				} catch (JSONException e) {
					e.printStackTrace();
					if (platformsInfo != null) {
						platformsInfo.publishError(PlatformsHelper.MIXI, false);
					}
				}
			}
			
			@Override
			public void onTimeout() {
				Log.d(TAG, "publish onTimeout");
				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.MIXI, true);
				}
			}
		};
			
		new Thread(new Runnable() {
			public void run() {
				PublishApiClient client = new PublishApiClient(activity);
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        // Encodes to PNG in memory. For a ByteArrayInputStream, available() then
			        // returns the full byte count, which is passed as the content length.
			        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			        InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
					String result = client.publish(isBm, isBm.available(), timeout);
					listener.onComplete(result);

				} catch (SocketTimeoutException e) {
					Log.d(TAG, "publish request failed", e);
					listener.onTimeout();
				} catch (TokenInvalidException e) {
					Log.d(TAG, "publish request failed", e);
					listener.onError();

				} catch (ClientProtocolException e) {
					Log.d(TAG, "publish request failed", e);
					listener.onError();

				} catch (IOException e) {
					Log.d(TAG, "publish request failed", e);
					listener.onError();
				}
			}
		}).start();
	}
	
	private void publishFeed(final String title, final String body, final String galleryId, final int timeout) {
		
		// Puts a photo tag that points at the uploaded image ahead of the body. For example, id
		// 123 with body "hi" gives <photo src="v2:123"> hi.
		final String content = "<photo src=\"v2:" + galleryId + "\"> " + body;

		IMixiRequestListener listener = new IMixiRequestListener() {
			@Override
			public void onError() {
				Log.d(TAG, "publish onError11");
				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.MIXI, false);
				}
			}
			
			@Override
			public void onComplete(Object result) {
				Log.d(TAG, "publish onComplete result = " + result);
				if (platformsInfo != null) {
					// publishOk is sent only here, after the feed post returns. Any failure in
					// either step goes to publishError instead.
					platformsInfo.publishOk(PlatformsHelper.MIXI);
				}
			}

			

			@Override
			public void onTimeout() {
				Log.d(TAG, "publish onTimeout11");
				if (platformsInfo != null) {
					platformsInfo.publishError(PlatformsHelper.MIXI, true);
				}
			}
		};

		new Thread(new Runnable() {
			public void run() {
				PublishApiClient client = new PublishApiClient(activity);
				try {
					// This call can also throw JSONException, which is reported as a plain error
					// along with the other non-timeout failures.
					String result = client.publish(title, content, galleryId, timeout);
					listener.onComplete(result);

				} catch (SocketTimeoutException e) {
					Log.d(TAG, "publish request failed", e);
					listener.onTimeout();

				} catch (TokenInvalidException e) {
					e.printStackTrace();
					Log.d(TAG, "publish request failed", e);
					listener.onError();

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.d(TAG, "publish request failed", e);
					listener.onError();
		
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "publish request failed", e);
					listener.onError();

				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "publish request failed", e);
					listener.onError();
				}
			}
		}).start();
	}
	
	/**
	 * Uses the thumbnail URL saved by the last getMe, or "" if getMe has not completed.
	 */
	public void getMeFace(final String path) {
		PlatformsHelper.getMeFace(activity, 6, path, this.facePath, platformsInfo );
	}
	
	/**
	 * Hands over the friend list gathered by getFriends. It is null if getFriends has never run,
	 * and partial while pages are still arriving.
	 */
	public void getFriendsFace(final String path) {
		PlatformsHelper.getFriendsFace(activity, 6, lstTotalFriends, path, platformsInfo);
	}
}
