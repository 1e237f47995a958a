package com.norderia.sns.platforms.mixi;

/**
 * Simple POJO holding OAuth access tokens and the time to expiration.
 */
public class OAuthToken {
	/**
	 * The OAuth 2.0 access token string.
	 */
    public String accessToken;
    
    /**
     * The OAuth 2.0 refresh token string.
     */
    public String refreshToken;
    
    /**
     * The time this token expires.
     */
    public long expiresOn;
}
