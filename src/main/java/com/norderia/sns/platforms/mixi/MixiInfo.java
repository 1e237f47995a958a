package com.norderia.sns.platforms.mixi;

/**
 * Constant values that used for mixi communications.
 * APP_KEY -- application key from mixi partners
 * USER_AGENT -- user agent.
 */
public class MixiInfo{

    /**
     * Authorization URL.
     */
    public static final String authorizeUrl = "https://mixi.jp/connect_authorize.pl";

    /**
     * Host name.
     */
    public static final String host = "http://mixi.jp";

    /**
     * Login success, if that is the case, the URL redirects.
     */
    public static final String completeAuthUrl = "http://mixi.jp/connect_authorize_success.html";


    public static final String ENC_TYPE = "gzip";
    /**
     * Application key, Mixi partners will assign it.
     */
    public static String APP_KEY = "YOUR_MIXI_APP_KEY";
    /**
     * User agent.
     */
    public static String USER_AGENT = "MixiLoginModule/x.x (Android OS x.x;Unknown Device)";
    
    public static String NONCE = "ffffffff";
    
    public static int TIMEOUT = 	30000;
    
	public static boolean flagUseGzip = true;
	
	/**
	 * Stays null until setLoginId is called.
	 */
	public static String loginId=null;

    public static String getLoginId() {
        return loginId;
    }

    public static void setLoginId(String loginId) {
        MixiInfo.loginId = loginId;
    }

    /**
     * User agent string.
     */
    public static String userAgent="Mixi/(Android OS)";

	/**
	 * Returns userAgent, which is a separate field from USER_AGENT above.
	 */
	public static String getUerAgent() {
		return userAgent;
	}

	public static void setUserAgent(String userAgent) {
		MixiInfo.userAgent = userAgent;
	}

	/**
	 * APP_KEY is static, so this changes it for every user of this class.
	 */
	public static void setKey(String key) {
		MixiInfo.APP_KEY = key;
	}

    
}
