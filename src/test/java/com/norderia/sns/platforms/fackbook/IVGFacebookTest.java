/*
 * Drives the Facebook platform, number 0, through the same JNI entry points the engine calls, and
 * checks the lines the engine printed. It covers the account reaching the engine at login, profile
 * and friend listings, face files written to disk, a published picture and text recorded in
 * SnsAccount.published, and a login error when the account file has no entry. Every test begins
 * from the setup login, which has already printed getMe 0, so the platform's session is shared by
 * all calls within a test.
 */
package com.norderia.sns.platforms.fackbook;

import static org.junit.Assert.assertTrue;

import com.dalnedor.ministar.Engine;
import com.dalnedor.ministar.stub.SnsAccount;
import com.norderia.jni.JNIUtilities;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IVGFacebookTest {
	@Rule
	public Engine engine = new Engine();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void login() throws Exception {
		// Setup returns only once getMe 0 has been printed, so each test runs against a platform
		// that is already logged in.
		Engine.startApp();
		JNIUtilities.ivgLogin(0);
		assertTrue(engine.await("getMe 0 "));
	}

	@Test
	public void loginReachesEngineWithTheAccount() {
		// The login line must be followed directly by the profile line for the test account's uid
		// 100001.
		assertTrue(engine.printed().contains("login 0\ngetMe 0 {\"uid\":\"100001\",\"name\":\"Mina Facebook\""));
	}

	@Test
	public void myInfoAndEveryFriendReachEngine() throws Exception {
		// Clearing first makes the await below match output from this getMyInfo call rather than
		// the getMe line already printed by setup.
		engine.clear();
		JNIUtilities.getMyInfo(0);
		assertTrue(engine.await("getMe 0 {\"uid\":\"100001\""));
		JNIUtilities.ivgGetAllFriends(0);
		assertTrue(engine.await("getTotalFriends 0 "));
		// (?s) lets .* cross newlines; the pattern requires uid 100002 and then uid 100003 after
		// the list opens.
		assertTrue(engine.printed().matches("(?s).*getTotalFriends 0 \\[.*\"uid\":\"100002\".*\"uid\":\"100003\".*"));
	}

	@Test
	public void friendsAskedRightAfterFirstLoginReachEngine() throws Exception {
		// Setting the private static ivgFacebook field to null drops the shared instance, so
		// startAppWithNewPlatforms builds it again as on a first launch; friends are then asked
		// for straight after login, without waiting for getMe.
		Field shared = IVGFacebook.class.getDeclaredField("ivgFacebook");
		shared.setAccessible(true);
		shared.set(null, null);
		Engine.startAppWithNewPlatforms();
		engine.clear();
		JNIUtilities.ivgLogin(0);
		JNIUtilities.ivgGetAllFriends(0);
		assertTrue(engine.await("getTotalFriends 0 [{\"uid\":\"100002\""));
	}

	@Test
	public void facesAreWritten() throws Exception {
		File me = new File(folder.getRoot(), "me.png");
		JNIUtilities.getMyFace(0, me.getPath());
		JNIUtilities.ivgGetAllFriends(0);
		assertTrue(engine.await("getTotalFriends 0 "));
		// Friend faces are requested only after the friend list has been printed; each file is
		// named by the friend's uid plus .png.
		JNIUtilities.getFriendsFace(0, folder.getRoot().getPath());
		assertTrue(engine.await("getFace 0 " + new File(folder.getRoot(), "100003.png")));
		assertTrue(engine.await("getFace 0 " + me));
		byte[] face = Files.readAllBytes(new File("stubs/face.png").toPath());
		// A byte-for-byte match shows that the face was copied unchanged.
		assertTrue(java.util.Arrays.equals(face, Files.readAllBytes(new File(folder.getRoot(), "100002.png").toPath())));
	}

	@Test
	public void publishedPictureAndTextAreRecorded() throws Exception {
		JNIUtilities.publish(0, "", "MiniStar", "Three stars", "http://game.example/", "stubs/face.png");
		assertTrue(engine.await("publishOk 0"));
		assertTrue(SnsAccount.published.stream().anyMatch(p -> p.startsWith("facebook photos of 100001: Three stars")));
		assertTrue(SnsAccount.published.stream().anyMatch(p -> p.startsWith("facebook feed of 100001: Three stars picture=")));
	}

	@Test
	public void loginWithNoEntryReachesEngineAsLoginError() throws Exception {
		// Logging out first makes the next login read the account file again instead of reusing
		// the session.
		IVGFacebook.sharedIVGFacebook().logout();
		assertTrue(engine.await("logout 0"));
		String account = System.getProperty("sns.account");
		File empty = folder.newFile("empty.json");
		Files.write(empty.toPath(), "{}".getBytes());
		// The property now names a file holding only {}; finally restores it so later tests see
		// the original account file.
		System.setProperty("sns.account", empty.getPath());
		try {
			JNIUtilities.ivgLogin(0);
			assertTrue(engine.await("loginError 0 error"));
		} finally {
			System.setProperty("sns.account", account);
		}
	}
}
