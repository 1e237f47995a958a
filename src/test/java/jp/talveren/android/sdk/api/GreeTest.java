/*
 * Asserts the SDK's sign-in and set-up results instead of printing them. Each test starts a new
 * app through SdkHost.start. The listener records each callback name in heard, so a test can check
 * both which outcome came and that only one did. authorize opens the sign-in dialog and answers
 * the single sign-on check with no, and approve plays the approval page with a given verifier.
 * Neither step reads the dialog before settling, and loadedUrl reads whatever the latest dialog's
 * WebView loaded.
 */
package jp.talveren.android.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dalnedor.ministar.MiniStarRun;
import com.dalnedor.ministar.stub.TalverenStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.talveren.android.sdk.R;
import jp.talveren.android.sdk.SdkHost;
import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeURL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GreeTest {
	private Activity activity;
	/**
	 * Filled by the listener in callback order. Tests compare the whole list, so an extra or
	 * repeated callback also fails.
	 */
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

	private void authorize() throws Exception {
		Gree.authorize(activity, listener);
		MiniStarRun.settle();
		// Declines single sign-on, so the dialog goes on to the approval page that loadedUrl
		// reads.
		MiniStarRun.navigate("greeapp://checksso_no");
		MiniStarRun.settle();
	}

	private void approve(String userId) throws Exception {
		// The verifier is the approving user's id; any id the account file does not have is
		// refused.
		MiniStarRun.navigate(activity.getString(R.string.oauth_callback_url) + "?oauth_verifier=" + userId);
		MiniStarRun.settle();
	}

	private String loadedUrl() {
		return shadowOf(MiniStarRun.findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
	}

	@Test
	public void appStartsWithTheSdkInitialisedForTheSandbox() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GreeApplication);
		// Both endpoints point at the sandbox hosts, and no one is signed in at start-up.
		assertEquals("http://os-sb.talveren.jp/api/rest", GreeURL.getSecureApiEndpoint());
		assertEquals("http://open-sb.talveren.jp/oauth/request_token", GreeCore.getInstance().getOAuthProvider().getRequestTokenEndpointUrl());
		assertFalse(Gree.isAuthorized());
	}

	@Test
	public void authorizeSignsInAndRefreshesTheUser() throws Exception {
		JSONObject account = TalverenStandIn.account();
		authorize();
		// Only the approval page's prefix is checked, since the request token after it is issued
		// anew on each run.
		assertTrue(loadedUrl().startsWith("http://open-sb.talveren.jp/oauth/authorize?oauth_token="));
		approve(account.getString("id"));
		assertEquals(Arrays.asList("authorized"), heard);
		assertTrue(Gree.isAuthorized());
		GreeUser user = Gree.getCurrentUser();
		assertEquals(account.getString("id"), user.getId());
		assertEquals(account.getString("nickname"), user.getNickName());
		assertEquals(account.getString("thumbnail"), user.getAvatarUrl());
		// A non-empty access token is the evidence that the token exchange, not just the callback,
		// completed.
		assertTrue(user.getOAuthAccessToken().length() > 0);
	}

	@Test
	public void backOnTheFirstPageCancels() throws Exception {
		authorize();
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Checked without a settle, so the back key's cancel reaches the listener and closes the
		// dialog during dispatchKeyEvent itself.
		assertEquals(Arrays.asList("cancel"), heard);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refusedUserGetsTheErrorDialogAndOnError() throws Exception {
		authorize();
		approve("nobody");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error_oauth_comm_message), shadowOf(alert).getMessage().toString());
		// A refusal calls nothing yet. onError comes only once the error dialog's OK is clicked
		// and the looper has settled.
		assertTrue(heard.isEmpty());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MiniStarRun.settle();
		assertEquals(Arrays.asList("error"), heard);
		assertFalse(Gree.isAuthorized());
	}

	@Test
	public void applicationInfoComesFromResources() {
		GreeApplicationInfo info = Gree.getApplicationInfo();
		assertEquals(activity.getString(R.string.app_id), info.getId());
		assertEquals(activity.getString(R.string.app_fullname), info.getName());
	}

	@Test
	public void updatePicksUpAChangedNickname() throws Exception {
		String original = System.getProperty("sns.account");
		// Works on a copy of the account file named by the sns.account property, so the nickname
		// change never touches the original.
		Path copy = Files.createTempFile("sns-account", ".json");
		try {
			JSONObject accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(original)), StandardCharsets.UTF_8));
			Files.write(copy, accounts.toString().getBytes(StandardCharsets.UTF_8));
			System.setProperty("sns.account", copy.toString());
			authorize();
			approve(accounts.getJSONObject("talveren").getString("id"));
			GreeUser user = Gree.getCurrentUser();
			accounts.getJSONObject("talveren").put("nickname", "Renamed");
			Files.write(copy, accounts.toString().getBytes(StandardCharsets.UTF_8));
			user.update();
			// update answers asynchronously, so this settles until the new nickname shows before
			// asserting.
			MiniStarRun.settleUntil(() -> user.getNickName().equals("Renamed"));
			assertEquals("Renamed", user.getNickName());
		} finally {
			// Restores the property and deletes the copy even when an assertion fails, so later
			// tests read the original account file.
			System.setProperty("sns.account", original);
			Files.delete(copy);
		}
	}

	@Test
	public void resourcesAreLookedUpThroughTheResourceClassGiven() {
		Context context = activity;
		GreeCore core = GreeCore.getInstance();
		assertEquals(R.style.Theme_WebViewDialog, core.getResourceId(context, "style.Theme_WebViewDialog"));
		assertEquals(R.string.app_id, core.getResourceId(context, "string.app_id"));
		// A name of a known type that does not exist gives 0. A name without the "type.name" form
		// gives -1.
		assertEquals(0, core.getResourceId(context, "string.no_such_text"));
		assertEquals(-1, core.getResourceId(context, "no_type"));
		Gree.setResourceClass(new GreeResource() {
			@Override
			public int getResourceId(Context c, String strResId) {
				// Redirects only string.app_id, passing every other name to the default lookup.
				return strResId.equals("string.app_id") ? R.string.app_fullname : super.getResourceId(c, strResId);
			}
		});
		assertEquals(R.string.app_fullname, core.getResourceId(context, "string.app_id"));
		// getApplicationInfo takes its id through the same lookup, so the override changes the
		// reported id to the app's full name.
		assertEquals(activity.getString(R.string.app_fullname), Gree.getApplicationInfo().getId());
	}
}
