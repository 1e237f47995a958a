/*
 * Opens the dashboard from a host activity and takes the WebViewClient of its web view. URLs are
 * fed to shouldOverrideUrlLoading to see where each one goes: an activity started, a page loaded
 * in the same view, a dialog, or nothing. follow asserts that the URL was taken over and returns
 * the next started activity, or null when there is none. Further tests check the legal dialog's
 * pages and button, and the agreement dialog's URL.
 */
package jp.talveren.android.sdk.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dalnedor.ministar.MiniStarRun;

import jp.talveren.android.sdk.R;
import jp.talveren.android.sdk.SdkHost;
import jp.talveren.android.sdk.api.ui.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GreeCoreWebViewClientTest {
	private Activity dashboard;
	private WebView web;
	private WebViewClient client;

	@Before
	public void openDashboard() throws Exception {
		Activity activity = SdkHost.start();
		DashboardActivity.launch(activity);
		// SdkHost.run brings up the activity that launch asked to start, so dashboard is that
		// running activity.
		dashboard = SdkHost.run(shadowOf(activity).getNextStartedActivity());
		web = MiniStarRun.findWebView(dashboard.getWindow().getDecorView());
		client = shadowOf(web).getWebViewClient();
	}

	private Intent follow(String url) {
		assertTrue(url, client.shouldOverrideUrlLoading(web, url));
		// Robolectric removes the intent it returns here from the queue, so each call sees only
		// what its own URL started.
		return shadowOf(dashboard).getNextStartedActivity();
	}

	@Test
	public void marketAndExternalLinksLeaveForTheirApps() {
		assertEquals("market://details?id=jp.talveren.android.app", follow("market://details?id=jp.talveren.android.app").getDataString());
		assertEquals(Intent.ACTION_VIEW, follow("http://www.youtube.com/watch?v=ms1").getAction());
		assertEquals(Intent.ACTION_CHOOSER, follow("mailto:aki@example.com?subject=hi").getAction());
		assertEquals("tel:123", follow("tel:123").getDataString());
		// A page on the platform host is not taken over and loads in the web view itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://pf-sb.talveren.jp/?mode=sgp&act=ranking"));
	}

	@Test
	public void theSdksOwnSchemeGoesToItsHandlers() {
		// Wallet-deposit and start links in the app's own greeapp12345 scheme leave as an intent
		// carrying the same URL.
		assertEquals("greeapp12345://gree-wallet-deposit-100", follow("greeapp12345://gree-wallet-deposit-100").getDataString());
		// findfriends starts no activity; it becomes the platform page mode=friend&act=search,
		// loaded in the same view.
		assertNull(follow("greeapp12345://findfriends?mode=friend&act=search"));
		assertEquals("http://pf-sb.talveren.jp/?mode=friend&act=search", shadowOf(web).getLastLoadedUrl());
		assertEquals("greeapp12345://start", follow("greeapp12345://start").getDataString());
		// The bare greeapp scheme, with no app id, opens the legal dialog instead of starting an
		// activity.
		assertNull(follow("greeapp://showabout"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof GreeLegalDialog);
	}

	@Test
	public void theAppsSchemeFromAPageOffThePlatformIsRefused() {
		web.loadUrl("http://elsewhere.example/");
		// Once the current page is off the platform, links in the app's scheme are still taken
		// over but start nothing and load nothing; the last loaded URL stays the outside page.
		assertNull(follow("greeapp12345://start"));
		assertNull(follow("greeapp12345://findfriends?mode=friend"));
		assertEquals("http://elsewhere.example/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theAppsSchemeFromAHostThatOnlyEndsInThePlatformsNameIsRefused() {
		// nottalveren.jp ends in talveren.jp but is not the platform host, and it is refused in
		// the same way.
		web.loadUrl("http://nottalveren.jp/");
		assertNull(follow("greeapp12345://start"));
	}

	@Test
	public void legalDialogShowsTheVersionsAndTheLicencesBehindItsLinks() throws Exception {
		follow("greeapp://showabout");
		Dialog legal = ShadowDialog.getLatestDialog();
		View root = legal.getWindow().getDecorView();
		WebView page = MiniStarRun.findWebView(root);
		Button button = (Button) root.findViewById(R.id.legalDialogDismissButton);
		assertTrue(shadowOf(page).getLastLoadData().data.contains("Application version: 1.0</p>\n<p>SDK version: 1.0.0"));
		// legal_c2dm swaps in the C2DM licence page and turns the button into Back. The first
		// click returns to the versions page and turns the button into Close; the second click
		// dismisses the dialog.
		MiniStarRun.navigate("legal_c2dm");
		assertTrue(shadowOf(page).getLastLoadData().data.contains("C2DM client library"));
		assertEquals("Back", button.getText().toString());
		button.performClick();
		assertTrue(shadowOf(page).getLastLoadData().data.contains("SDK version: 1.0.0"));
		assertEquals("Close", button.getText().toString());
		button.performClick();
		assertFalse(legal.isShowing());
	}

	@Test
	public void agreementDialogOpensOnTheAppsTerms() {
		GreeAgreementDialog agreement = new GreeAgreementDialog(dashboard);
		agreement.show();
		// The terms page URL carries the app id 12345.
		assertEquals("http://pf-sb.talveren.jp/?mode=api&act=app_info&type=terms&app_id=12345", SdkHost.loadedUrl(agreement.getWindow().getDecorView()));
	}
}
