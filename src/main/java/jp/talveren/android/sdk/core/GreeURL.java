/*
 * Builds host names and URLs from one fixed root domain plus an environment suffix held in static
 * state. initialize reads the environment string from app resources and setDevSuffix maps it to
 * that suffix. The URL getters then build their result on each call through getFqdn and
 * _getUrlFromFqdn, so initialize must run first, and any URL a caller stores before it keeps the
 * production form. Public getters join a host prefix with a path or query constant, and sandbox
 * checks move some services onto the pf host.
 */
package jp.talveren.android.sdk.core;

import android.content.Context;
import android.os.Build;

public class GreeURL {
	private static final String TAG = "GreeUrl";

	private static final String ROOT_FQDN = "talveren.jp";

	private static final String SCHEME_HTTP = "http://";
	private static final String SCHEME_HTTPS = "https://";

	// For production
	private static final String SUFFIX_PRODUCTION = "";

	private static final String ENV_PRODUCTION = "production";

	// For sandbox
	private static final String SUFFIX_SANDBOX = "-sb";

	private static final String OAUTH_PATH_REQUEST_TOKEN = "oauth/request_token";
	private static final String OAUTH_PATH_AUTHORIZE = "oauth/authorize";
	private static final String OAUTH_PATH_ACCESS_TOKEN = "oauth/access_token";

	// Paths for REST API endpoints
	private static final String GREEGAME_PATH_API_PREFIX = "api-";
	private static final String GREEGAME_PATH_API_SUFFIX = "api/rest";
	private static final String REST_API_PATH = "api/rest";

	// Path for get applist
	private static final String SSO_APPLIST_ACTION = "?action=sso_applist";
	private static final String SSO_AGREEMENT_ACTION = "?mode=api&act=app_info&type=terms";

	// Prefix
	private static final String PREFIX_OPEN = "open";
	private static final String PREFIX_PF = "pf";
	private static final String PREFIX_OS = "os";

	// Path for request count
	private static final String REQUEST_COUNT_PASS    = "?action=component_notification_badge_count";

	// Query strings for Pf URL
	private static final String DIALOG_MOOD_ACTION        = "?mode=component&act=mood_screenshot";
	private static final String DIALOG_MOOD_RANKING_ACTION= "?mode=component&act=mood_write";
	private static final String DIALOG_MOOD_FOR_RANKING_ACTION = "?mode=component&act=mood_write&next=ranking";
	private static final String DIALOG_RANKING_ACTION     = "?mode=component&act=ranking";
	private static final String APP_PAGE_URL_QUERY_STRING = "#tab=portal_top&from=appmenu";
	private static final String INVITE_DIALOG_PATH        = "?mode=component&act=invite_list";
	private static final String REQUEST_DIALOG_PATH       = "?mode=service&act=request_app_static_list";

	private static final String DIALOG_RANKING_ANOTHER_ACTION = "?action=component_ranking";

	// For analytics
	private static final String ANALYTICS_PATH = "a";
	private static final String ANALYTICS_SB_PATH = "?action=service_analytics_android";

	// Prefix
	private static final String PREFIX_TGAMES = "tgames";
	private static final String PREFIX_EX_PF = "ex.pf";

	// Query strings for dashboard
	private static final String DASHBOARD_ROOT = "?mode=sgp";
	private static final String DASHBOARD_PATH = "?mode=sgp&act=my_dashboard";

	// Query strings for Notification
	private static final String COMPONENT_MODE_PATH       = "?mode=component";
	private static final String NOTIFICATION_LIST_VIEW_PATH = "?mode=component&act=notification_list";
	private static final String REQUEST_DETAIL_VIEW_PATH  = "?mode=component&act=notification_request_detail";
	private static final String MESSAGE_DETAIL_VIEW_PATH  = "?mode=component&act=notification_message_detail";

	// environment-suffix
	private static String sDevSuffix = SUFFIX_PRODUCTION;

	/**
	 * Looks up the resource id through GreeCore and hands the string to setDevSuffix; until this
	 * runs, sDevSuffix keeps its production default of empty.
	 */
	public static void initialize (Context context) {
		// Read gree_environment from strings.xml in app resources.
		GreeCore greeCore = GreeCore.getInstance();
		int resId = greeCore.getResourceId (context, "string.gree_environment");
		setDevSuffix (context.getString(resId));
		GreeCore.log(TAG, "Current Dev-suffix is " + sDevSuffix );
	}

	public static String getRootDomain() {
		return SCHEME_HTTP + ROOT_FQDN;
	}

	public static String getRootFqdn() {
		return ROOT_FQDN;
	}

	/**
	 * Before Honeycomb the cookie domain is the full http root URL; from Honeycomb on it is the
	 * bare root host with a leading dot.
	 */
	public static String getCookieDomain(){
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
			return getRootDomain();
		}
		else{
			return ("." + getRootFqdn());
		}
	}

	public static String getPfUrl() {
		return getUrl (PREFIX_PF);
	}

	public static String getPortalUrl () {
		return _getPortalUrl();
	}

	/**
	 * The fragment follows the portal URL's trailing slash, so the result reads portal host +
	 * "/#tab=portal_top&from=appmenu".
	 */
	public static String getPortalAppPageUrl () {
		return _getPortalUrl() + APP_PAGE_URL_QUERY_STRING;
	}

	public static String getInviteDialogContentUrl() {
		return getPfUrl() + INVITE_DIALOG_PATH;
	}

	public static String getRequestDialogContentUrl() {
		return getPfUrl() + REQUEST_DIALOG_PATH;
	}

	public static String getRequestCountUrl() {
		return getPfUrl() + REQUEST_COUNT_PASS;
	}

	public static String getDashboardContentUrl() {
		return getPfUrl() + DASHBOARD_PATH;
	}

	public static String getDashboardRoot() {
		return getPfUrl() + DASHBOARD_ROOT;
	}

	public static String getMoodWriteDialogContentUrl() {
		return _getPortalUrl() + DIALOG_MOOD_RANKING_ACTION;
	}

	public static String getMoodScreenshotDialogContentUrl() {
		return _getPortalUrl() + DIALOG_MOOD_ACTION;
	}

	public static String getMoodRankingDialogContentUrl() {
		return _getPortalUrl() + DIALOG_RANKING_ANOTHER_ACTION;
	}

	public static String getMoodRankingPostContentUrl() {
		return _getPortalUrl() + DIALOG_RANKING_ACTION;
	}

	public static String getMoodRankingPostContentPreviousUrl() {
		return _getPortalUrl() + DIALOG_MOOD_FOR_RANKING_ACTION;
	}

	/**
	 * Unlike the other builders this one has no trailing slash and always uses http, whatever the
	 * environment.
	 */
	public static String getOauthRootPath () {
		return SCHEME_HTTP + getFqdn (PREFIX_OPEN);
	}

	/**
	 * The OAuth endpoints go through getSecureUrl, so they use https only in production; their
	 * paths have no leading slash because the base URL already ends in one.
	 */
	public static String getOauthRequestTokenEndpoint() {
		return getSecureUrl (PREFIX_OPEN) + OAUTH_PATH_REQUEST_TOKEN;
	}

	public static String getOauthAuthorizeEndpoint() {
		return getSecureUrl (PREFIX_OPEN) + OAUTH_PATH_AUTHORIZE;
	}

	public static String getOauthAccessTokenEndpoint() {
		return getSecureUrl (PREFIX_OPEN) + OAUTH_PATH_ACCESS_TOKEN;
	}

	public static String getSsoApplistEndpoint() {
		return getUrl (PREFIX_OPEN) + SSO_APPLIST_ACTION;
	}

	/**
	 * appId is appended as given after the fixed query, giving pf URL +
	 * "?mode=api&act=app_info&type=terms&app_id=" + appId.
	 */
	public static String getSsoAgreementEndpoint(String appId) {
		return getUrl (PREFIX_PF) + SSO_AGREEMENT_ACTION + "&app_id=" + appId;
	}

	public static String getApiEndpoint() {
		return getUrl (PREFIX_OS) + REST_API_PATH;
	}

	public static String getSecureApiEndpoint() {
		return getSecureUrl (PREFIX_OS) + REST_API_PATH;
	}

	public static String getGreegamePathApiPrefix() {
		return GREEGAME_PATH_API_PREFIX;
	}

	/**
	 * The argument is used as a host prefix: getFqdn still adds the environment suffix and root
	 * domain before the api/rest path is appended.
	 */
	public static String getGreegameEndpoint (String greegameRootFqdn) {
		return getUrl(greegameRootFqdn) + GREEGAME_PATH_API_SUFFIX;
	}

	public static String getAnalyticsEndpoint() {
		String endPoint;

		// If the app is sandbox, use Pf's gateway instead of Ex.Pf's.
		if ( isSandbox() ){
			endPoint = getUrl (PREFIX_PF) + ANALYTICS_SB_PATH;
		} else {
			// Production and any custom suffix both take the ex.pf host with path "a"; only the
			// sandbox suffix takes the pf query form.
			endPoint = getUrl (PREFIX_EX_PF) + ANALYTICS_PATH;
		}

		return endPoint;
	}

	// Check sandbox environment
	public static boolean isProduction() {
		// True only for the empty suffix, so a custom environment string counts as neither
		// production nor sandbox.
		return sDevSuffix.equals(SUFFIX_PRODUCTION);
	}

	public static boolean isSandbox() {
		return sDevSuffix.equals(SUFFIX_SANDBOX);
	}

	/**
	 * Matching ignores case: "sandbox" or "sb" give "-sb", "production" or empty give "", and
	 * anything else becomes the suffix verbatim after lowercasing, so "Dev" yields hosts like
	 * "pfdev." + root. A null value throws and stops initialize.
	 */
	private static void setDevSuffix (String env) {
		if (env==null){
			throw new RuntimeException("Set the gree_environment in strings.xml on your application!");
		}
		env = env.toLowerCase();
		if ((env.equals("sandbox")) || (env.equals("sb"))){
			sDevSuffix = SUFFIX_SANDBOX;
		}
		else if ((env.equals(ENV_PRODUCTION)) || (env.equals(""))){
			sDevSuffix = SUFFIX_PRODUCTION;
		}
		else {
			sDevSuffix = env;
		}
	}

	private static String getSecureScheme() {
		// https is chosen only when the suffix is empty; sandbox and custom environments fall back
		// to http even in the "secure" builders.
		return (sDevSuffix.length() == 0) ? SCHEME_HTTPS : SCHEME_HTTP;
	}

	private static String getFqdn (String prefix) {
		// Example: prefix "os" in sandbox gives "os-sb" + "." + root domain.
		return prefix + sDevSuffix + "." + ROOT_FQDN;
	}

	private static String getUrl (String prefix) {
		return _getUrl (prefix, false);
	}

	private static String getSecureUrl (String prefix) {
		return _getUrl (prefix, true);
	}

	private static String _getUrl (String prefix, boolean isSsl) {
		String fqdn = getFqdn (prefix);
		return _getUrlFromFqdn (fqdn, isSsl);
	}

	/**
	 * Every URL built here ends in "/", so path constants are appended without a leading slash and
	 * query constants start with "?" right after it.
	 */
	private static String _getUrlFromFqdn (String fqdn, boolean isSsl) {
		String scheme = (isSsl) ? getSecureScheme() : SCHEME_HTTP;
		return scheme + fqdn + "/";
	}

	private static String getPortalFqdn () {
		// Sandbox serves the portal from the pf host; production and custom environments use the
		// tgames host with the current suffix.
		return isSandbox() ? getFqdn (PREFIX_PF) : getFqdn (PREFIX_TGAMES);
	}

	private static String _getPortalUrl () {
		return _getUrlFromFqdn (getPortalFqdn(), false);
	}

	private static String getSnsFqdn () {
		// Same switch as the portal host, but outside sandbox the host prefix is "t".
		return isSandbox() ? getFqdn (PREFIX_PF) : getFqdn ("t");
	}

	public static String getSnsSecureEndpoint () {
		return _getUrlFromFqdn (getSnsFqdn(), true);
	}

	public static String getPfSecureEndpoint () {
		return _getUrlFromFqdn (getFqdn (PREFIX_PF), true);
	}

	public static String getSnsEndpoint () {
		String endpoint = _getUrlFromFqdn(getSnsFqdn(), false);
		if (isSandbox()) {
			// Only the sandbox URL carries this action query; other environments get the bare host
			// URL.
			endpoint += "?action=smnativeapp_top";
		}
		return endpoint;
	}

	public static String getAvatarFqdn () {
		return getFqdn ("tavatar");
	}

	public static String getComponentEndpoint () {
		return getPfUrl() + COMPONENT_MODE_PATH;
	}

	public static String getNotificationListViewDialog () {
		return getPfUrl() + NOTIFICATION_LIST_VIEW_PATH;
	}

	public static String getRequestDetailView () {
		return getPfUrl() + REQUEST_DETAIL_VIEW_PATH;
	}

	public static String getMessageDetailView () {
		return getPfUrl() + MESSAGE_DETAIL_VIEW_PATH;
	}
}
