package jp.talveren.android.sdk.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

/**
 * Opens the platform's friend search for a "greeapp...findfriends" link, when the link comes from
 * one of the platform's own pages.
 */
public final class FriendFinder {
	private static final String TAG = "FriendFinder";

	private FriendFinder() {
	}

	public static void execute(Context context, WebView view, String url, String validURL) {
		String current = view.getUrl();
		// Refuses when the view shows no page yet or a page whose URL does not begin with
		// validURL.
		if (current == null || !current.startsWith(validURL)) {
			Log.d(TAG, "Friend search refused from " + current);
			return;
		}
		String query = Uri.parse(url).getEncodedQuery();
		// The link's query is passed on still encoded; a link without a query opens validURL as it
		// is.
		view.loadUrl(query == null ? validURL : validURL + "?" + query);
	}
}
