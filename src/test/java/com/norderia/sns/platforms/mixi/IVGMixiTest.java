package com.norderia.sns.platforms.mixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnedor.ministar.MiniStarRun;
import com.dalnedor.ministar.stub.SnsAccount;
import com.norderia.jni.JNIUtilities;
import com.norderia.sns.platforms.SnsHost;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IVGMixiTest {
	private static final String APPROVED = MixiInfo.completeAuthUrl + "?code=mixi-approved-6000001";
	private static final String ME = "getMe 6 {\"uid\":\"6000001\",\"name\":\"Mina mixi\",\"face\":\"file:stubs\\/face.png\"} mixi-6000001";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final SnsHost host = new SnsHost();

	@Before
	public void start() throws Exception {
		host.start();
	}

	@After
	public void stop() {
		host.stop();
	}

	private String login() throws Exception {
		JNIUtilities.ivgLogin(6);
		host.await(MixiDialog.class);
		MiniStarRun.navigate(APPROVED);
		return host.await(ME);
	}

	@Test
	public void approvedLoginReachesEngineAsLoginThenMe() throws Exception {
		String engine = login();
		assertTrue(engine.indexOf("login 6") >= 0 && engine.indexOf("login 6") < engine.indexOf(ME));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void declinedLoginReachesEngineAsLoginError() throws Exception {
		JNIUtilities.ivgLogin(6);
		host.await(MixiDialog.class);
		MiniStarRun.navigate(MixiInfo.completeAuthUrl + "?error=access_denied");
		assertTrue(host.await("loginError 6").contains("loginError 6 error"));
		assertFalse(new OAuthTokenStore(host.activity).isTokenAvailable());
	}

	@Test
	public void getMyInfoAsksAgain() throws Exception {
		login();
		JNIUtilities.getMyInfo(6);
		host.await(ME, 2);
		assertEquals(2, host.count(ME));
	}

	@Test
	public void allFriendsReachEngine() throws Exception {
		login();
		JNIUtilities.ivgGetAllFriends(6);
		assertTrue(host.await("getTotalFriends 6").contains("getTotalFriends 6 [{\"uid\":\"6000002\",\"name\":\"Ren mixi\",\"face\":\"file:stubs\\/face.png\"}, "
				+ "{\"uid\":\"6000003\",\"name\":\"Aoi mixi\",\"face\":\"\"}]"));
	}

	@Test
	public void facesAreWritten() throws Exception {
		login();
		JNIUtilities.ivgGetAllFriends(6);
		host.await("getTotalFriends 6");
		File me = new File(folder.getRoot(), "me.png");
		JNIUtilities.getMyFace(6, me.getPath());
		JNIUtilities.getFriendsFace(6, folder.getRoot().getPath());
		File friend = new File(folder.getRoot(), "6000002.png");
		host.await("getFace 6 " + friend);
		assertTrue(host.await("getFace 6 " + me).contains("getFace 6 " + me));
		assertEquals(new File("stubs/face.png").length(), friend.length());
		assertEquals(new File("stubs/face.png").length(), me.length());
	}

	@Test
	public void publishUploadsPictureThenPostsVoiceShowingIt() throws Exception {
		login();
		int before = SnsAccount.published.size();
		JNIUtilities.publish(6, "[]", "Stage 3", "cleared it", "http://game.example/", "stubs/face.png");
		assertTrue(host.await("publishOk 6").contains("publishOk 6"));
		assertTrue(SnsAccount.published.get(before).startsWith("mixi photo "));
		String photo = SnsAccount.published.get(before).split(" ")[2];
		assertEquals("mixi voice {\"title\":\"Stage 3\",\"body\":\"<photo src=\\\"v2:" + photo + "\\\"> cleared it\"}",
				SnsAccount.published.get(before + 1));
	}

	@Test
	public void storedTokenIsReusedWithoutAskingAgain() throws Exception {
		login();
		JNIUtilities.ivgLogin(6);
		host.await(ME, 2);
		assertEquals(2, host.count("login 6"));
		assertEquals(2, host.count(ME));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void clearedTokenAsksAgain() throws Exception {
		login();
		IVGMixi.sharedIVGMixi().logout();
		JNIUtilities.getMyInfo(6);
		assertTrue(host.await("getMeError 6").contains("getMeError 6 error"));
		JNIUtilities.ivgLogin(6);
		assertTrue(host.await(MixiDialog.class).isShowing());
	}
}
