package jp.talveren.android.sdk.core;

import android.util.Log;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.core.request.JSONClient;
import jp.talveren.android.sdk.core.request.OnResponseCallback;

import org.json.JSONObject;

/**
 * Keeps a cached count of game request messages from the server. Only one inquiry runs at a time,
 * and mInquiryFlag guards it.
 */
public class GreeRequestCount {
	private static final String TAG = "GreeRequestCount";

	/**
	 * Built once when the class loads. It keeps the environment suffix GreeURL held at that
	 * moment, even if GreeURL.initialize runs later.
	 */
	private static final String ENDPOINT = GreeURL.getRequestCountUrl();

	// Default survival time of title bar count cache.	
	private static final long CACHE_SURVIVAL_TIME_DEFAULT = 1000 * 60 * 15;

 	// flags
 	boolean mResetFlag = false;
 	/**
 	 * mInquiryFlag is true while a request is pending. mResetFlag marks that the cache was cleared
 	 * during that request, so its answer is dropped.
 	 */
 	boolean mInquiryFlag = false;

 	// Cache of count value
 	int mCount;
 	/**
 	 * An access time of 0 means no valid cache, so the next getCountFromCache always inquires.
 	 */
 	long mAccessTime;
 	long mSurvivalTime;
	
 	// Callback handler
 	private UpdateListener mOnetimeListener = null;
 	private UpdateListener mUpdateTitlebarListener = null;
 	private UpdateListener mUpdateDashboardListener = null;
 	private UpdateListener mUpdateCustomListener = null;

 	public interface UpdateListener{
 		public void onUpdated(int count);
 	}

 	// Register update handler for title bar.
 	public void setTitlebarListener(UpdateListener listener) {
 		mUpdateTitlebarListener = listener;
 	}

 	// Register update handler for dashboard button.
 	public void setDashboardListener(UpdateListener listener) {
 		mUpdateDashboardListener = listener;
 	}

 	// Register update handler for custom button.
 	public void setCustomListener(UpdateListener listener) {
 		mUpdateCustomListener = listener;
 	}

 	// Reset variables.
 	public void initialize() {
 		mCount = 0;
 		mAccessTime = 0;
 		mSurvivalTime = CACHE_SURVIVAL_TIME_DEFAULT;
 		mResetFlag = false;
 		mInquiryFlag = false;
 	}

 	// Set survival time of title bar count cache.
 	public void setSurvivalTime(long time) {
 		mSurvivalTime = time;
 	}

 	// Inquiry count from server, and count cache updated.
 	public int getCount(UpdateListener listener) {
 		reqestCountAsync(listener);
 		// Returns the cached value at once. The fetched count arrives later through the listener.
 		return mCount;
 	}

 	// Return count cache if the inquiry interval does't exceed survival time.
 	// If it exceed, count cache is updated and inquiry to server.
 	public int getCountFromCache(UpdateListener listener) {
 		// Get current time to inquiry interval.
 		long now = System.currentTimeMillis();
 		long diff = now - mAccessTime;
 		// Example: a fetch at t and a call at t+899999 ms returns the cache under the default
 		// 900000 ms. After a clear, diff is the whole epoch time, so it inquires.
 		if (diff >= mSurvivalTime ){
 			reqestCountAsync(listener);
 		}
 		return mCount;
 	}

 	// Expire cache of count.
 	public void clearCountCache() {
 		mCount = 0;
 		mAccessTime = 0;
 		// A pending answer predates this clear. The flag makes onSuccess discard it instead of
 		// restoring the old count.
 		if (mInquiryFlag == true){
 			mResetFlag = true;
 		}

 		if ( mUpdateTitlebarListener != null){
 			mUpdateTitlebarListener.onUpdated(0);
 		}

 		if ( mUpdateDashboardListener != null){
 			mUpdateDashboardListener.onUpdated(0);
 		}

 		if ( mUpdateCustomListener != null){
 			mUpdateCustomListener.onUpdated(0);
 		}
 	}

 	// Inquiry service, and get count of game request messages.
 	private void reqestCountAsync(final UpdateListener listener) {
 		String url = new StringBuilder(ENDPOINT).append("&app_id=").append(Gree.getApplicationInfo().getId()).toString();
 		if (!mInquiryFlag) {
 			mOnetimeListener = listener;
 			mInquiryFlag = true;
 			try {
 				new JSONClient().makeRequest(url , 1, new OnResponseCallback<JSONObject>() {
 					@Override public void onSuccess(JSONObject response) {
 						try {
 							String count = response.getString("count");
 							// A discarded answer calls no listener and leaves the cache at 0.
 							if (mResetFlag == true){
 								mResetFlag=false;
 								mInquiryFlag = false;
 								return;
 							}
 							// A non-numeric count throws here and is caught below, so the cache
 							// and listeners are left untouched.
 							int num = Integer.valueOf(count).intValue();
 							mAccessTime = System.currentTimeMillis();
 							mCount = num;
 							// update button of onetime request.
 							if (mOnetimeListener != null) {
 								mOnetimeListener.onUpdated(num);
 								// A one-time listener is called only once.
 								mOnetimeListener = null;
 							}
 							// update button of title bar.
 							if (mUpdateTitlebarListener != null) {
 								mUpdateTitlebarListener.onUpdated(num);
 							}
 							// update button of dashboard.
 							if (mUpdateDashboardListener != null) {
 								mUpdateDashboardListener.onUpdated(num);
 							}
 							// update button of custom.
 							if (mUpdateCustomListener != null) {
 								mUpdateCustomListener.onUpdated(num);
 							}
 						} catch (Exception e) {
 							Log.e(TAG, e.toString());
 						}
 						// Runs after success or a caught parse error, so a later call can inquire
 						// again.
 						mInquiryFlag = false;
 					}	
 					@Override public void onFailure(String error) {
 						mInquiryFlag = false;
 						Log.e(TAG, "error:" + error);
 					}
 				});
 			} catch (Exception e) {
 				// If the request cannot even start, clear the flag so later calls are not blocked
 				// forever.
 				mInquiryFlag = false;
 				Log.e(TAG, e.toString());
 			}
 		} else if (listener != null) {
 			// A listener that comes while a request is pending hears its answer too.
 			final UpdateListener earlier = mOnetimeListener;
 			// Listeners are chained, so each waiting listener is called in the order it arrived.
 			mOnetimeListener = (earlier == null) ? listener : new UpdateListener() {
 				public void onUpdated(int count) {
 					earlier.onUpdated(count);
 					listener.onUpdated(count);
 				}
 			};
 		}
 	}

 }
