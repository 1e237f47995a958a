package jp.talveren.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dalnedor.ministar.MiniStarActivity;
import com.dalnedor.ministar.MiniStarRun;
import com.dalnedor.ministar.stub.StandInServer;
import com.dalnedor.ministar.stub.TalverenStandIn;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.GreeApplicationInfo;
import jp.talveren.android.sdk.api.GreeUser;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The talveren SDK's example: calls its public API as a game would, against the platform's
 * stand-in, and prints what comes back. Each section is a method of its own, run in name order on a
 * freshly started app; a section that needs a signed-in user calls signIn first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkExample {
	protected Activity activity;

	@Before
	public void start() throws Exception {
		StandInServer.start();
		activity = Robolectric.buildActivity(MiniStarActivity.class).setup().get();
		MiniStarRun.settle();
	}

	/** Listener that prints what the sign-in ends in. */
	protected static final Gree.AuthListener PRINT = new Gree.AuthListener() {
		public void onAuthorized() {
			System.out.println("authorize: onAuthorized");
		}

		public void onCancel() {
			System.out.println("authorize: onCancel");
		}

		public void onError() {
			System.out.println("authorize: onError");
		}
	};

	/** Starts the sign-in and shows what the dialog loads: the platform's approval page. */
	protected void authorize() throws Exception {
		System.out.println("> Gree.authorize");
		Gree.authorize(activity, PRINT);
		MiniStarRun.settle();
		System.out.println("dialog loads " + shadowOf(MiniStarRun.findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl());
	}

	/** Plays the approval page: it navigates to the callback URL with the approving user as verifier. */
	protected void approve(String userId) throws Exception {
		String url = activity.getString(R.string.oauth_callback_url) + "?oauth_verifier=" + userId;
		System.out.println("> web " + url);
		MiniStarRun.navigate(url);
		MiniStarRun.settle();
	}

	/** Signs in as the account file's talveren user. */
	protected void signIn() throws Exception {
		authorize();
		approve(TalverenStandIn.account().getString("id"));
	}

	@Test
	public void signInAndUser() throws Exception {
		GreeApplicationInfo info = Gree.getApplicationInfo();
		System.out.println("app " + info.getId() + " " + info.getName() + " " + info.getUrl());
		System.out.println("authorized " + Gree.isAuthorized());
		signIn();
		System.out.println("authorized " + Gree.isAuthorized());
		GreeUser user = Gree.getCurrentUser();
		System.out.println("user " + user.getId() + " " + user.getNickName() + " " + user.getAvatarUrl());
		System.out.println("> GreeUser.update");
		user.update();
		MiniStarRun.settle();
		System.out.println("user " + user.getId() + " " + user.getNickName() + " " + user.getAvatarUrl());
	}

	@Test
	public void signInCancelledAndRefused() throws Exception {
		authorize();
		System.out.println("> back");
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MiniStarRun.settle();
		authorize();
		approve("not-" + TalverenStandIn.account().getString("id"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + shadowOf(alert).getMessage());
		System.out.println("> OK");
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MiniStarRun.settle();
	}
}
