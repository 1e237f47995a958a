/*
 * Tests platform 7's handling of tokens saved with IVGUtils. A stored token that has not expired
 * logs in without the authorise web view. An expired token, or a login after logout, starts that
 * web view for a result. The expiry stored after sign-in is the current time plus the returned
 * lifetime in seconds. PlatformsRun's await answers the started web view, so sign-in can finish,
 * and a last test compares the mutual friend list with the full list.
 */
package com.norderia.sns.platforms.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnedor.ministar.stub.SnsAccount;
import com.norderia.jni.JNIUtilities;
import com.norderia.jni.jniutilities.GameHelperJNIUtilities;
import com.norderia.sns.platforms.PlatformsRun;
import com.norderia.sns.platforms.utils.IVGUtils;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IVGTencentTest extends PlatformsRun {
	/**
	 * Saves a token under the keys the platform reads; TENCENT_TOKEN_LONG holds the expiry in
	 * milliseconds, compared against System.currentTimeMillis.
	 */
	private void storeToken(long expiresAt) {
		Map<String, String> datas = new HashMap<String, String>();
		datas.put("TENCENT_TOKEN", "tencent-mina_tencent");
		datas.put("TENCENT_TOKEN_LONG", "" + expiresAt);
		datas.put("TENCENT_TOKEN_STRING", "604800");
		IVGUtils.saveData(activity, datas);
	}

	private long storedExpiry() {
		Vector<String> keys = new Vector<String>();
		keys.add("TENCENT_TOKEN_LONG");
		return Long.parseLong(IVGUtils.getData(activity, keys).get("TENCENT_TOKEN_LONG"));
	}

	private void assertSignInStarted() {
		// Runs pending main-looper tasks before peeking, so that a web view started from the main
		// thread is already recorded.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(OAuthV2AuthorizeWebView.class.getName(),
				shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void storedTokenStillValidLogsInWithoutSignIn() throws Exception {
		storeToken(System.currentTimeMillis() + 60000);
		JNIUtilities.ivgLogin(7);
		await("getMe 7");
		assertTrue(engine.printed(), engine.printed().startsWith("login 7\n"));
		// A valid token means no activity was started for a result.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void expiredTokenSignsInAgainAndStoresNewExpiry() throws Exception {
		storeToken(System.currentTimeMillis() - 1);
		JNIUtilities.ivgLogin(7);
		assertSignInStarted();
		long before = System.currentTimeMillis();
		await("getMe 7");
		long expiresAt = storedExpiry();
		// For example, 604800 seconds is 604,800,000 ms, seven days; the stored expiry must fall
		// between the time before sign-in plus that and the current time plus that.
		assertTrue(expiresAt >= before + 604800 * 1000L && expiresAt <= System.currentTimeMillis() + 604800 * 1000L);
	}

	@Test
	public void threeMonthLifetimeIsStoredAsThreeMonthsLater() throws Exception {
		JNIUtilities.ivgLogin(7);
		await("getMe 7");
		OAuthV2 oAuth = new OAuthV2("http://www.studio-site.example/draw/index.html");
		oAuth.setAccessToken("tencent-mina_tencent");
		oAuth.setExpiresIn("7776000");
		long before = System.currentTimeMillis();
		// Delivers a sign-in result directly with request code 100001 and an OAuthV2 lifetime of
		// 7776000 seconds, which is 90 days, or 7,776,000,000 ms added to the time before the
		// call.
		shadowOf(activity).callOnActivityResult(100001, OAuthV2AuthorizeWebView.RESULT_CODE, new Intent().putExtra("oauth", oAuth));
		assertTrue(storedExpiry() >= before + 7776000 * 1000L);
	}

	@Test
	public void loginAfterLogoutSignsInAgain() throws Exception {
		storeToken(System.currentTimeMillis() + 60000);
		JNIUtilities.ivgLogin(7);
		await("getMe 7");
		IVGTencent.sharedIVGTencent().logout();
		JNIUtilities.ivgLogin(7);
		// After logout the stored token is no longer used, so login opens the authorise web view
		// again.
		assertSignInStarted();
	}

	@Test
	public void friendsAndFansBeyondTheFirstPageReachEngineOnce() throws Exception {
		JSONArray friends = new JSONArray();
		for (int i = 0; i < 60; i++) {
			friends.put(new JSONObject().put("uid", "t" + i).put("name", "T" + i));
		}
		useAccountFile(new JSONObject().put("tencent", SnsAccount.entry("tencent").put("friends", friends)).toString());
		JNIUtilities.ivgLogin(7);
		await("getMe 7");
		engine.clear();
		GameHelperJNIUtilities.ivgGetAllFriends(7);
		String mutual = await("getTotalFriends 7");
		engine.clear();
		JNIUtilities.ivgGetAllFriends(7);
		String all = await("getTotalFriends 7");
		// The mutual list holds the 60 generated friends, while the full list has 61 entries
		// because it also includes the fan hong_tencent.
		assertEquals(60, mutual.split("\"uid\"").length - 1);
		assertTrue(mutual, mutual.contains("\"uid\":\"t59\""));
		assertEquals(61, all.split("\"uid\"").length - 1);
		assertTrue(all, all.contains("\"uid\":\"t59\"") && all.contains("\"uid\":\"hong_tencent\""));
	}
}
