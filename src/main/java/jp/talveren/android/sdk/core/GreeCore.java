/*
 * Holds one process-wide core object, replaced on each initialize call, that carries the user, the
 * OAuth consumer and provider, the resource lookup and the request counter. It also offers static
 * helpers that start other activities. initialize builds the core from the application context,
 * restores a stored access token into the consumer, and only then notifies the listener.
 * getInstance returns null until initialize has run. The nested Util only forwards to the
 * package's utility class, and inside this class the name Util means the nested one.
 */
package jp.talveren.android.sdk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

import jp.talveren.android.sdk.api.GreeResource;
import jp.talveren.android.sdk.api.notification.c2dm.GreeC2DMUtil;
import jp.talveren.android.sdk.core.auth.LoginDialog;
import jp.talveren.android.sdk.core.storage.AuthTokenStorage;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * The SDK's state for this process: the user, the OAuth consumer and provider, the resource lookup
 * and the request count. initialize must run before anything else uses it.
 */
public final class GreeCore {
	private static final String TAG = "GreeCore";
	private static final String SDK_VERSION = "1.0.0";
	private static final String KEY_CONSUMER_KEY = "TALVEREN_CONSUMER_KEY";
	private static final String KEY_CONSUMER_SECRET = "TALVEREN_CONSUMER_SECRET";
	private static final String MARKET_SCHEME = "market://";

	/**
	 * Only initialize writes this. A second initialize swaps in a fresh core, so callers still
	 * holding the old one keep its state.
	 */
	private static GreeCore sInstance;

	private Context mContext;
	private GreeResource mResource = new GreeResource();
	private User mUser;
	private CommonsHttpOAuthConsumer mConsumer;
	private CommonsHttpOAuthProvider mProvider;
	private GreeRequestCount mRequestCount;
	private boolean mIsShowInAppView = false;

	public interface AuthListener {
		void onAuthorized();

		void onCancel();

		void onError();
	}

	public interface OnInitializeListener {
		void onInitialized();
	}

	/**
	 * Public front for the package's own utilities.
	 */
	public static final class Util {
		public static float getDisplayScale(Context context) {
			return jp.talveren.android.sdk.core.Util.getDisplayScale(context);
		}

		public static String getTimeStamp() {
			return jp.talveren.android.sdk.core.Util.getTimeStamp();
		}

		public static String getVersionName(Context context, String pkgName) {
			return jp.talveren.android.sdk.core.Util.getVersionName(context, pkgName);
		}

		public static boolean isJapaneseLocale(Context context) {
			return jp.talveren.android.sdk.core.Util.isJapaneseLocale(context);
		}

		public static boolean isNetworkConnected(Context context) {
			return jp.talveren.android.sdk.core.Util.isNetworkConnected(context);
		}

		public static String mapToQueryString(Map<String, ?> map) {
			return jp.talveren.android.sdk.core.Util.mapToQueryString(map);
		}

		public static String readHtmlfromResource(Context context, int resId) {
			return jp.talveren.android.sdk.core.Util.readHtmlfromResource(context, resId);
		}

		public static String readHtmlfromResource(Context context, int resId, Map<String, String> replacePairs) {
			return jp.talveren.android.sdk.core.Util.readHtmlfromResource(context, resId, replacePairs);
		}
	}

	private GreeCore(Context context) {
		mContext = context;
	}

	public static GreeCore getInstance() {
		return sInstance;
	}

	public static void initialize(Context context) {
		initialize(context, null, null);
	}

	public static void initialize(Context context, GreeResource resource, OnInitializeListener listener) {
		// The application context is kept so the core does not hold on to whichever activity
		// called in.
		GreeCore core = new GreeCore(context.getApplicationContext());
		if (resource != null) {
			core.mResource = resource;
		}
		// The core is published before the remaining setup. Code that calls getInstance during the
		// steps below therefore sees this core, whose user, consumer and counter are still null
		// until set.
		sInstance = core;
		// Several classes keep URLs in static fields, so the environment is read before they load.
		GreeURL.initialize(core.mContext);
		GreeC2DMUtil.initialize(core.mContext);
		core.mUser = new User(core.mContext);
		// The consumer key and secret come from the app manifest's meta-data under these two
		// names.
		core.mConsumer = new CommonsHttpOAuthConsumer(core.readMetaData(KEY_CONSUMER_KEY), core.readMetaData(KEY_CONSUMER_SECRET));
		core.mProvider = new CommonsHttpOAuthProvider(GreeURL.getOauthRequestTokenEndpoint(),
				GreeURL.getOauthAccessTokenEndpoint(), GreeURL.getOauthAuthorizeEndpoint());
		AuthTokenStorage storage = new AuthTokenStorage(core.mContext);
		// A token saved by an earlier sign-in is put back into the consumer, so requests are
		// signed as that user right away.
		if (storage.getToken() != null) {
			core.mConsumer.setTokenWithSecret(storage.getToken(), storage.getSecret());
		}
		core.mRequestCount = new GreeRequestCount();
		core.mRequestCount.initialize();
		GreeAnalytics.polling();
		if (listener != null) {
			listener.onInitialized();
		}
	}

	public static void authorize(Context context, AuthListener listener) {
		new LoginDialog(context, listener).show();
	}

	public static boolean isInBackground() {
		// Any importance other than foreground, such as being visible behind another app, counts
		// as background.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	public static void launchActivity(Context context, Intent intent) {
		// Android requires a new task when an activity is started from a context that is not an
		// activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, e.toString());
		}
	}

	public static void launchActivity(Context context, String url) {
		launchActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static boolean isAndroidMarketUrl(String url) {
		return url.startsWith(MARKET_SCHEME);
	}

	public static void launchAndroidMarket(Context context, String url) {
		launchActivity(context, url);
	}

	public static void launchBillingApp(Context context, String url) {
		launchActivity(context, url);
	}

	public static void launchExternalView(Context context, String url, String currentUrl) {
		launchActivity(context, url);
	}

	public static void launchGreeSnsWithUrl(Context context, String url, String currentUrl) {
		launchExternalView(context, url, currentUrl);
	}

	/**
	 * Starts the platform's app through its scheme, or its market page when it is not installed.
	 */
	public static void launchGreeApp(Context context, String scheme, String marketUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
		// resolveActivity returns null when no installed app handles the scheme. The market intent
		// is not checked, so if it also has no handler, launchActivity just logs it.
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
		}
		launchActivity(context, intent);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public Context getContext() {
		return mContext;
	}

	public void setResourceClass(GreeResource resource) {
		mResource = resource;
	}

	public int getResourceId(Context context, String strResId) {
		return mResource.getResourceId(context, strResId);
	}

	public boolean isAuthorized() {
		// Reads the stored token each time instead of asking the consumer, so clearing storage
		// shows up here at once.
		return new AuthTokenStorage(mContext).getToken() != null;
	}

	public User getUser() {
		return mUser;
	}

	public CommonsHttpOAuthConsumer getOAuthConsumer() {
		return mConsumer;
	}

	public CommonsHttpOAuthProvider getOAuthProvider() {
		return mProvider;
	}

	public boolean getIsShowInAppView() {
		return mIsShowInAppView;
	}

	public void setIsShowInAppView(boolean isShow) {
		mIsShowInAppView = isShow;
	}

	public int getRequestCount() {
		return mRequestCount.getCount(null);
	}

	public int getRequestCountFromCache() {
		return mRequestCount.getCountFromCache(null);
	}

	public void clearRequestCountCache() {
		mRequestCount.clearCountCache();
	}

	public void setTitlebarListener(GreeRequestCount.UpdateListener listener) {
		mRequestCount.setTitlebarListener(listener);
	}

	public String getSdkVersion() {
		return SDK_VERSION;
	}

	public String getAppVersion() {
		// Util here resolves to the nested class, which forwards to the package utility with this
		// app's own package name.
		return Util.getVersionName(mContext, mContext.getPackageName());
	}

	private String readMetaData(String name) {
		try {
			// Looks up the app's own package, so NameNotFoundException is not expected. It is
			// turned into an unchecked IllegalStateException.
			return mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
