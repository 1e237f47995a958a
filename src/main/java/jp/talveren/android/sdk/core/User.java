/*
 * Keeps the signed-in user's id, nickname and avatar URL, cached in private SharedPreferences and
 * refreshed from the REST people endpoint, and renews the session cookie. The constructor loads
 * the cache, update replaces it asynchronously and save writes it back, while refreshSession runs
 * a blocking request whose gssid value goes to CookieStorage. updateAll chains both and reports
 * only the session result.
 */
package jp.talveren.android.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jp.talveren.android.sdk.core.request.GeneralClient;
import jp.talveren.android.sdk.core.request.JSONClient;
import jp.talveren.android.sdk.core.request.OnResponseCallback;
import jp.talveren.android.sdk.core.storage.AuthTokenStorage;
import jp.talveren.android.sdk.core.storage.CookieStorage;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class User {

    private static final String TAG = "GreeUser";
    private static final String PREF_KEY = "Gree";
    private static final String KEY_ID = "userid";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR_URL = "avatarUrl";
    
    private String mId;
    private String mNickName;
    private String mAvatarUrl;
    private Context mContext;
    private SharedPreferences mStorage;
    private UpdateListener mUpdateListener;

    public interface UpdateListener {
    	public void onUpdated();
    }

    /**
     * Loads the cached fields at once, so the getters return empty strings for keys never saved.
     */
    public User(Context context) {
    	mStorage = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    	mContext = context;
    	mUpdateListener = null;
    	load();
    }

    public String getId() {
    	return mId;
    }

    public String getNickName() {
    	return mNickName;
    }

    public String getAvatarUrl() {
    	return mAvatarUrl;
    }

	public boolean updateAll() {
		return updateAll(null);
	}

	/**
	 * The listener lives in a field, so a later call replaces a pending one; update only starts
	 * its request, refreshSession then blocks the calling thread, and the returned boolean says
	 * nothing about the profile update.
	 */
	public boolean updateAll(UpdateListener listener) {
		mUpdateListener = listener;
		update();
		return refreshSession();
	}

    public void update() {
		String url = GreeURL.getSecureApiEndpoint() + "/people/@me/@self?fields=displayName,id,thumbnailAvatar080080";
	    new JSONClient().makeRequest(url, 1, new OnResponseCallback<JSONObject>() {
	        @Override public void onSuccess(JSONObject response) {
	        	try {
	        		JSONObject entry = response.getJSONObject("entry");
	        		// Fields are assigned one by one, so a missing later key leaves earlier fields
	        		// changed in memory but unsaved, and the listener is not called.
	        		mId = entry.getString("id");
	        		mNickName = entry.getString("displayName");
	        		mAvatarUrl = entry.getString("thumbnailAvatar080080");
	        		save();
	        		if (mUpdateListener != null) {
	        			mUpdateListener.onUpdated();
	        			// The listener fires once and is then cleared; after a failure it stays
	        			// set until the next updateAll.
	        			mUpdateListener = null;
	        		}
	        	} catch (JSONException e)  {
	        		e.printStackTrace();
	        		GreeCore.log(TAG, e.getMessage());
	        	}
	        }
	        @Override public void onFailure(String response) {
	            Log.d(TAG, "Failed to update the user information: " + response);
	        }
	    });
    }

    public boolean refreshSession() {
    	boolean result = false;
    	try {
        	String url = GreeURL.getSecureApiEndpoint() + "/touchsession/@me/@self";
        	HttpResponse response = new GeneralClient().syncRequest(url, 1, null);
            if (response != null) {
        		int statusCode = response.getStatusLine().getStatusCode();
        		
        		// A 500 or 401 clears the stored auth tokens and throws; the catch below turns
        		// this into a false result.
        		if ( statusCode == 500 || statusCode == 401) {
            		AuthTokenStorage authTokenStorage = new AuthTokenStorage(mContext);
            		authTokenStorage.clear();
        			throw new Exception(
        				String.format("Invalid OAuth Response: [%s] %s",
        					statusCode,
        					response.getStatusLine().getReasonPhrase())
        				);
        		}

        		// Any other status goes on to parse the body; a body lacking entry.gssid also ends
        		// in the catch and returns false.
        		HttpEntity responseEntity = response.getEntity();
        		String jsonStr = EntityUtils.toString(responseEntity);
        		JSONObject jsonObj = new JSONObject(jsonStr);
        		JSONObject entry = jsonObj.getJSONObject("entry");
        		String gssid = entry.getString("gssid");

                // Stored as the cookie string "gssid=" + value through the encrypting setter.
                CookieStorage.setSessionsWithEncrypt("gssid="+gssid);
    			result = true;
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		
    	return result;
    }

    private void load() {
    	mId = mStorage.getString(KEY_ID, "");
        mNickName = mStorage.getString(KEY_NICKNAME, "");
        mAvatarUrl = mStorage.getString(KEY_AVATAR_URL, "");
    }

    private void save() {
        SharedPreferences.Editor editor = mStorage.edit();
        editor.putString(KEY_ID, mId);
        editor.putString(KEY_NICKNAME, mNickName);
        editor.putString(KEY_AVATAR_URL, mAvatarUrl);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

}
