/*
 * Shows InviteDialog, RequestDialog and the mood dialog opened by ScreenShotButton, then drives
 * their web views with MiniStarRun.navigate. The tests check the URLs loaded and the messages sent
 * to a test Handler. The handler runs on the main looper and stores each message as "what obj" in
 * heard, so heard.toString() gives the order, for example "[5 null, 6 1002,1003]". Messages appear
 * in heard only after the main looper runs, which is why each test settles before reading it.
 */
package jp.talveren.android.sdk.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.dalnedor.ministar.MiniStarRun;

import java.util.ArrayList;
import java.util.List;

import jp.talveren.android.sdk.SdkHost;
import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.view.GreeFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServiceDialogsTest {
	private Activity activity;
	private final List<String> heard = new ArrayList<String>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			heard.add(message.what + " " + message.obj);
		}
	};

	@Before
	public void signIn() throws Exception {
		activity = SdkHost.start();
		SdkHost.signIn(activity, null);
	}

	@Test
	public void inviteDialogReportsTheInvitedFriends() throws Exception {
		InviteDialog dialog = new InviteDialog(activity);
		dialog.setHandler(handler);
		dialog.show();
		assertEquals(GreeURL.getInviteDialogContentUrl(), SdkHost.loadedUrl(dialog.getWindow().getDecorView()));
		// The closedialog action in the fragment passes recipientIds URL-encoded. It arrives
		// decoded as "1002,1003" on message 6, after message 5 with null, and the dialog is then
		// closed.
		MiniStarRun.navigate(GreeURL.getInviteDialogContentUrl() + "#appaction=closedialog&recipientIds=1002%2C1003");
		MiniStarRun.settle();
		assertEquals("[5 null, 6 1002,1003]", heard.toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void inviteDialogClosedWithNobodyInvitedReportsAnEmptyList() throws Exception {
		InviteDialog dialog = new InviteDialog(activity);
		dialog.setHandler(handler);
		dialog.show();
		MiniStarRun.navigate(GreeURL.getInviteDialogContentUrl() + "#appaction=closedialog&recipientIds=");
		MiniStarRun.settle();
		// An empty recipientIds arrives as an empty string, not as null.
		assertEquals("[5 null, 6 ]", heard.toString());
	}

	@Test
	public void loginLinkReturnsToItsBacktoPageAlone() throws Exception {
		InviteDialog dialog = new InviteDialog(activity);
		dialog.show();
		MiniStarRun.navigate(GreeURL.getPfUrl() + "?action=login&backto=http%3A%2F%2Fpf-sb.talveren.jp%2F%3Fmode%3Dsgp&ts=1");
		MiniStarRun.settle();
		// Of the login link, only the decoded backto address is loaded; action and ts are dropped.
		assertEquals("http://pf-sb.talveren.jp/?mode=sgp", SdkHost.loadedUrl(dialog.getWindow().getDecorView()));
	}

	@Test
	public void requestDialogReportsTheCallbackResult() throws Exception {
		RequestDialog dialog = new RequestDialog(activity);
		dialog.setTitle("Help").setUserIdList(new String[] {"1002", "", "1003"});
		dialog.setHandler(handler);
		dialog.show();
		// The empty id in the list is skipped, so only 1002 and 1003 appear as to_user_id[]. The
		// unset body is sent empty.
		assertTrue(SdkHost.loadedUrl(dialog.getWindow().getDecorView()).contains("&application_id=12345&is_native=1&callbackurl=greeapp12345://request?&title=Help&body=&to_user_id[]=1002&to_user_id[]=1003&backto_url="));
		MiniStarRun.navigate(GreeURL.getPfUrl() + "12345?verify_token=t1&url=greeapp12345%3A%2F%2Frequest%3Frequest_id%3D77%26result%3Dsent");
		MiniStarRun.settle();
		// The callback URL nested in the url parameter is decoded, giving message 11 and then
		// message 12 with a map holding request_id and result as asserted.
		assertEquals("[11 null, 12 {result=\"result=sent\", request_id=\"77\"}]", heard.toString());
	}

	@Test
	public void requestDialogSendsTitleAndBodyWhole() throws Exception {
		RequestDialog dialog = new RequestDialog(activity);
		// The "&" and "#" must be encoded in the URL so that getQueryParameter returns the title
		// and body whole.
		dialog.setTitle("Tom & Jerry").setBody("Level 2 #1");
		dialog.show();
		Uri sent = Uri.parse(SdkHost.loadedUrl(dialog.getWindow().getDecorView()));
		assertEquals("Tom & Jerry", sent.getQueryParameter("title"));
		assertEquals("Level 2 #1", sent.getQueryParameter("body"));
	}

	@Test
	public void screenShotButtonHandsThePictureToTheMoodDialog() throws Exception {
		ScreenShotButton button = new ScreenShotButton(activity);
		button.setOnScreenShotView(activity, activity.getWindow().getDecorView(), handler);
		button.performClick();
		MiniStarRun.settle();
		View mood = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(GreeURL.getMoodScreenshotDialogContentUrl(), SdkHost.loadedUrl(mood));
		MiniStarRun.navigate(GreeURL.getMoodScreenshotDialogContentUrl());
		// Once the mood page is loaded, the dialog passes the screenshot to it through a
		// javascript:setScreenshot call.
		assertTrue(SdkHost.loadedUrl(mood).startsWith("javascript:setScreenshot('/9j/"));
		MiniStarRun.navigate(GreeURL.getMoodScreenshotDialogContentUrl() + "#appaction=closedialog");
		MiniStarRun.settle();
		// The handler hears 3 when the screenshot dialog opens and 4 when it closes.
		assertEquals("[3 null, 4 null]", heard.toString());
	}

	@Test
	public void withoutADrawingSurfaceTheScreenShotFallsBackToTheView() throws Exception {
		GreeFrameLayout layout = new GreeFrameLayout(activity);
		activity.setContentView(layout);
		ScreenShotButton button = new ScreenShotButton(activity);
		// The four-argument overload takes a GreeFrameLayout as the content; the result must still
		// be a MoodDialog that receives a screenshot.
		button.setOnScreenShotView(activity, layout, activity.getWindow().getDecorView(), handler);
		button.performClick();
		MiniStarRun.settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MoodDialog);
		View mood = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		MiniStarRun.navigate(GreeURL.getMoodScreenshotDialogContentUrl());
		assertTrue(SdkHost.loadedUrl(mood).startsWith("javascript:setScreenshot('/9j/"));
	}
}
