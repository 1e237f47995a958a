/*
 * Runs the same social-network jobs once per platform listed in platforms(). Each test calls a
 * bridge method with the platform number and waits, with the inherited await, for the line printed
 * for the engine; await returns that line. The line is then compared with the platform's entry in
 * the account file, read through SnsAccount. login completes a login first and clears the captured
 * output, so later waits see only the job's own lines.
 */
package com.norderia.sns.platforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnedor.ministar.stub.SnsAccount;
import com.norderia.jni.JNIUtilities;
import com.norderia.jni.jniutilities.GameHelperJNIUtilities;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * The engine's social-network jobs, through the JNI bridges as the native engine calls them, for
 * each platform against its entry in the account file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlatformJobsTest extends PlatformsRun {
	private final int platform;
	private final String name;
	/**
	 * Whether JNIUtilities' all-friends answer also lists fans; only tencent does.
	 * GameHelperJNIUtilities' list must never hold fans.
	 */
	private final boolean fansApart;

	public PlatformJobsTest(int platform, String name, boolean fansApart) {
		this.platform = platform;
		this.name = name;
		this.fansApart = fansApart;
	}

	/**
	 * Each run is named by its platform name, the second parameter.
	 */
	@Parameters(name = "{1}")
	public static List<Object[]> platforms() {
		return Arrays.asList(new Object[][] {
			{ 2, "renren", false },
			{ 5, "kaixin", false },
			{ 7, "tencent", true },
		});
	}

	private JSONObject account() {
		return SnsAccount.entry(name);
	}

	private void login() throws Exception {
		JNIUtilities.ivgLogin(platform);
		await("getMe " + platform);
		engine.clear();
	}

	private void assertMe(String line) throws Exception {
		// The JSON runs from the first '{' to the last '}' of the line. Example: "getMe 2
		// {"uid":"u1","name":"A"}" gives that object.
		JSONObject me = new JSONObject(line.substring(line.indexOf('{'), line.lastIndexOf('}') + 1));
		assertEquals(account().getString("uid"), me.getString("uid"));
		assertEquals(account().getString("name"), me.getString("name"));
	}

	@Test
	public void loginReachesEngineThenMe() throws Exception {
		JNIUtilities.ivgLogin(platform);
		String me = await("getMe " + platform);
		// The leading "\n" lets a login line at the very start match as a whole line. The test
		// requires it to exist and to come before the getMe line.
		int login = ("\n" + engine.printed()).indexOf("\nlogin " + platform + "\n");
		assertTrue(engine.printed(), login >= 0 && login < engine.printed().indexOf(me));
		assertMe(me);
	}

	@Test
	public void getMyInfoGivesMe() throws Exception {
		login();
		JNIUtilities.getMyInfo(platform);
		assertMe(await("getMe " + platform));
	}

	@Test
	public void bothBridgesGiveEveryFriend() throws Exception {
		login();
		List<JSONObject> friends = SnsAccount.list(account(), "friends");
		List<JSONObject> fans = SnsAccount.list(account(), "fans");
		// The entry must list at least two friends.
		assertTrue(friends.size() > 1);
		JNIUtilities.ivgGetAllFriends(platform);
		String all = await("getTotalFriends " + platform);
		// Cleared so the second wait cannot return the first bridge's line.
		engine.clear();
		GameHelperJNIUtilities.ivgGetAllFriends(platform);
		String mutual = await("getTotalFriends " + platform);
		for (JSONObject friend : friends) {
			assertTrue(all, all.contains("\"uid\":\"" + friend.getString("uid") + "\""));
			assertTrue(mutual, mutual.contains("\"uid\":\"" + friend.getString("uid") + "\""));
		}
		for (JSONObject fan : fans) {
			assertEquals(fansApart, all.contains("\"uid\":\"" + fan.getString("uid") + "\""));
			assertFalse(mutual, mutual.contains("\"uid\":\"" + fan.getString("uid") + "\""));
		}
	}

	@Test
	public void facesAreWritten() throws Exception {
		login();
		File me = new File(folder.getRoot(), "me.png");
		JNIUtilities.getMyFace(platform, me.getPath());
		// Example: for platform 2 the line must read "getFace 2 <folder>/me.png", and the file
		// must be non-empty.
		assertEquals("getFace " + platform + " " + me, await("getFace " + platform));
		assertTrue(me.length() > 0);
		engine.clear();
		// The friend list is fetched before getFriendsFace. Each face is written as <uid>.png
		// inside the given folder, and the first friend's line is awaited.
		JNIUtilities.ivgGetAllFriends(platform);
		await("getTotalFriends " + platform);
		File friends = new File(folder.getRoot(), "friends");
		JNIUtilities.getFriendsFace(platform, friends.getPath());
		JSONObject friend = SnsAccount.list(account(), "friends").get(0);
		File face = new File(friends, friend.getString("uid") + ".png");
		assertEquals("getFace " + platform + " " + face, await("getFace " + platform));
		assertTrue(face.length() > 0);
	}

	@Test
	public void publishIsRecordedThenOk() throws Exception {
		login();
		// published is shared across tests, so only the records added after this count are
		// checked.
		int before = SnsAccount.published.size();
		JNIUtilities.publish(platform, "", "Title", "Hello stars", "http://game.example/link", "stubs/face.png");
		await("publishOk " + platform);
		String posts = String.join("\n", SnsAccount.published.subList(before, SnsAccount.published.size()));
		// Each new record starts with the platform name and a space, and must contain the message
		// and the text "bytes)".
		assertTrue(posts, posts.startsWith(name + " ") && posts.contains("Hello stars") && posts.contains("bytes)"));
	}

	@Test
	public void loginWithoutAccountEntryIsLoginError() throws Exception {
		// With an empty account file the platform has no entry, so login must end in "loginError
		// <platform> error".
		useAccountFile("{}");
		JNIUtilities.ivgLogin(platform);
		assertEquals("loginError " + platform + " error", await("loginError " + platform));
	}
}
