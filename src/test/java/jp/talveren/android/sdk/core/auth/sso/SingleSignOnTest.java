/*
 * Drives Gree.authorize through single sign-on on a host activity started before each test. A
 * search dialog comes first, and answering it with checksso_yes leads on to one of two outcomes.
 * With 1 passed to installPlatformApp, a confirm dialog follows; with 0, a toast is shown and then
 * the login dialog. The listener writes each callback it gets into heard, so a test can check
 * which one came, or that none did.
 */
package jp.talveren.android.sdk.core.auth.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalnedor.ministar.MiniStarRun;

import java.util.ArrayList;
import java.util.List;

import jp.talveren.android.sdk.SdkHost;
import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.core.auth.LoginDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {
	private Activity activity;
	private final List<String> heard = new ArrayList<String>();
	private final Gree.AuthListener listener = new Gree.AuthListener() {
		public void onAuthorized() {
			heard.add("authorized");
		}

		public void onCancel() {
			heard.add("cancel");
		}

		public void onError() {
			heard.add("error");
		}
	};

	@Before
	public void start() throws Exception {
		activity = SdkHost.start();
	}

	private void authorizeAndSearch() throws Exception {
		Gree.authorize(activity, listener);
		MiniStarRun.settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SearchDialog);
		MiniStarRun.navigate("greeapp://checksso_yes");
		MiniStarRun.settle();
	}

	@Test
	public void anInstalledPlatformAppIsFoundConfirmedAndSignsTheUserIn() throws Exception {
		SdkHost.installPlatformApp(activity, 1);
		authorizeAndSearch();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
		// The confirm page's URL carries the same app id, 12345, as both app_id and author_app_id.
		assertEquals("http://open-sb.talveren.jp?action=sso_authorize&app_id=12345&author_app_id=12345",
				SdkHost.loadedUrl(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		MiniStarRun.navigate("greeappsso://yes");
		// Settles until the listener hears something, then expects exactly one callback,
		// authorized, and a signed-in state.
		MiniStarRun.settleUntil(() -> !heard.isEmpty());
		assertEquals("[authorized]", heard.toString());
		assertTrue(Gree.isAuthorized());
	}

	@Test
	public void withoutAFitAppTheSignInFallsBackToTheLoginDialog() throws Exception {
		// With 0 passed for the platform app, the search ends in a toast and the OAuth login
		// dialog.
		SdkHost.installPlatformApp(activity, 0);
		authorizeAndSearch();
		assertEquals("No app on this device can sign you in.", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		assertTrue(SdkHost.loadedUrl(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("http://open-sb.talveren.jp/oauth/authorize?oauth_token="));
	}

	@Test
	public void decliningTheConfirmPageGoesOnWithTheLoginDialog() throws Exception {
		SdkHost.installPlatformApp(activity, 1);
		authorizeAndSearch();
		MiniStarRun.navigate("greeappsso://no");
		MiniStarRun.settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
		// Declining reaches the listener neither as cancel nor as error: no callback comes, and
		// sign-in goes on in the login dialog.
		assertTrue(heard.isEmpty());
	}
}
