/*
 * Each test gets a new app from SdkHost.start in start(), then drives the SDK the way a game and
 * the platform's web pages would. SDK calls such as Gree.authorize, Achievement.list or
 * AppData.putAsync go out with the activity as host. Web page actions are played with
 * MiniStarRun.navigate. After every asynchronous step MiniStarRun.settle runs the pending work,
 * and only then are callbacks, dialogs or started activities read back through Robolectric
 * shadows. The Print and PRINT listeners write each answer to standard output, so the printed
 * transcript, not assertions, is what a run produces. Helpers such as authorize, approve, signIn,
 * run and push chain the same steps that the tests reuse.
 */
package jp.talveren.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalnedor.ministar.MiniStarRun;
import com.dalnedor.ministar.stub.TalverenDataStandIn;
import com.dalnedor.ministar.stub.TalverenPushStandIn;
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
import jp.talveren.android.sdk.api.ui.DashboardActivity;
import jp.talveren.android.sdk.api.ui.GreeNotificationListActivity;
import jp.talveren.android.sdk.api.ui.GreeStatusBar;
import jp.talveren.android.sdk.api.ui.InviteDialog;
import jp.talveren.android.sdk.api.ui.NotificationListButtonLayout;
import jp.talveren.android.sdk.api.ui.RequestDialog;
import jp.talveren.android.sdk.api.ui.ScreenShotButton;
import jp.talveren.android.sdk.core.GreeAnalytics;
import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.core.ui.GreeAgreementDialog;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The talveren SDK's example: calls its public API as a game would, against the platform's
 * stand-in, and prints what comes back. Each section is a method of its own, run in name order on a
 * freshly started app; a section that needs a signed-in user calls signIn first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkExample {
	/**
	 * Replaced before every test by start(), so no test sees another test's activity. Every SDK
	 * call and shadow lookup here goes through it.
	 */
	protected Activity activity;

	@Before
	public void start() throws Exception {
		// SdkHost.start starts StandInServer, builds and sets up MiniStarActivity, and settles its
		// start-up work before the test body runs.
		activity = SdkHost.start();
	}

	/** Listener that prints what the sign-in ends in. */
	protected static final Gree.AuthListener PRINT = new Gree.AuthListener() {
		// Prints instead of asserting, so the transcript shows which of the three outcomes the SDK
		// picked for each authorize call.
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
		// The sign-in dialog must finish loading its first page before the navigation below can
		// answer it.
		MiniStarRun.settle();
		System.out.println("> web greeapp://checksso_no");
		// Answers the single sign-on check with no, which moves the dialog on to the approval page
		// whose URL is printed next.
		MiniStarRun.navigate("greeapp://checksso_no");
		MiniStarRun.settle();
		// Reads the URL through the latest dialog's decor view and the WebView found in it, so it
		// reports whatever that dialog last loaded.
		System.out.println("dialog loads " + shadowOf(MiniStarRun.findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl());
	}

	/** Plays the approval page: it navigates to the callback URL with the approving user as verifier. */
	protected void approve(String userId) throws Exception {
		// The verifier carries the user id, so with an account id of 1001 the URL is the
		// resource's callback URL plus "?oauth_verifier=1001". Only the account file's id is
		// accepted; signInCancelledAndRefused shows the refusal for any other id.
		String url = activity.getString(R.string.oauth_callback_url) + "?oauth_verifier=" + userId;
		System.out.println("> web " + url);
		MiniStarRun.navigate(url);
		// Lets the token exchange and the listener callback finish before the caller reads the
		// sign-in state.
		MiniStarRun.settle();
	}

	/** Signs in as the account file's talveren user. */
	protected void signIn() throws Exception {
		authorize();
		// Reads the id from the account JSON at call time, so the approving user always matches
		// the account file.
		approve(TalverenStandIn.account().getString("id"));
	}

	@Test
	public void signInAndUser() throws Exception {
		// Read before signing in, so the first line shows the app data taken from resources, and
		// isAuthorized prints false.
		GreeApplicationInfo info = Gree.getApplicationInfo();
		System.out.println("app " + info.getId() + " " + info.getName() + " " + info.getUrl());
		System.out.println("authorized " + Gree.isAuthorized());
		signIn();
		System.out.println("authorized " + Gree.isAuthorized());
		GreeUser user = Gree.getCurrentUser();
		System.out.println("user " + user.getId() + " " + user.getNickName() + " " + user.getAvatarUrl());
		System.out.println("> GreeUser.update");
		// update fetches the user again asynchronously, so the settle is needed before the second
		// print can show any changed nickname or avatar.
		user.update();
		MiniStarRun.settle();
		System.out.println("user " + user.getId() + " " + user.getNickName() + " " + user.getAvatarUrl());
	}

	@Test
	public void signInCancelledAndRefused() throws Exception {
		authorize();
		System.out.println("> back");
		// A back key on the first page cancels the sign-in: onCancel prints and the dialog closes.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MiniStarRun.settle();
		authorize();
		// Prefixing "not-" makes an id the server refuses. This shows an error AlertDialog, and
		// onError is only reported after its OK button is clicked.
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
		/**
		 * Stays null until onSuccess runs. Callers read it only after a settle, and it is still
		 * null if the call failed.
		 */
		public T data;

		public Print(String call) {
			mCall = call;
			// Printed when the listener is built, which is just before the SDK call it is passed
			// to, so each call's line comes before its answer.
			System.out.println("> " + call);
		}

		public void onSuccess(T response) {
			data = response;
			// A list answer is shown as its total count, for example "12 in all". Any other answer
			// goes through String.valueOf, so a Void result prints "null".
			String shown = response instanceof ListableResource ? ((ListableResource<?>) response).getTotalResults() + " in all" : String.valueOf(response);
			// A shown text containing "@", such as the default Object.toString form Class@hash, is
			// left off so the line does not change from run to run.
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
		// A People holding only the signed-in user's id is enough to name whose achievements to
		// list.
		me.parse(new JSONObject().put("id", Gree.getCurrentUser().getId()));
		Print<ListableResource<Achievement>> list = new Print<ListableResource<Achievement>>("Achievement.list @me");
		Achievement.list(me, list);
		MiniStarRun.settle();
		Achievement locked = null;
		for (Achievement achievement : list.data.getList()) {
			System.out.println("  " + achievement.getId() + " " + achievement.getName() + " (" + achievement.getScore() + ") unlocked " + achievement.isUnlocked());
			// Keeps the last achievement in the list that is not unlocked. The list must hold at
			// least one such achievement, because locked is dereferenced right after the loop.
			locked = achievement.isUnlocked() ? locked : achievement;
		}
		// Prints unlock's return value at once, and the callback's outcome after the settle.
		System.out.println("unlock started " + locked.unlock(new Print<Void>("Achievement.unlock " + locked.getId())));
		MiniStarRun.settle();
		list = new Print<ListableResource<Achievement>>("Achievement.list @me");
		// The list is fetched again, so the printed states come from the platform after the unlock
		// rather than from the first list.
		Achievement.list(me, list);
		MiniStarRun.settle();
		for (Achievement achievement : list.data.getList()) {
			System.out.println("  " + achievement.getId() + " unlocked " + achievement.isUnlocked());
		}
		Print<ListableResource<Achievement>> friends = new Print<ListableResource<Achievement>>("achievement.list friends of " + locked.getId());
		// Passes 2, the same kind of People selector value that dataScores prints through
		// People.toSelectorString, to list other players' states for this one achievement.
		locked.list(2, friends);
		MiniStarRun.settle();
		for (Achievement state : friends.data.getList()) {
			System.out.println("  unlocked " + state.isUnlocked());
		}
		Print<Bitmap> thumbnail = new Print<Bitmap>("loadThumbnail");
		locked.loadThumbnail(true, thumbnail);
		MiniStarRun.settle();
		// Prints the thumbnail's size and its top-left pixel as an ARGB hex value, which is enough
		// to tell which image was decoded.
		System.out.println("thumbnail " + thumbnail.data.getWidth() + "x" + thumbnail.data.getHeight() + " colour " + Integer.toHexString(thumbnail.data.getPixel(0, 0)));
	}

	@Test
	public void dataScores() throws Exception {
		signIn();
		Score.submit("stage1", 2000, new Print<Void>("Score.submit stage1 2000"));
		MiniStarRun.settle();
		Print<Score> high = new Print<Score>("Score.highScore @me stage1");
		// Reads the high score back after the submit above has settled, so the printed score and
		// rank include the 2000 just sent.
		Score.highScore(null, 1, "stage1", high);
		MiniStarRun.settle();
		System.out.println("  high score " + high.data.getScore() + " rank " + high.data.getRank());
		// Runs the same total-period ranking for selectors 2 and 3. Each label shows the
		// selector's name from People.toSelectorString.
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
		// put, get and remove answer directly without a settle. The async forms answer only
		// through their listener after MiniStarRun.settle.
		data.put("level", "7");
		System.out.println("> AppData.get level = " + data.get("level"));
		data.putAsync("coins", "120", new Print<Void>("AppData.putAsync coins 120"));
		MiniStarRun.settle();
		data.getAsync("coins", new Print<Map<String, String>>("AppData.getAsync coins"));
		MiniStarRun.settle();
		System.out.println("> AppData.remove level = " + data.remove("level"));
		// Reads after the synchronous remove, so it shows what get gives for a key that is gone.
		System.out.println("> AppData.get level = " + data.get("level"));
		data.removeAsync("coins", new Print<Void>("AppData.removeAsync coins"));
		MiniStarRun.settle();
		data.getAsync("coins", new Print<Map<String, String>>("AppData.getAsync coins"));
		MiniStarRun.settle();
		System.out.println("> AppData.enableLocalCache");
		data.enableLocalCache(activity);
		data.put("level", "8");
		// Counts the calls the platform has received before put and get, so the difference printed
		// shows how many calls the cached put and get still caused.
		int calls = TalverenDataStandIn.received.size();
		System.out.println("> AppData.put level 8; AppData.get level = " + data.get("level") + ", the platform got " + (TalverenDataStandIn.received.size() - calls) + " calls");
		data.clearLocalCache();
		// Empties the cache before turning it off.
		data.disableLocalCache();
	}

	@Test
	public void dataInspection() throws Exception {
		signIn();
		Print<Inspection> created = new Print<Inspection>("Inspection.create \"Hello stars\"");
		Inspection.create("Hello stars", created);
		MiniStarRun.settle();
		// The text id from create names the same item in every later get, update and remove.
		String id = created.data.getTextId();
		Print<Inspection> got = new Print<Inspection>("Inspection.get " + id);
		Inspection.get(id, got);
		MiniStarRun.settle();
		System.out.println("  " + got.data.getData() + " status " + got.data.getStatus() + " by " + got.data.getAuthorId() + " in app " + got.data.getAppId());
		// Registered before add, so the first update the watcher reports is already printed.
		InspectionStateWatcher.getInstance().addOnUpdateListener(inspection -> System.out.println("InspectionStateWatcher.onUpdate " + inspection.getTextId() + " status " + inspection.getStatus()));
		System.out.println("> InspectionStateWatcher.add " + InspectionStateWatcher.getInstance().add(got.data));
		System.out.println("> three hours pass");
		// Advances the main looper's clock by three hours and runs every task due in that time, so
		// any check the watcher scheduled with a delay gets its turn.
		ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
		MiniStarRun.settle();
		// Changes the text, then fetches it again, so the next print shows the new text and the
		// status it now has.
		got.data.update("Buy spam here", new Print<Void>("Inspection.update " + id));
		MiniStarRun.settle();
		got = new Print<Inspection>("Inspection.get " + id);
		Inspection.get(id, got);
		MiniStarRun.settle();
		System.out.println("  " + got.data.getData() + " status " + got.data.getStatus());
		got.data.remove(new Print<Void>("Inspection.remove " + id));
		MiniStarRun.settle();
		// Fetches after remove, so the printed answer shows what get gives for an id that no
		// longer exists.
		Inspection.get(id, new Print<Inspection>("Inspection.get " + id));
		MiniStarRun.settle();
	}

	@Test
	public void dataAnalyticsAndRequestCount() throws Exception {
		signIn();
		// Only entries added after this index are printed, so events logged during sign-in are
		// left out.
		int before = TalverenStandIn.analytics.size();
		System.out.println("> GreeAnalytics.log " + GreeAnalytics.Params.TYPE_APPTOP);
		GreeAnalytics.log(GreeAnalytics.Params.TYPE_APPTOP, null);
		MiniStarRun.settle();
		System.out.println("  the platform got " + TalverenStandIn.analytics.subList(before, TalverenStandIn.analytics.size()));
		// Read twice around a settle, so the transcript shows the cached count before and after
		// the pending work has run.
		System.out.println("> GreeCore.getRequestCountFromCache = " + GreeCore.getInstance().getRequestCountFromCache());
		MiniStarRun.settle();
		System.out.println("> GreeCore.getRequestCountFromCache = " + GreeCore.getInstance().getRequestCountFromCache());
		System.out.println("> GreeCore.clearRequestCountCache");
		GreeCore.getInstance().clearRequestCountCache();
		// Called right after the cache is cleared. The last read after the settle shows what the
		// cache holds once that work is done.
		System.out.println("> GreeCore.getRequestCount = " + GreeCore.getInstance().getRequestCount());
		MiniStarRun.settle();
		System.out.println("> GreeCore.getRequestCountFromCache = " + GreeCore.getInstance().getRequestCountFromCache());
	}

	@Test
	public void dataMistakes() throws Exception {
		// No signIn here, so this prints false and the list call below runs signed out.
		System.out.println("authorized " + Gree.isAuthorized());
		People someone = new People();
		someone.parse(new JSONObject().put("id", "1001"));
		Achievement.list(someone, new Print<ListableResource<Achievement>>("Achievement.list while signed out"));
		MiniStarRun.settle();
		signIn();
		// Asks for a key nothing ever stored, first synchronously and then through getAsync, to
		// show both answers for a missing key.
		System.out.println("> AppData.get never-put = " + AppData.getInstance().get("never-put"));
		AppData.getInstance().getAsync("never-put", new Print<Map<String, String>>("AppData.getAsync never-put"));
		MiniStarRun.settle();
	}

	/** Handler that prints what a dialog reports. */
	private final Handler printer = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			// what is the dialog's result code and obj its payload, printed as they come with
			// nothing decoded.
			System.out.println("handler: " + message.what + " " + message.obj);
		}
	};

	/** Runs an activity that the app started, as Android would, and prints its WebView's page. */
	private static Activity run(Intent intent) throws Exception {
		// SdkHost.run loads the activity class named in the intent's component, sets it up and
		// settles it. The intent must have a component, which is why callers print implicit
		// intents instead of running them.
		Activity started = SdkHost.run(intent);
		WebView web = MiniStarRun.findWebView(started.getWindow().getDecorView());
		// Activities without a WebView print only their class name.
		System.out.println("started " + started.getClass().getSimpleName() + (web == null ? "" : " loads " + shadowOf(web).getLastLoadedUrl()));
		return started;
	}

	/** Signs in and shows the welcome that the in-app notification gives a second later. */
	private void signInWelcomed() throws Exception {
		signIn();
		// Waits until the activity has started another one, which is the welcome. Taking it off
		// the queue in the next line leaves only later starts for the caller to see.
		MiniStarRun.settleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Activity welcome = run(shadowOf(activity).getNextStartedActivity());
		System.out.println("it shows " + ((TextView) welcome.findViewById(R.id.text)).getText());
	}

	/** Pushes a message to the app as the push service would. */
	private static void push(String type, String title) throws Exception {
		System.out.println("> push in-type=" + type + " in-title=" + title);
		// Sent with the push service's receive action and an explicit class name, so it reaches
		// the app's C2DMReceiver without any resolution. The body repeats the title.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setClassName(RuntimeEnvironment.getApplication(), "com.dalnedor.ministar.C2DMReceiver");
		message.putExtra("in-type", type).putExtra("in-title", title).putExtra("in-body", title).putExtra("in-infokey", "k9");
		// startService only records the intent. SdkHost.runServices then builds each recorded
		// service, starts it and settles until it stops itself.
		RuntimeEnvironment.getApplication().startService(message);
		SdkHost.runServices();
	}

	@Test
	public void screensServiceDialogs() throws Exception {
		signInWelcomed();
		System.out.println("> InviteDialog.show");
		InviteDialog invite = new InviteDialog(activity);
		// Results of the dialog come back as Handler messages, so they appear as "handler:" lines
		// once the page closes it.
		invite.setHandler(printer);
		invite.show();
		MiniStarRun.settle();
		System.out.println("dialog loads " + SdkHost.loadedUrl(invite.getWindow().getDecorView()));
		System.out.println("> web " + GreeURL.getInviteDialogContentUrl() + "#appaction=closedialog&recipientIds=1002%2C1003");
		// The fragment asks the dialog to close with two recipients, 1002 and 1003, joined by a
		// URL-encoded comma (%2C).
		MiniStarRun.navigate(GreeURL.getInviteDialogContentUrl() + "#appaction=closedialog&recipientIds=1002%2C1003");
		MiniStarRun.settle();

		System.out.println("> RequestDialog.show");
		RequestDialog request = new RequestDialog(activity);
		request.setTitle("Help").setBody("Send a star").setUserIdList(new String[] {"1002"});
		request.setHandler(printer);
		request.show();
		MiniStarRun.settle();
		System.out.println("dialog loads " + SdkHost.loadedUrl(request.getWindow().getDecorView()));
		// Uri.encode keeps the inner URL's "?", "&" and "=" from splitting the outer query. The
		// result is PfUrl +
		// "12345?verify_token=t1&url=greeapp12345%3A%2F%2Frequest%3Frequest_id%3D77%26result%3Dsent".
		String done = GreeURL.getPfUrl() + "12345?verify_token=t1&url=" + Uri.encode("greeapp12345://request?request_id=77&result=sent");
		System.out.println("> web " + done);
		MiniStarRun.navigate(done);
		MiniStarRun.settle();

		System.out.println("> ScreenShotButton click");
		ScreenShotButton shot = new ScreenShotButton(activity);
		// The decor view passed in is the view that will be captured, and printer gets the
		// dialog's result.
		shot.setOnScreenShotView(activity, activity.getWindow().getDecorView(), printer);
		shot.performClick();
		MiniStarRun.settle();
		View mood = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		System.out.println("dialog " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + " loads " + SdkHost.loadedUrl(mood));
		// Navigating the dialog to its own loaded URL makes it load something new, which the next
		// line reads back as a string.
		MiniStarRun.navigate(SdkHost.loadedUrl(mood));
		String script = SdkHost.loadedUrl(mood);
		// Prints the text up to 11 characters past its first "(" plus its length. With no "("
		// indexOf gives -1, so the first 11 characters are printed.
		System.out.println("page gets " + script.substring(0, script.indexOf('(') + 12) + "... (" + script.length() + " chars)");
		System.out.println("> web " + GreeURL.getMoodScreenshotDialogContentUrl() + "#appaction=closedialog");
		MiniStarRun.navigate(GreeURL.getMoodScreenshotDialogContentUrl() + "#appaction=closedialog");
		MiniStarRun.settle();
	}

	@Test
	public void screensStatusBarDashboardAndNotifications() throws Exception {
		signInWelcomed();
		System.out.println("> GreeStatusBar");
		GreeStatusBar bar = new GreeStatusBar(activity);
		// Made the content view so the bar is attached and lays out its buttons before its
		// children are read.
		activity.setContentView(bar);
		MiniStarRun.settle();
		for (int i = 0; i < bar.getChildCount(); i++) {
			View button = bar.getChildAt(i);
			System.out.println("bar shows " + button.getClass().getSimpleName());
			if (button instanceof NotificationListButtonLayout) {
				// In a NotificationListButtonLayout, child 1 is a group whose first child is the
				// badge text. Child 0 is the button that gets clicked.
				System.out.println("badge " + ((TextView) ((ViewGroup) ((ViewGroup) button).getChildAt(1)).getChildAt(0)).getText());
				button = ((ViewGroup) button).getChildAt(0);
			}
			// performClick returns true only when a click listener ran, so buttons that do nothing
			// start no activity and are skipped.
			if (button.performClick()) {
				Intent started = shadowOf(activity).getNextStartedActivity();
				// An intent with a component is one of the app's own activities and can be run. An
				// implicit one is only printed as a URI.
				if (started.getComponent() != null) {
					run(started);
				} else {
					System.out.println("intent: " + started.toUri(0));
				}
			}
		}
		System.out.println("> DashboardActivity.launch user_dashboard&user_id=1002");
		DashboardActivity.launch(activity, "user_dashboard&user_id=1002");
		run(shadowOf(activity).getNextStartedActivity());
		System.out.println("> GreeNotificationListActivity.launch 512 k42");
		// Opens the notification list with the same 512 type used by the background push in
		// screensPush.
		GreeNotificationListActivity.launch(activity, 512, "k42");
		run(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void screensPush() throws Exception {
		// Set before sign-in so the push registration that sign-in starts reads this device id.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		signIn();
		// Runs the services that sign-in started, after which the platform's kept push keys are
		// printed.
		SdkHost.runServices();
		System.out.println("platform keeps " + TalverenPushStandIn.pushKeys);
		// Clears earlier starts so the next started activity can only be the one the push caused.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		push("1", "Aki is playing too");
		Activity dialog = run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		System.out.println("it shows " + ((TextView) dialog.findViewById(R.id.text)).getText());
		System.out.println("> Gree.setShowInAppView false");
		Gree.setShowInAppView(false);
		push("1", "Aki is playing again");
		// With in-app views turned off, the same kind of push is expected to start nothing. The
		// line prints which happened.
		System.out.println(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null ? "no dialog" : "a dialog");
		System.out.println("> the app goes to the background");
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pid = Process.myPid();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// Reports the test's own process as cached, so the next push finds the app in the
		// background and posts a status bar notification instead of a dialog.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		push("512", "Aki sent you a request");
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
			System.out.println("> tap the notification");
			// Tapping is played by running the notification's saved content intent. Each activity
			// that relay starts is then run in turn until none is left.
			Activity relay = run(shadowOf(notification.contentIntent).getSavedIntent());
			Intent next;
			while ((next = shadowOf(relay).getNextStartedActivity()) != null) {
				run(next);
			}
		}
	}

	@Test
	public void screensLegalPagesAndLinks() throws Exception {
		signInWelcomed();
		DashboardActivity.launch(activity);
		Activity dashboard = run(shadowOf(activity).getNextStartedActivity());
		WebView web = MiniStarRun.findWebView(dashboard.getWindow().getDecorView());
		// Each URL is handed straight to the WebView's client as a tapped link would be. The
		// client either starts an activity, whose intent is printed, or loads a page in the
		// dashboard.
		for (String url : new String[] {"market://details?id=jp.talveren.android.app", "http://www.youtube.com/watch?v=ms1",
				"greeapp12345://findfriends?mode=friend&act=search"}) {
			System.out.println("> web " + url);
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
			MiniStarRun.settle();
			Intent started = shadowOf(dashboard).getNextStartedActivity();
			System.out.println(started != null ? "intent: " + started.toUri(0) : "dashboard loads " + shadowOf(web).getLastLoadedUrl());
		}
		System.out.println("> web greeapp://showabout");
		// This link opens a dialog rather than an activity, so the latest dialog is read instead
		// of started intents.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "greeapp://showabout");
		View legal = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		System.out.println("dialog " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + " shows " + page(legal));
		System.out.println("> web legal_oauth_signpost");
		// Navigates inside the legal dialog, which replaces its page with the text shown next.
		MiniStarRun.navigate("legal_oauth_signpost");
		System.out.println("it shows " + page(legal) + "; button " + ((TextView) legal.findViewById(R.id.legalDialogDismissButton)).getText());
		System.out.println("> GreeAgreementDialog.show");
		new GreeAgreementDialog(activity).show();
		System.out.println("dialog loads " + SdkHost.loadedUrl(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	/** The text of the page that the WebView was given as data. */
	private static String page(View root) {
		ShadowWebView web = shadowOf(MiniStarRun.findWebView(root));
		// Uses loadData content when there is any, otherwise loadDataWithBaseURL. The WebView must
		// have been given data by one of the two.
		String html = web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadDataWithBaseURL().data;
		// Tags are stripped, then runs of whitespace become single spaces, so "<p>Terms\n  of
		// use</p>" gives "Terms of use".
		return Html.fromHtml(html, 0).toString().trim().replaceAll("\\s+", " ");
	}

	@Test
	public void screensSingleSignOn() throws Exception {
		System.out.println("> Gree.authorize, no other app of the platform installed");
		// With no platform app installed, the sign-in dialog's first page is printed as text.
		Gree.authorize(activity, PRINT);
		MiniStarRun.settle();
		System.out.println("dialog " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + " shows " + page(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		System.out.println("> web greeapp://checksso_yes");
		MiniStarRun.navigate("greeapp://checksso_yes");
		MiniStarRun.settle();
		// Answering yes without the platform app gives a toast, and the dialog goes on to the page
		// printed next.
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("dialog " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + " loads " + SdkHost.loadedUrl(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MiniStarRun.settle();

		System.out.println("> install jp.talveren.android.app; Gree.authorize");
		// Installs jp.talveren.android.app at version code 3, with a launcher activity, through
		// the package manager's shadow, so the second authorize can find it.
		SdkHost.installPlatformApp(activity, 3);
		Gree.authorize(activity, PRINT);
		MiniStarRun.settle();
		System.out.println("> web greeapp://checksso_yes");
		MiniStarRun.navigate("greeapp://checksso_yes");
		MiniStarRun.settle();
		System.out.println("dialog " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + " loads " + SdkHost.loadedUrl(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		System.out.println("> web greeappsso://yes");
		MiniStarRun.navigate("greeappsso://yes");
		// Settles until sign-in succeeds, then once more so any work queued after the success also
		// runs before the user is read.
		MiniStarRun.settleUntil(Gree::isAuthorized);
		MiniStarRun.settle();
		System.out.println("authorized " + Gree.isAuthorized() + " as " + Gree.getCurrentUser().getId());
	}
}
