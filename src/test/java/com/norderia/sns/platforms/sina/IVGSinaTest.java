/*
 * Tests the Sina platform, number 1, after a setup login that waits for the profile line. It
 * covers listing followers, signing in again when the Weibo token has expired, gathering 60 mutual
 * friends, writing faces only for friends who have one, publishing a picture, and a login error
 * when the account file has no entry. Tests that repoint sns.account put it back in finally.
 */
package com.norderia.sns.platforms.sina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnedor.ministar.Engine;
import com.dalnedor.ministar.stub.SnsAccount;
import com.norderia.jni.JNIUtilities;
import com.norderia.jni.jniutilities.GameHelperJNIUtilities;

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

@RunWith(RobolectricTestRunner.class)
public class IVGSinaTest {
	@Rule
	public Engine engine = new Engine();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void login() throws Exception {
		Engine.startApp();
		JNIUtilities.ivgLogin(1);
		assertTrue(engine.await("getMe 1 "));
	}

	@Test
	public void loginReachesEngineWithTheAccount() {
		// login 1 must be followed directly by the profile line, with the face given as a file
		// address.
		assertTrue(engine.printed().contains("login 1\ngetMe 1 {\"uid\":\"2000001\",\"name\":\"Mina Sina\",\"face\":\"file:stubs\\/face.png\"}"));
	}

	@Test
	public void myInfoAndEveryFollowerReachEngine() throws Exception {
		engine.clear();
		JNIUtilities.getMyInfo(1);
		assertTrue(engine.await("getMe 1 {\"uid\":\"2000001\""));
		JNIUtilities.ivgGetAllFriends(1);
		assertTrue(engine.await("getTotalFriends 1 "));
		// (?s) lets .* cross newlines; followers 2000002, 2000003 and 2000004 must all appear, in
		// that order.
		assertTrue(engine.printed().matches("(?s).*getTotalFriends 1 \\[.*\"2000002\".*\"2000003\".*\"2000004\".*"));
	}

	@Test
	public void expiredTokenSignsInAgainAndReachesEngine() throws Exception {
		// The current token is kept but its expiry is set to -1, so the next login has to sign in
		// again; the clear makes the await see only the lines that login prints.
		AccessToken expired = new AccessToken(Weibo.getInstance().getAccessToken().getToken(), "");
		expired.setExpiresIn("-1");
		Weibo.getInstance().setAccessToken(expired);
		engine.clear();
		JNIUtilities.ivgLogin(1);
		assertTrue(engine.await("login 1\ngetMe 1 {\"uid\":\"2000001\""));
	}

	@Test
	public void mutualFriendsBeyondTheFirstPageReachEngineOnce() throws Exception {
		JSONArray friends = new JSONArray();
		for (int i = 0; i < 60; i++) {
			friends.put(new JSONObject().put("uid", "s" + i).put("name", "S" + i));
		}
		File many = folder.newFile("many.json");
		Files.write(many.toPath(), new JSONObject().put("sina", SnsAccount.entry("sina").put("friends", friends)).toString().getBytes());
		String account = System.getProperty("sns.account");
		System.setProperty("sns.account", many.getPath());
		try {
			engine.clear();
			JNIUtilities.getMyInfo(1);
			assertTrue(engine.await("getMe 1 {\"uid\":\"2000001\""));
			// Clearing just before the mutual-friends call means that the uid count below covers
			// only that listing; 60 shows that each generated friend appears once, and s59 shows
			// that the last one is included.
			engine.clear();
			GameHelperJNIUtilities.ivgGetAllFriends(1);
			assertTrue(engine.await("getTotalFriends 1 "));
			assertEquals(60, engine.count("\"uid\""));
			assertTrue(engine.printed().contains("\"uid\":\"s59\""));
		} finally {
			System.setProperty("sns.account", account);
		}
	}

	@Test
	public void facesAreWrittenForThoseWhoHaveOne() throws Exception {
		File me = new File(folder.getRoot(), "me.png");
		JNIUtilities.getMyFace(1, me.getPath());
		JNIUtilities.ivgGetAllFriends(1);
		assertTrue(engine.await("getTotalFriends 1 "));
		JNIUtilities.getFriendsFace(1, folder.getRoot().getPath());
		assertTrue(engine.await("getFace 1 " + new File(folder.getRoot(), "2000004.png")));
		assertTrue(engine.await("getFace 1 " + me));
		// Friend 2000002 gets a non-empty face file, while 2000003 gets no file at all.
		assertTrue(new File(folder.getRoot(), "2000002.png").length() > 0);
		assertFalse(new File(folder.getRoot(), "2000003.png").exists());
	}

	@Test
	public void publishedPictureAndTextAreRecorded() throws Exception {
		JNIUtilities.publish(1, "", "MiniStar", "Three", "http://game.example/", "stubs/face.png");
		assertTrue(engine.await("publishOk 1"));
		// The record names the text, the picture path and the file's size in bytes.
		assertTrue(SnsAccount.published.contains("sina Three with pic stubs/face.png (" + new File("stubs/face.png").length() + " bytes)"));
	}

	@Test
	public void loginWithNoEntryReachesEngineAsLoginError() throws Exception {
		// Logging out first makes the next login read the account file, which now holds only {}.
		IVGSina.sharedIVGSina().logout();
		String account = System.getProperty("sns.account");
		File empty = folder.newFile("empty.json");
		Files.write(empty.toPath(), "{}".getBytes());
		System.setProperty("sns.account", empty.getPath());
		try {
			JNIUtilities.ivgLogin(1);
			assertTrue(engine.await("loginError 1 error"));
		} finally {
			System.setProperty("sns.account", account);
		}
	}
}
