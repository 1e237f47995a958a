/*
 * Runs the SDK's data calls for achievements, scores, app data, text inspection, analytics and the
 * request count against the server that StandInServer.start brings up. Setup copies the account
 * JSON named by the sns.account property into a temp file with a fresh user id, then points the
 * property at the copy; @After points it back and deletes the copy. Tests that edit and rewrite
 * the copy change what the server sees partway through. Answer captures a callback, await and
 * failure pump MiniStarRun until it is done, and lastBody and posts inspect
 * TalverenDataStandIn.received to check what was sent.
 */
package jp.talveren.android.sdk.api.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dalnedor.ministar.MiniStarActivity;
import com.dalnedor.ministar.MiniStarRun;
import com.dalnedor.ministar.stub.StandInServer;
import com.dalnedor.ministar.stub.TalverenDataStandIn;
import com.dalnedor.ministar.stub.TalverenStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.talveren.android.sdk.R;
import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.GreeRequest;
import jp.talveren.android.sdk.api.OnResponseListener;
import jp.talveren.android.sdk.core.GreeAnalytics;
import jp.talveren.android.sdk.core.GreeCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK's data jobs against the platform's stand-in, each test signed in as a user of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
	private Activity activity;
	private String original;
	private Path account;
	/**
	 * The parsed account file. Tests edit it and call writeAccount to make the change visible in
	 * the copy.
	 */
	private JSONObject accounts;
	/**
	 * This test's user id. It is compared with ids the server returns, and it keys the HMAC of
	 * signed calls.
	 */
	private String me;

	/** Keeps what a call ends in. */
	private static class Answer<T> implements OnResponseListener<T> {
		T data;
		String error;
		boolean done;

		public void onSuccess(T response) {
			data = response;
			done = true;
		}

		public void onFailure(String response) {
			// String.valueOf turns a null failure text into "null", so a failure always leaves
			// error non-null. failure() depends on that to tell a failure from a success.
			error = String.valueOf(response);
			done = true;
		}
	}

	@Before
	public void start() throws Exception {
		StandInServer.start();
		original = System.getProperty("sns.account");
		accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(original)), StandardCharsets.UTF_8));
		// A "9" followed by System.nanoTime, for example "9123456789", gives each test an id of
		// its own.
		me = "9" + System.nanoTime();
		accounts.getJSONObject("talveren").put("id", me);
		// The copy goes in the original file's directory and is named account*.json.
		account = Files.createTempFile(Paths.get(original).toAbsolutePath().getParent(), "account", ".json");
		writeAccount();
		System.setProperty("sns.account", account.toString());
		activity = Robolectric.buildActivity(MiniStarActivity.class).setup().get();
		MiniStarRun.settle();
	}

	@After
	public void restore() throws Exception {
		System.setProperty("sns.account", original);
		Files.delete(account);
	}

	private void writeAccount() throws Exception {
		Files.write(account, accounts.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void signIn() throws Exception {
		Gree.authorize(activity, new Gree.AuthListener() {
			public void onAuthorized() {
			}

			public void onCancel() {
			}

			public void onError() {
			}
		});
		MiniStarRun.settle();
		MiniStarRun.navigate("greeapp://checksso_no");
		MiniStarRun.settle();
		// Signing in answers checksso_no and then hits the OAuth callback with me as
		// oauth_verifier. The final assert fails the test if authorization did not complete.
		MiniStarRun.navigate(activity.getString(R.string.oauth_callback_url) + "?oauth_verifier=" + me);
		MiniStarRun.settle();
		assertTrue(Gree.isAuthorized());
	}

	/**
	 * Pumps until the listener is called, then fails if it never was or if it failed, using the
	 * error text as the message. It returns the data, which is null for Void calls.
	 */
	private static <T> T await(Answer<T> answer) throws Exception {
		MiniStarRun.settleUntil(() -> answer.done);
		assertTrue("no answer came", answer.done);
		assertNull(answer.error, answer.error);
		return answer.data;
	}

	/**
	 * The counterpart of await: fails unless the call ended in onFailure, and shows any data that
	 * came instead.
	 */
	private static String failure(Answer<?> answer) throws Exception {
		MiniStarRun.settleUntil(() -> answer.done);
		assertTrue("no failure came: " + answer.data, answer.error != null);
		return answer.error;
	}

	/**
	 * A People built from nothing but an id, which is all the list calls here need to name a user.
	 */
	private static People people(String id) throws Exception {
		People people = new People();
		people.parse(new JSONObject().put("id", id));
		return people;
	}

	private static Map<String, Achievement> byId(ListableResource<Achievement> list) {
		Map<String, Achievement> map = new HashMap<String, Achievement>();
		for (Achievement achievement : list.getList()) {
			map.put(achievement.getId(), achievement);
		}
		return map;
	}

	/**
	 * Lowercase hex HMAC-SHA1 of value with a UTF-8 key, two digits per byte, 40 characters in
	 * all. The tests key it with me plus the nonce from the sent body.
	 */
	private static String hmac(String key, String value) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** The JSON body of the last call that the platform received whose method and URI start with prefix. */
	private static JSONObject lastBody(String prefix) throws Exception {
		// Copies the list before scanning and walks it from the end, so the newest matching call
		// wins. The body starts one past " {": "POST /x {\"a\":1}" yields {"a":1}.
		List<String> calls = new ArrayList<String>(TalverenDataStandIn.received);
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).startsWith(prefix)) {
				return new JSONObject(calls.get(i).substring(calls.get(i).indexOf(" {") + 1));
			}
		}
		throw new AssertionError("no call " + prefix);
	}

	@Test
	public void achievementsListUnlockAndThumbnail() throws Exception {
		signIn();
		Answer<ListableResource<Achievement>> list = new Answer<ListableResource<Achievement>>();
		Achievement.list(people(me), list);
		Map<String, Achievement> achievements = byId(await(list));
		// The new user sees two achievements, 501 already unlocked and 502 locked.
		assertEquals(2, achievements.size());
		assertTrue(achievements.get("501").isUnlocked());
		Achievement star = achievements.get("502");
		assertFalse(star.isUnlocked());
		assertEquals("Star Collector", star.getName());
		assertEquals(50, star.getScore());

		Answer<Void> unlocked = new Answer<Void>();
		assertTrue(star.unlock(unlocked));
		await(unlocked);
		JSONObject body = lastBody("POST /api/rest/sgpachievement/@me/@self/@app");
		assertEquals("502", body.getString("achievementDetailId"));
		// The unlock sends the id and a hash of HMAC(me + nonce, "502"), recomputed here from the
		// nonce in the same body.
		assertEquals(hmac(me + body.getString("nonce"), "502"), body.getString("hash"));
		list = new Answer<ListableResource<Achievement>>();
		Achievement.list(people(me), list);
		assertTrue(byId(await(list)).get("502").isUnlocked());

		Answer<Bitmap> thumbnail = new Answer<Bitmap>();
		// true means the load started. The bitmap delivered is 32 wide and is the same object
		// getLockThumbnail then returns.
		assertTrue(star.loadThumbnail(false, thumbnail));
		assertEquals(32, await(thumbnail).getWidth());
		assertEquals(thumbnail.data, star.getLockThumbnail());
	}

	@Test
	public void onlyTheUsersOwnAchievementsUnlock() throws Exception {
		signIn();
		Answer<ListableResource<Achievement>> list = new Answer<ListableResource<Achievement>>();
		Achievement.list(people("1002"), list);
		Achievement theirs = byId(await(list)).get("502");
		// For another user's achievement, unlock returns false. list(1, …) is refused while
		// list(2, …) delivers two states of 502, locked and then unlocked.
		assertFalse(theirs.unlock(new Answer<Void>()));
		Answer<ListableResource<Achievement>> states = new Answer<ListableResource<Achievement>>();
		assertFalse(theirs.list(1, states));
		assertTrue(theirs.list(2, states));
		List<Boolean> unlocked = new ArrayList<Boolean>();
		for (Achievement state : await(states).getList()) {
			assertEquals("502", state.getId());
			unlocked.add(state.isUnlocked());
		}
		assertEquals(Arrays.asList(false, true), unlocked);
	}

	@Test
	public void submittedScoreTakesItsPlaceAmongTheFriends() throws Exception {
		signIn();
		Answer<Void> submitted = new Answer<Void>();
		Score.submit("stage1", 2000, submitted);
		await(submitted);
		JSONObject body = lastBody("POST /api/rest/sgpscore/@me/@self/@app");
		assertEquals("stage1", body.getString("category"));
		// The score is signed the same way as an unlock, with the score value "2000" as the HMAC
		// input.
		assertEquals(hmac(me + body.getString("nonce"), "2000"), body.getString("hash"));

		Answer<Score> high = new Answer<Score>();
		Score.highScore(null, 1, "stage1", high);
		assertEquals(2000, await(high).getScore());
		// Rank 2 follows from the ranking below: 2000 sits between 1002 at 2400 and 1003 at 800.
		assertEquals(2, high.data.getRank());
		assertEquals(me, high.data.getPeople().getId());
		Answer<ListableResource<Score>> ranking = new Answer<ListableResource<Score>>();
		Score.ranking(null, 2, "stage1", Score.PERIOD_TOTAL, ranking);
		List<String> places = new ArrayList<String>();
		for (Score score : await(ranking).getList()) {
			places.add(score.getRank() + " " + score.getPeople().getId() + " " + score.getScore());
		}
		assertEquals(Arrays.asList("1 1002 2400", "2 " + me + " 2000", "3 1003 800"), places);
	}

	/**
	 * Counts score POSTs whose text contains the category in quotes, for example "\"stage2\"",
	 * over a copy of the received list.
	 */
	private static int posts(String category) {
		int posts = 0;
		for (String call : new ArrayList<String>(TalverenDataStandIn.received)) {
			posts += call.startsWith("POST /api/rest/sgpscore/") && call.contains("\"" + category + "\"") ? 1 : 0;
		}
		return posts;
	}

	@Test
	public void failedScoreIsReportedSentAndRetriedAMinuteLater() throws Exception {
		signIn();
		// With the id in the account file changed, the first submit is rejected by the server. The
		// listener is still called with success, since await asserts no error, and one post is
		// seen.
		accounts.getJSONObject("talveren").put("id", "someone-else");
		writeAccount();
		Answer<Void> submitted = new Answer<Void>();
		Score.submit("stage2", 300, submitted);
		await(submitted);
		assertEquals(1, posts("stage2"));

		accounts.getJSONObject("talveren").put("id", me);
		writeAccount();
		// After the id is restored, the loop polls every 500 ms for up to 75 s until a second post
		// for stage2 appears. That leaves a margin over the one-minute retry named by the test.
		for (long end = System.currentTimeMillis() + 75000; posts("stage2") < 2 && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
		}
		assertEquals(2, posts("stage2"));
		Answer<Score> high = new Answer<Score>();
		Score.highScore(null, 1, "stage2", high);
		assertEquals(300, await(high).getScore());
	}

	@Test
	public void appDataPutGetAndRemove() throws Exception {
		signIn();
		AppData data = AppData.getInstance();
		data.put("level", "7");
		assertEquals("7", data.get("level"));
		data.remove("level");
		assertNull(data.get("level"));

		Answer<Void> put = new Answer<Void>();
		data.putAsync("coins", "120", put);
		await(put);
		Answer<Map<String, String>> got = new Answer<Map<String, String>>();
		data.getAsync("coins", got);
		assertEquals("120", await(got).get("coins"));
		Answer<Void> removed = new Answer<Void>();
		data.removeAsync("coins", removed);
		await(removed);
		got = new Answer<Map<String, String>>();
		data.getAsync("coins", got);
		// Once removed, a key read through getAsync ends in onFailure rather than in a null value.
		failure(got);
	}

	@Test
	public void appDataCacheAnswersWithoutThePlatform() throws Exception {
		signIn();
		AppData data = AppData.getInstance();
		data.enableLocalCache(activity);
		try {
			data.put("stage", "3");
			int calls = TalverenDataStandIn.received.size();
			assertEquals("3", data.get("stage"));
			Answer<Map<String, String>> got = new Answer<Map<String, String>>();
			data.getAsync("stage", got);
			// Read without await: with the cache enabled, getAsync has already answered when it
			// returns. The next assert shows the platform received no new call.
			assertEquals("3", got.data.get("stage"));
			assertEquals(calls, TalverenDataStandIn.received.size());

			Answer<Void> put = new Answer<Void>();
			data.putAsync("stage", "4", put);
			await(put);
			assertEquals("4", data.get("stage"));
			data.clearLocalCache();
			// With the cache cleared and disabled, "5" is put without it. Re-enabling must still
			// return "5" rather than the earlier "4".
			data.disableLocalCache();
			data.put("stage", "5");
			data.enableLocalCache(activity);
			assertEquals("5", data.get("stage"));
		} finally {
			// The finally block clears and disables the cache so that the shared AppData instance
			// does not carry it into other tests.
			data.clearLocalCache();
			data.disableLocalCache();
		}
	}

	@Test
	public void requestsSendParamsInTheQueryOrTheBodyByMethod() throws Exception {
		signIn();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fields", "a");
		String path = "/appdata/@me/@self/@app";
		// Methods 1 to 4 come out as GET, POST, PUT and DELETE. GET and DELETE put params in the
		// query, POST and PUT send them as a JSON body. Each received entry reads "METHOD URI
		// BODY", with a trailing space when there is no body.
		for (int method = 1; method <= 4; method++) {
			new GreeRequest().makeGreeRequest(path, method, params);
		}
		// Only the last four entries are compared, so nothing else may be recorded during the
		// loop.
		List<String> calls = TalverenDataStandIn.received.subList(TalverenDataStandIn.received.size() - 4, TalverenDataStandIn.received.size());
		assertEquals(Arrays.asList("GET /api/rest" + path + "?fields=a ", "POST /api/rest" + path + " {\"fields\":\"a\"}",
				"PUT /api/rest" + path + " {\"fields\":\"a\"}", "DELETE /api/rest" + path + "?fields=a "), calls);
	}

	@Test
	public void inspectionCreateGetUpdateRemoveAndWatch() throws Exception {
		signIn();
		Answer<Inspection> created = new Answer<Inspection>();
		Inspection.create("Hello stars", created);
		String id = await(created).getTextId();
		Answer<Inspection> got = new Answer<Inspection>();
		Inspection.get(id, got);
		assertEquals("Hello stars", await(got).getData());
		assertEquals(me, got.data.getAuthorId());
		// A new text comes back as STATUS_INSPECTING, with the signed-in user as its author.
		assertEquals(Inspection.STATUS_INSPECTING, got.data.getStatus());

		List<Integer> updates = new ArrayList<Integer>();
		InspectionStateWatcher.OnUpdateListener listener = inspection -> updates.add(inspection.getStatus());
		InspectionStateWatcher.getInstance().addOnUpdateListener(listener);
		try {
			assertTrue(InspectionStateWatcher.getInstance().add(got.data));
			// Moves the main looper three hours ahead so the watcher's scheduled check runs; the
			// listener then gets STATUS_ALLOWED once.
			ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
			MiniStarRun.settleUntil(() -> !updates.isEmpty());
			assertEquals(Arrays.asList(Inspection.STATUS_ALLOWED), updates);
		} finally {
			// The watcher is a shared instance, so the listener is removed even when an assert
			// fails.
			InspectionStateWatcher.getInstance().removeOnUpdateListener(listener);
		}

		Answer<Void> updated = new Answer<Void>();
		got.data.update("Stars everywhere", updated);
		await(updated);
		got = new Answer<Inspection>();
		Inspection.get(id, got);
		assertEquals("Stars everywhere", await(got).getData());
		Answer<Void> removed = new Answer<Void>();
		got.data.remove(removed);
		await(removed);
		got = new Answer<Inspection>();
		Inspection.get(id, got);
		failure(got);
	}

	@Test
	public void aTextStillUnderInspectionIsWatchedUntilDecided() throws Exception {
		signIn();
		Answer<Inspection> created = new Answer<Inspection>();
		Inspection.create("Hello again", created);
		List<Integer> updates = new ArrayList<Integer>();
		InspectionStateWatcher.OnUpdateListener listener = inspection -> updates.add(inspection.getStatus());
		InspectionStateWatcher.getInstance().addOnUpdateListener(listener);
		try {
			assertTrue(InspectionStateWatcher.getInstance().add(await(created)));
			ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
			MiniStarRun.settle();
			// After the first three-hour step the text is still undecided and no update has
			// arrived. Only the second step brings STATUS_ALLOWED.
			assertTrue(updates.isEmpty());
			ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
			MiniStarRun.settleUntil(() -> !updates.isEmpty());
			assertEquals(Arrays.asList(Inspection.STATUS_ALLOWED), updates);
		} finally {
			InspectionStateWatcher.getInstance().removeOnUpdateListener(listener);
		}
	}

	@Test
	public void analyticsLogReachesThePlatform() throws Exception {
		signIn();
		Map<String, String> params = new HashMap<String, String>();
		params.put(GreeAnalytics.Params.KEY_CALLERPATH, "title");
		// The size is taken first so that the wait ends on a new entry; "i" and "p" in the logged
		// map carry the type and the caller path.
		int before = TalverenStandIn.analytics.size();
		GreeAnalytics.log(GreeAnalytics.Params.TYPE_APPTOP, params);
		MiniStarRun.settleUntil(() -> TalverenStandIn.analytics.size() > before);
		Map<String, String> logged = TalverenStandIn.analytics.get(TalverenStandIn.analytics.size() - 1);
		assertEquals(GreeAnalytics.Params.TYPE_APPTOP, logged.get("i"));
		assertEquals("title", logged.get("p"));
	}

	@Test
	public void requestCountIsCachedUntilCleared() throws Exception {
		// The account starts with 5 requests, written before sign-in.
		accounts.getJSONObject("talveren").put("requests", 5);
		writeAccount();
		signIn();
		GreeCore core = GreeCore.getInstance();
		List<Integer> updates = new ArrayList<Integer>();
		core.setTitlebarListener(count -> updates.add(count));
		core.getRequestCount();
		MiniStarRun.settleUntil(() -> !updates.isEmpty());
		assertEquals(5, core.getRequestCountFromCache());
		accounts.getJSONObject("talveren").put("requests", 7);
		writeAccount();
		MiniStarRun.settle();
		// Changing the server's count to 7 leaves the cached 5 in place.
		assertEquals(5, core.getRequestCountFromCache());
		MiniStarRun.settle();
		core.clearRequestCountCache();
		// Clearing sets the cache to 0 at once and reports 0 to the listener; a refetch then
		// brings 7, giving the sequence 5, 0, 7.
		assertEquals(0, core.getRequestCountFromCache());
		MiniStarRun.settleUntil(() -> updates.size() == 3);
		assertEquals(Arrays.asList(5, 0, 7), updates);
		assertEquals(7, core.getRequestCountFromCache());
	}

	@Test
	public void signedOutCallsAndUnknownKeysReachTheFailurePath() throws Exception {
		Answer<ListableResource<Achievement>> list = new Answer<ListableResource<Achievement>>();
		Achievement.list(people(me), list);
		// Before sign-in, the list call fails with text containing 401.
		assertTrue(failure(list).contains("401"));
		signIn();
		// An unknown key gives null from get and a failure from getAsync.
		assertNull(AppData.getInstance().get("never-put"));
		Answer<Map<String, String>> got = new Answer<Map<String, String>>();
		AppData.getInstance().getAsync("never-put", got);
		failure(got);
	}
}
