/*
 * Drives the mixi platform, number 6. It covers login approved or declined by navigating the
 * MixiDialog to MixiInfo.completeAuthUrl with a code or an error parameter, profile reads, a
 * friend list longer than one page, faces, publishing a photo followed by a voice post that shows
 * it, and token reuse or clearing. Each test starts a fresh app and platforms, and login counts as
 * done only once the ME line has been printed.
 */
package com.norderia.sns.platforms.mixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.dalnedor.ministar.Engine;
import com.dalnedor.ministar.MiniStarRun;
import com.dalnedor.ministar.stub.SnsAccount;
import com.norderia.jni.JNIUtilities;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IVGMixiTest {
	/**
	 * The exact profile line, which ends with the token text; counting it shows whether a second
	 * report arrived.
	 */
	private static final String ME = "getMe 6 {\"uid\":\"6000001\",\"name\":\"Mina mixi\",\"face\":\"file:stubs\\/face.png\"} mixi-6000001";

	@Rule
	public Engine engine = new Engine();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void start() throws Exception {
		Engine.startAppWithNewPlatforms();
	}

	private static Dialog showing() throws InterruptedException {
		Engine.await(() -> ShadowDialog.getLatestDialog() instanceof MixiDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void login() throws Exception {
		JNIUtilities.ivgLogin(6);
		showing();
		// A code parameter approves the login; the engine must then see login 6 and the ME line.
		MiniStarRun.navigate(MixiInfo.completeAuthUrl + "?code=mixi-approved-6000001");
		assertTrue(engine.await(ME));
	}

	@Test
	public void approvedLoginReachesEngineAsLoginThenMe() throws Exception {
		login();
		String printed = engine.printed();
		assertTrue(printed.indexOf("login 6") >= 0 && printed.indexOf("login 6") < printed.indexOf(ME));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void declinedLoginReachesEngineAsLoginError() throws Exception {
		JNIUtilities.ivgLogin(6);
		showing();
		MiniStarRun.navigate(MixiInfo.completeAuthUrl + "?error=access_denied");
		assertTrue(engine.await("loginError 6 error"));
		// An access_denied reply must leave no token in OAuthTokenStore, so a later login asks
		// again.
		assertFalse(new OAuthTokenStore(JNIUtilities.getActivity()).isTokenAvailable());
	}

	@Test
	public void myInfoReachesEngineAgain() throws Exception {
		login();
		JNIUtilities.getMyInfo(6);
		// Polls until the profile line has been printed twice: once from login and once from this
		// call.
		assertTrue(Engine.await(() -> engine.count(ME) == 2));
	}

	@Test
	public void everyFriendReachesEngine() throws Exception {
		login();
		JNIUtilities.ivgGetAllFriends(6);
		assertTrue(engine.await("getTotalFriends 6 [{\"uid\":\"6000002\",\"name\":\"Ren mixi\",\"face\":\"file:stubs\\/face.png\"}, "
				+ "{\"uid\":\"6000003\",\"name\":\"Aoi mixi\",\"face\":\"\"}]"));
	}

	@Test
	public void friendsBeyondTheFirstPageReachEngine() throws Exception {
		JSONArray friends = new JSONArray();
		// 51 friends without faces; the await looks for the last one, m50, closing the list, with
		// its face printed as an empty string.
		for (int i = 0; i < 51; i++) {
			friends.put(new JSONObject().put("uid", "m" + i).put("name", "M" + i));
		}
		File file = folder.newFile("account.json");
		Files.write(file.toPath(), new JSONObject().put("mixi", SnsAccount.entry("mixi").put("friends", friends)).toString().getBytes());
		// The property is read before it is repointed and put back in finally, so later tests see
		// the original account file.
		String account = System.getProperty("sns.account");
		System.setProperty("sns.account", file.getPath());
		try {
			login();
			JNIUtilities.ivgGetAllFriends(6);
			assertTrue(engine.await("{\"uid\":\"m50\",\"name\":\"M50\",\"face\":\"\"}]"));
		} finally {
			System.setProperty("sns.account", account);
		}
	}

	@Test
	public void facesAreWritten() throws Exception {
		login();
		JNIUtilities.ivgGetAllFriends(6);
		assertTrue(engine.await("getTotalFriends 6"));
		File me = new File(folder.getRoot(), "me.png");
		File friend = new File(folder.getRoot(), "6000002.png");
		JNIUtilities.getMyFace(6, me.getPath());
		JNIUtilities.getFriendsFace(6, folder.getRoot().getPath());
		assertTrue(engine.await("getFace 6 " + friend));
		assertTrue(engine.await("getFace 6 " + me));
		// A length equal to that of stubs/face.png shows that each face file was written in full.
		assertEquals(new File("stubs/face.png").length(), friend.length());
		assertEquals(new File("stubs/face.png").length(), me.length());
	}

	@Test
	public void publishUploadsPictureThenPostsVoiceShowingIt() throws Exception {
		login();
		int before = SnsAccount.published.size();
		// An empty JSON array is passed as the recipients.
		JNIUtilities.publish(6, "[]", "Stage 3", "cleared it", "http://game.example/", "stubs/face.png");
		assertTrue(engine.await("publishOk 6"));
		assertTrue(SnsAccount.published.get(before).startsWith("mixi photo "));
		// The third space-separated word of the photo record is the photo id, which the voice
		// body's photo tag must reference.
		String photo = SnsAccount.published.get(before).split(" ")[2];
		assertEquals("mixi voice {\"title\":\"Stage 3\",\"body\":\"<photo src=\\\"v2:" + photo + "\\\"> cleared it\"}",
				SnsAccount.published.get(before + 1));
	}

	@Test
	public void storedTokenIsReusedWithoutAskingAgain() throws Exception {
		login();
		JNIUtilities.ivgLogin(6);
		assertTrue(Engine.await(() -> engine.count(ME) == 2));
		// A second login reuses the stored token: login 6 and ME each appear twice and no dialog
		// is showing.
		assertEquals(2, engine.count("login 6"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void clearedTokenAsksAgain() throws Exception {
		login();
		// After logout, getMyInfo fails with getMeError and the next login shows the dialog again.
		IVGMixi.sharedIVGMixi().logout();
		JNIUtilities.getMyInfo(6);
		assertTrue(engine.await("getMeError 6 error"));
		JNIUtilities.ivgLogin(6);
		assertTrue(showing().isShowing());
	}
}
