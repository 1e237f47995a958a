package jp.talveren.android.sdk.core.auth.sso;

import android.content.Context;

/**
 * Asks an installed app whether it can sign this one in. Each request is answered once, through
 * SearchTask.callback: with the package name when the app can be started, or with "".
 */
class Token {
	private Context mContext;

	Token(Context context) {
		mContext = context;
	}

	void request(String packageName) {
		// Null when the package is not installed or has no launcher activity. Both cases are
		// answered with "".
		boolean startable = mContext.getPackageManager().getLaunchIntentForPackage(packageName) != null;
		SearchTask.callback(startable ? packageName : "");
	}
}
