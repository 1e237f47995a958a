package jp.talveren.android.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/** 
 * GREE Android SDK core utility class 
 */ 
class Util {
	/** Log tag [for adb logcat] */
	private static final String TAG = "core.Util";
	private static final char EQUAL = '=';
	private static final char AMPERSAND = '&';

	/** 
	 * Read HTML from the specified raw resource to String
	 * 
	 * @param  [in] context Application context
	 * @param  [in] resId Raw resource id
	 * @return         Retrieved HTML, or "" on read failure
	 */
	public static String readHtmlfromResource(Context context, int resId) {
		String html = "";
		InputStream fin = context.getResources().openRawResource(resId);

		// On an IOException any partial text read so far is dropped and "" is returned.
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

			StringBuffer stringBuffer = new StringBuffer();
			for (;;) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				stringBuffer.append(line);
				stringBuffer.append("\n");
			}
			html = stringBuffer.toString();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}

		return html;
	}

	/** 
	 * Read HTML from the specified raw resource and replace each key of replacePairs with its value
	 */
	public static String readHtmlfromResource(Context context, int resId,
			Map<String, String> replacePairs) {
		String html = readHtmlfromResource(context, resId);
		Iterator<Map.Entry<String, String>> iter = replacePairs.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			// Keys are regular expressions and values are replacement strings, so '.', '$' or '\'
			// in either is interpreted rather than matched or inserted literally. Pairs are
			// applied in map iteration order, which a HashMap does not fix, so overlapping keys
			// give unpredictable results.
			html = html.replaceAll(entry.getKey(), entry.getValue());
		}

		return html;
	}

	/** 
	 * Check the Network is available or not
	 * 
	 * @param  [in] context Application context
	 * @return         true if wifi or carrier network is enabled
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Returns null when there is no active network.
		if (connectivity.getActiveNetworkInfo() != null) {
			// Active network info is fetched a second time; it can differ from the one just
			// checked against null.
			return connectivity.getActiveNetworkInfo().isConnected();
		}

		return false;
	}

	/** 
	 * Simple wrapped function of getPackageInfo to retrieve application signature
	 * 
	 * @param  [in] context Application context
	 * @param  [in] pkgName Target package name
	 * @return         Package signature[Array]
	 */
	public static Signature[] getAppSignatures(Context context, String pkgName) {
		Signature[] sigs = null;
		PackageInfo pInfo = getPackageInfo(context, pkgName);
		if (pInfo != null) {
			sigs = pInfo.signatures;
		}
		return sigs;
	}

	/** 
	 * Simple wrapped function of getPackageInfo
	 * 
	 * @param  [in] context Application context
	 * @param  [in] pkgName Target package name
	 * @return         Package info including signatures, or null if not found
	 */
	public static PackageInfo getPackageInfo(Context context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo ret = null;
		try {
			ret = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, pkgName + " is not found.");
		}

		return ret;
	}

	/** 
	 * Call overridePendingTransition via reflection if the platform provides it
	 * 
	 * @param  [in] activity Activity that has its pending transition overridden
	 * @param  [in] enterAnim Animation for activity entry
	 * @param  [in] exitAnim Animation for activity exit
	 */
	public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		try {
			// getMethod finds only public methods, including inherited ones; when the platform
			// lacks the method, the call quietly does nothing.
			Method overridePendingTransition = activity.getClass().getMethod("overridePendingTransition", int.class, int.class);
			overridePendingTransition.invoke(activity, enterAnim, exitAnim);
		} catch (NoSuchMethodException e) {
			Log.d(TAG, e.toString());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 現在のロケールチェックを行う
	 * @param context
	 * @return 日本のロケールであればtrue
	 */
	public static boolean isJapaneseLocale(Context context) {
		return Locale.JAPAN.equals(context.getResources().getConfiguration().locale);
	}

	/** 
	 * Simple wrapped function of getPackageInfo to retrieve application version
	 * 
	 * @param  [in] context Application context
	 * @param  [in] pkgName Target package name
	 * @return         Package version[String] or "0.0.0"
	 */
	public static String getVersionName(Context context, String pkgName) {
		String versionName;
		PackageInfo pInfo = getPackageInfo(context, pkgName);
		if (pInfo == null) {
			versionName = "0.0.0";
		} else {
			// versionName may be null in the manifest; the bundled "string.app_version" resource
			// is then used instead.
			versionName = pInfo.versionName;
			if (versionName == null) {
				versionName = context.getString(GreeCore.getInstance().getResourceId(context,"string.app_version"));
			}
		}
		return versionName;
	}

	public static int getVersionCode(Context context, String pkgName) {
		int versionCode;
		PackageInfo pInfo = getPackageInfo(context, pkgName);
		// A missing package gives version code 0, mirroring the "0.0.0" fallback in
		// getVersionName.
		versionCode = pInfo != null ? pInfo.versionCode : 0;

		return versionCode;
	}

	public static String mapToQueryString(Map<String, ?> map) {
		if (map != null) {
			// A null map gives "", but an empty map gives "?" because only the trailing '&' is
			// removed. Example: {a=1, b=x y} gives "?a=1&b=x+y" (order depends on the map). A null
			// value throws NullPointerException.
			StringBuilder sb = new StringBuilder("?");
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				sb.append(URLEncoder.encode(entry.getKey())).append(EQUAL)
				.append(URLEncoder.encode(entry.getValue().toString())).append(AMPERSAND);
			}

			// Drops the last '&' appended by the loop, or the '?' itself when nothing was
			// appended.
			return sb.substring(0, sb.length() - 1);
		}

		return "";
	}

	public static String getTimeStamp() {
		Time now = new Time();
		now.setToNow();
		// False means the RFC 3339 string includes the time of day, not just the date.
		return now.format3339(false);
	}
	
	public static float getDisplayScale(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displaymetrics);

		// scaledDensity includes the user's font size setting, so it can differ from the plain
		// display density.
		return displaymetrics.scaledDensity;
	}
}
