/*
 * Exercises the me2day platform, number 4, from the engine's side. It covers login approved by
 * navigating the Me2dayDialog to its submit page, errors when offline or cancelled, repeated
 * profile reads, a 120-friend list, faces, publishing with and without a picture, and token reuse
 * or clearing. Robolectric's ShadowDialog and connectivity shadow let tests see dialogs and remove
 * the network. Each test starts a fresh app and platforms; sns.account is restored after each test
 * because some tests point it at another file.
 */
package com.norderia.sns.platforms.me2day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.dalnedor.ministar.Engine;
import com.dalnedor.ministar.MiniStarRun;
import com.dalnedor.ministar.stub.SnsAccount;
import com.norderia.jni.JNIUtilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IVGMe2dayTest {
	/**
	 * The exact line printed after a successful login or getMyInfo; tests count it to tell a
	 * second report from the first.
	 */
	private static final String ME = "getMe 4 {\"uid\":\"miname2\",\"name\":\"Mina me2day\",\"face\":\"file:stubs\\/face.png\"} ";

	@Rule
	public Engine engine = new Engine();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Captured when the test instance is built, before any test changes the property, so restore
	 * puts back the original file.
	 */
	private final String account = System.getProperty("sns.account");

	@Before
	public void start() throws Exception {
		Engine.startAppWithNewPlatforms();
	}

	@After
	public void restore() {
		System.setProperty("sns.account", account);
	}

	/**
	 * Polls until the newest dialog is a Me2dayDialog that is showing, then returns the newest
	 * dialog.
	 */
	private static Dialog showing() throws InterruptedException {
		Engine.await(() -> ShadowDialog.getLatestDialog() instanceof Me2dayDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static void offline() {
		// A null active network makes the device report no connection.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	private void login() throws Exception {
		JNIUtilities.ivgLogin(4);
		showing();
		// Navigating to the submit page stands in for the user approving; login counts as done
		// only once the ME line is printed.
		MiniStarRun.navigate("http://me2day.net/api/auth_submit_popup");
		assertTrue(engine.await(ME));
	}

	@Test
	public void approvedLoginReachesEngineAsLoginThenMe() throws Exception {
		login();
		String printed = engine.printed();
		// login 4 must be present and must come before the profile line.
		assertTrue(printed.indexOf("login 4") >= 0 && printed.indexOf("login 4") < printed.indexOf(ME));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginWithoutNetworkShowsAlertAndReachesEngineAsLoginError() throws Exception {
		offline();
		JNIUtilities.ivgLogin(4);
		assertTrue(engine.await("loginError 4 error"));
		// The latest dialog must be a plain AlertDialog, and no progress dialog may still be
		// showing.
		assertTrue(Engine.await(() -> ShadowDialog.getLatestDialog().getClass() == AlertDialog.class
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())));
	}

	@Test
	public void myInfoWithoutNetworkReachesEngineAsError() throws Exception {
		login();
		offline();
		JNIUtilities.getMyInfo(4);
		assertTrue(engine.await("getMeError 4 error"));
	}

	@Test
	public void cancelledLoginReachesEngineAsLoginError() throws Exception {
		JNIUtilities.ivgLogin(4);
		Dialog dialog = showing();
		// A back key press on the dialog cancels the login, which must reach the engine as
		// loginError and close the dialog.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(engine.await("loginError 4 error"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void myInfoReachesEngineAgain() throws Exception {
		login();
		JNIUtilities.getMyInfo(4);
		// Polls until the profile line has been printed twice: once from login and once from this
		// call.
		assertTrue(Engine.await(() -> engine.count(ME) == 2));
	}

	@Test
	public void everyFriendReachesEngine() throws Exception {
		login();
		JNIUtilities.ivgGetAllFriends(4);
		assertTrue(engine.await("getTotalFriends 4 [{\"uid\":\"jiho2\",\"name\":\"Jiho me2day\",\"face\":\"file:stubs\\/face.png\"}, "
				+ "{\"uid\":\"sora2\",\"name\":\"Sora me2day\",\"face\":\"\"}]"));
	}

	@Test
	public void friendsArePagedUntilEveryOneIsFetched() throws Exception {
		// Loads the current account file, replaces the me2day friends with 120 generated ones,
		// writes the result to a temporary file and points sns.account at it before logging in.
		JSONObject accounts = new JSONObject(new String(Files.readAllBytes(new File(account).toPath()), StandardCharsets.UTF_8));
		JSONArray friends = new JSONArray();
		for (int i = 0; i < 120; i++) {
			friends.put(new JSONObject().put("uid", "friend" + i).put("name", "Friend " + i).put("face", ""));
		}
		accounts.getJSONObject("me2day").put("friends", friends);
		File many = folder.newFile("many.json");
		Files.write(many.toPath(), accounts.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("sns.account", many.getPath());
		login();
		JNIUtilities.ivgGetAllFriends(4);
		assertTrue(engine.await("getTotalFriends 4"));
		String printed = engine.printed();
		// Only the text after getTotalFriends 4 is searched; both the match count and the number
		// of distinct uids must be 120, so no friend is lost or repeated.
		Matcher uid = Pattern.compile("\"uid\":\"(friend\\d+)\"").matcher(printed.substring(printed.indexOf("getTotalFriends 4")));
		Set<String> uids = new HashSet<String>();
		int count = 0;
		for (; uid.find(); count++) {
			uids.add(uid.group(1));
		}
		assertEquals(120, count);
		assertEquals(120, uids.size());
	}

	@Test
	public void facesAreWritten() throws Exception {
		login();
		JNIUtilities.ivgGetAllFriends(4);
		assertTrue(engine.await("getTotalFriends 4"));
		File me = new File(folder.getRoot(), "me.png");
		File friend = new File(folder.getRoot(), "jiho2.png");
		JNIUtilities.getMyFace(4, me.getPath());
		JNIUtilities.getFriendsFace(4, folder.getRoot().getPath());
		assertTrue(engine.await("getFace 4 " + friend));
		assertTrue(engine.await("getFace 4 " + me));
		// A length equal to that of stubs/face.png shows that each face file was written in full.
		assertEquals(new File("stubs/face.png").length(), friend.length());
		assertEquals(new File("stubs/face.png").length(), me.length());
	}

	@Test
	public void publishPostsTextWithPictureAttached() throws Exception {
		login();
		int before = SnsAccount.published.size();
		JNIUtilities.publish(4, "jiho2", "Stage 3", "cleared it", "http://game.example/", "stubs/face.png");
		assertTrue(engine.await("publishOk 4"));
		// The body puts the recipient between slashes, then the quoted title joined to the link,
		// then the text; the attachment is named by its file name with its size.
		assertEquals("me2day {post[body]=/jiho2/ \"Stage 3\":http://game.example/ cleared it, attachment=face.png ("
				+ new File("stubs/face.png").length() + " bytes)}", SnsAccount.published.get(before));
	}

	@Test
	public void publishWithoutPicturePostsTheText() throws Exception {
		// With invalid image data refused, an empty picture path gives a post with only the body.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		login();
		int before = SnsAccount.published.size();
		JNIUtilities.publish(4, "", "Stage 3", "cleared it", "http://game.example/", "");
		assertTrue(engine.await("publishOk 4"));
		assertEquals("me2day {post[body]=\"Stage 3\":http://game.example/ cleared it}", SnsAccount.published.get(before));
	}

	@Test
	public void publishRefusedByServerReachesEngineAsError() throws Exception {
		login();
		File none = folder.newFile("none.json");
		Files.write(none.toPath(), "{}".getBytes());
		// After login, the account file holds only {}, and the publish must reach the engine as
		// publishError 4.
		System.setProperty("sns.account", none.getPath());
		JNIUtilities.publish(4, "", "Stage 3", "cleared it", "http://game.example/", "stubs/face.png");
		assertTrue(engine.await("publishError 4 error"));
	}

	@Test
	public void storedTokenIsReusedWithoutAskingAgain() throws Exception {
		login();
		// A second login reuses the stored token: login 4 and the profile line each appear twice
		// and no dialog is showing.
		JNIUtilities.ivgLogin(4);
		assertTrue(Engine.await(() -> engine.count(ME) == 2));
		assertEquals(2, engine.count("login 4"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void clearedTokenAsksAgain() throws Exception {
		login();
		// logout clears the stored token, so the next login shows the dialog again.
		IVGMe2day.sharedIVGMe2day().logout();
		JNIUtilities.ivgLogin(4);
		assertTrue(showing().isShowing());
	}
}
