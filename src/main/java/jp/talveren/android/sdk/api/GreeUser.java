package jp.talveren.android.sdk.api;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.User;

/**
 * This class contain user information.
 */
public final class GreeUser {
    private User mUser;

    GreeUser() {
        // The user is captured once at construction; later changes inside GreeCore are not seen
        // except through update().
        mUser = GreeCore.getInstance().getUser();
    }

    /**
     * Get user's id.
     * 
     * @return User's id
     */
    public String getId() {
        return mUser.getId();
    }

    /**
     * Get user's nick name.
     * 
     * @return user's nick name
     */
    public String getNickName() {
        return mUser.getNickName();
    }

    /**
     * Get user's avatar url.
     * 
     * @return user's avatar url
     */
    public String getAvatarUrl() {
        return mUser.getAvatarUrl();
    }

    /**
     * Update user's information.
     */
    public void update() {
        mUser.update();
    }
    
    /**
     * Get OAuth access token.
     * 
     * @return OAuth access token
     */
    public String getOAuthAccessToken() {
        // The token comes from GreeCore's shared consumer, not from mUser; mUser is only checked
        // for null.
        return mUser != null ? GreeCore.getInstance().getOAuthConsumer().getToken() : null;
    }
    
    /**
     * Get OAuth access token secret.
     * 
     * @return OAuth access token secret
     */
    public String getOAuthAccessTokenSecret() {
        return mUser != null ? GreeCore.getInstance().getOAuthConsumer().getTokenSecret() : null; 
    }
}
