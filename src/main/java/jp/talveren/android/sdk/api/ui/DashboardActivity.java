/*
 * Opens the platform's dashboard pages in a full-screen WebView. The static launch methods build
 * the page URL and start this activity with that URL as an extra. onCreate loads it and lets a
 * chain of link handlers claim each navigation first.
 */
package jp.talveren.android.sdk.api.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.core.ui.GreeCoreWebView;
import jp.talveren.android.sdk.core.ui.GreeCoreWebViewClient;

/**
 * Shows the platform's dashboard pages.
 */
public class DashboardActivity extends Activity {
	private static final String EXTRA_URL = "url";

	/**
	 * Opens the user's own dashboard.
	 */
	public static void launch(Context context) {
		launchUrl(context, GreeURL.getDashboardContentUrl());
	}

	/**
	 * Opens the dashboard page that act names, e.g. "user_dashboard&user_id=1".
	 */
	public static void launch(Context context, String act) {
		// The act is appended after an ampersand, so it joins whatever query string the dashboard
		// root URL already carries.
		launchUrl(context, GreeURL.getDashboardRoot() + "&act=" + act);
	}

	private static void launchUrl(Context context, String url) {
		GreeCore.launchActivity(context, new Intent(context, DashboardActivity.class).putExtra(EXTRA_URL, url));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GreeCoreWebView webView = new GreeCoreWebView(this, null);
		webView.setWebViewClient(new GreeCoreWebViewClient(this, null) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Handlers are tried left to right, and the first one that returns true stops the
				// rest. When none claims the URL, false lets the WebView load it itself.
				return inGreeSnsOverrideUrl(view, url) || findFriends(view, url) || launchBillingApp(view, url)
						|| openGreeApp(view, url) || isGreeScheme(url) || httpOnly(view, url);
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
