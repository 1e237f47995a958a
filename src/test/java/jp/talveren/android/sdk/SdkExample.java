package jp.talveren.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.dalnedor.ministar.MiniStarActivity;
import com.dalnedor.ministar.MiniStarRun;
import com.dalnedor.ministar.stub.StandInServer;
import com.dalnedor.ministar.stub.TalverenDataStandIn;
import com.dalnedor.ministar.stub.TalverenStandIn;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.GreeApplicationInfo;
import jp.talveren.android.sdk.api.GreeUser;
import jp.talveren.android.sdk.api.OnResponseListener;
import jp.talveren.android.sdk.api.resource.Achievement;
import jp.talveren.android.sdk.api.resource.AppData;
import jp.talveren.android.sdk.api.resource.Inspection;
import jp.talveren.android.sdk.api.resource.InspectionStateWatcher;
import jp.talveren.android.sdk.api.resource.ListableResource;
import jp.talveren.android.sdk.api.resource.People;
import jp.talveren.android.sdk.api.resource.Score;
import jp.talveren.android.sdk.core.GreeAnalytics;
import jp.talveren.android.sdk.core.GreeCore;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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

	/** Listener that prints what a data call ends in, and keeps the answer. */
	protected static class Print<T> implements OnResponseListener<T> {
		private final String mCall;
		public T data;

		public Print(String call) {
			mCall = call;
			System.out.println("> " + call);
		}

		public void onSuccess(T response) {
			data = response;
			String shown = response instanceof ListableResource ? ((ListableResource<?>) response).getTotalResults() + " in all" : String.valueOf(response);
			System.out.println(mCall + ": onSuccess" + (shown.contains("@") ? "" : " " + shown));
		}

		public void onFailure(String error) {
			System.out.println(mCall + ": onFailure " + error);
		}
	}

	@Test
	public void dataAchievements() throws Exception {
		signIn();
		People me = new People();
		me.parse(new JSONObject().put("id", Gree.getCurrentUser().getId()));
		Print<ListableResource<Achievement>> list = new Print<ListableResource<Achievement>>("Achievement.list @me");
		Achievement.list(me, list);
		MiniStarRun.settle();
		Achievement locked = null;
		for (Achievement achievement : list.data.getList()) {
			System.out.println("  " + achievement.getId() + " " + achievement.getName() + " (" + achievement.getScore() + ") unlocked " + achievement.isUnlocked());
			locked = achievement.isUnlocked() ? locked : achievement;
		}
		System.out.println("unlock started " + locked.unlock(new Print<Void>("Achievement.unlock " + locked.getId())));
		MiniStarRun.settle();
		list = new Print<ListableResource<Achievement>>("Achievement.list @me");
		Achievement.list(me, list);
		MiniStarRun.settle();
		for (Achievement achievement : list.data.getList()) {
			System.out.println("  " + achievement.getId() + " unlocked " + achievement.isUnlocked());
		}
		Print<ListableResource<Achievement>> friends = new Print<ListableResource<Achievement>>("achievement.list friends of " + locked.getId());
		locked.list(2, friends);
		MiniStarRun.settle();
		for (Achievement state : friends.data.getList()) {
			System.out.println("  unlocked " + state.isUnlocked());
		}
		Print<Bitmap> thumbnail = new Print<Bitmap>("loadThumbnail");
		locked.loadThumbnail(true, thumbnail);
		MiniStarRun.settle();
		System.out.println("thumbnail " + thumbnail.data.getWidth() + "x" + thumbnail.data.getHeight() + " colour " + Integer.toHexString(thumbnail.data.getPixel(0, 0)));
	}

	@Test
	public void dataScores() throws Exception {
		signIn();
		Score.submit("stage1", 2000, new Print<Void>("Score.submit stage1 2000"));
		MiniStarRun.settle();
		Print<Score> high = new Print<Score>("Score.highScore @me stage1");
		Score.highScore(null, 1, "stage1", high);
		MiniStarRun.settle();
		System.out.println("  high score " + high.data.getScore() + " rank " + high.data.getRank());
		for (int selector = 2; selector <= 3; selector++) {
			Print<ListableResource<Score>> ranking = new Print<ListableResource<Score>>("Score.ranking " + People.toSelectorString(selector) + " stage1 total");
			Score.ranking(null, selector, "stage1", Score.PERIOD_TOTAL, ranking);
			MiniStarRun.settle();
			for (Score score : ranking.data.getList()) {
				System.out.println("  " + score.getRank() + ". " + score.getPeople().getId() + " " + score.getScore());
			}
		}
	}

	@Test
	public void dataAppData() throws Exception {
		signIn();
		AppData data = AppData.getInstance();
		System.out.println("> AppData.put level 7");
		data.put("level", "7");
		System.out.println("> AppData.get level = " + data.get("level"));
		data.putAsync("coins", "120", new Print<Void>("AppData.putAsync coins 120"));
		MiniStarRun.settle();
		data.getAsync("coins", new Print<Map<String, String>>("AppData.getAsync coins"));
		MiniStarRun.settle();
		System.out.println("> AppData.remove level = " + data.remove("level"));
		System.out.println("> AppData.get level = " + data.get("level"));
		data.removeAsync("coins", new Print<Void>("AppData.removeAsync coins"));
		MiniStarRun.settle();
		data.getAsync("coins", new Print<Map<String, String>>("AppData.getAsync coins"));
		MiniStarRun.settle();
		System.out.println("> AppData.enableLocalCache");
		data.enableLocalCache(activity);
		data.put("level", "8");
		int calls = TalverenDataStandIn.received.size();
		System.out.println("> AppData.put level 8; AppData.get level = " + data.get("level") + ", the platform got " + (TalverenDataStandIn.received.size() - calls) + " calls");
		data.clearLocalCache();
		data.disableLocalCache();
	}

	@Test
	public void dataInspection() throws Exception {
		signIn();
		Print<Inspection> created = new Print<Inspection>("Inspection.create \"Hello stars\"");
		Inspection.create("Hello stars", created);
		MiniStarRun.settle();
		String id = created.data.getTextId();
		Print<Inspection> got = new Print<Inspection>("Inspection.get " + id);
		Inspection.get(id, got);
		MiniStarRun.settle();
		System.out.println("  " + got.data.getData() + " status " + got.data.getStatus() + " by " + got.data.getAuthorId() + " in app " + got.data.getAppId());
		InspectionStateWatcher.getInstance().addOnUpdateListener(inspection -> System.out.println("InspectionStateWatcher.onUpdate " + inspection.getTextId() + " status " + inspection.getStatus()));
		System.out.println("> InspectionStateWatcher.add " + InspectionStateWatcher.getInstance().add(got.data));
		System.out.println("> three hours pass");
		ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
		MiniStarRun.settle();
		got.data.update("Buy spam here", new Print<Void>("Inspection.update " + id));
		MiniStarRun.settle();
		got = new Print<Inspection>("Inspection.get " + id);
		Inspection.get(id, got);
		MiniStarRun.settle();
		System.out.println("  " + got.data.getData() + " status " + got.data.getStatus());
		got.data.remove(new Print<Void>("Inspection.remove " + id));
		MiniStarRun.settle();
		Inspection.get(id, new Print<Inspection>("Inspection.get " + id));
		MiniStarRun.settle();
	}

	@Test
	public void dataAnalyticsAndRequestCount() throws Exception {
		signIn();
		int before = TalverenStandIn.analytics.size();
		System.out.println("> GreeAnalytics.log " + GreeAnalytics.Params.TYPE_APPTOP);
		GreeAnalytics.log(GreeAnalytics.Params.TYPE_APPTOP, null);
		MiniStarRun.settle();
		System.out.println("  the platform got " + TalverenStandIn.analytics.subList(before, TalverenStandIn.analytics.size()));
		System.out.println("> GreeCore.getRequestCountFromCache = " + GreeCore.getInstance().getRequestCountFromCache());
		MiniStarRun.settle();
		System.out.println("> GreeCore.getRequestCountFromCache = " + GreeCore.getInstance().getRequestCountFromCache());
		System.out.println("> GreeCore.clearRequestCountCache");
		GreeCore.getInstance().clearRequestCountCache();
		System.out.println("> GreeCore.getRequestCount = " + GreeCore.getInstance().getRequestCount());
		MiniStarRun.settle();
		System.out.println("> GreeCore.getRequestCountFromCache = " + GreeCore.getInstance().getRequestCountFromCache());
	}

	@Test
	public void dataMistakes() throws Exception {
		System.out.println("authorized " + Gree.isAuthorized());
		People someone = new People();
		someone.parse(new JSONObject().put("id", "1001"));
		Achievement.list(someone, new Print<ListableResource<Achievement>>("Achievement.list while signed out"));
		MiniStarRun.settle();
		signIn();
		System.out.println("> AppData.get never-put = " + AppData.getInstance().get("never-put"));
		AppData.getInstance().getAsync("never-put", new Print<Map<String, String>>("AppData.getAsync never-put"));
		MiniStarRun.settle();
	}
}
