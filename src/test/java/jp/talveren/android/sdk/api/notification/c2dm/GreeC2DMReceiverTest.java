/*
 * Drives the app's push-message receiver after a signed-in start with a fixed ANDROID_ID, then
 * checks where each message ends up. A message can become a status-bar notification when the
 * process is reported as cached, an in-app dialog activity otherwise, or nothing at all. Helpers
 * build a RECEIVE intent aimed at the receiver class, report the process as cached through the
 * shadow ActivityManager, and read the shadow NotificationManager. The tests read notifications
 * and started activities only after SdkHost.runServices has returned.
 */
package jp.talveren.android.sdk.api.notification.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.dalnedor.ministar.MiniStarActivity;
import com.dalnedor.ministar.stub.TalverenPushStandIn;

import java.util.Collections;
import java.util.List;

import jp.talveren.android.sdk.R;
import jp.talveren.android.sdk.SdkHost;
import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.ui.GreeNotificationListActivity;
import jp.talveren.android.sdk.core.GreeCore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GreeC2DMReceiverTest {
	private Application app;
	private Activity activity;

	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Set before SdkHost.start so that the registration made at sign-in carries "device-7",
		// which the first test checks as device_id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		activity = SdkHost.start();
		SdkHost.signIn(activity, null);
		SdkHost.runServices();
	}

	/**
	 * type is optional: null leaves out in-type entirely, which the last test uses to check that a
	 * message without one is dropped on both sides. The body is "body: " plus the title, so an
	 * assert can tell which field a notification shows.
	 */
	private void push(String type, String title) throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setClassName(app, "com.dalnedor.ministar.C2DMReceiver");
		if (type != null) {
			message.putExtra("in-type", type);
		}
		message.putExtra("in-title", title).putExtra("in-body", "body: " + title).putExtra("in-infokey", "k9");
		app.startService(message);
		SdkHost.runServices();
	}

	/**
	 * Lists this process, by its own pid, as the only running process with IMPORTANCE_CACHED.
	 * Tests that skip this call expect the foreground path, an activity start instead of a
	 * notification.
	 */
	private void toBackground() {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pid = Process.myPid();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registrationAtSignInReachesThePlatform() throws Exception {
		// Reads the newest entry of pushKeys, the registration made during this test's sign-in in
		// @Before.
		JSONObject key = TalverenPushStandIn.pushKeys.get(TalverenPushStandIn.pushKeys.size() - 1);
		assertEquals("android", key.getString("device"));
		assertEquals("device-7", key.getString("device_id"));
		assertEquals("1001", key.getString("user"));
		assertTrue(key.getString("notification_key").length() > 0);
	}

	@Test
	public void inTheBackgroundARequestIsNotifiedAndTheRelayOpensTheApp() throws Exception {
		toBackground();
		push("512", "Aki sent you a request");
		Notification notification = notifications().get(0);
		assertEquals("body: Aki sent you a request", shadowOf(notification).getContentText());
		// Turning the in-app view off before the relay runs lets the next assert show that opening
		// the notification turns it back on.
		Gree.setShowInAppView(false);
		// Runs the intent saved in the notification's PendingIntent. The relay then starts two
		// activities in this order: the notification list, with in-infokey passed on as info-key,
		// and then MiniStarActivity.
		Activity relay = SdkHost.run(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(GreeCore.getInstance().getIsShowInAppView());
		Intent list = shadowOf(relay).getNextStartedActivity();
		assertEquals(GreeNotificationListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("k9", list.getStringExtra("info-key"));
		assertEquals(MiniStarActivity.class.getName(), shadowOf(relay).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNotifyIdOfSixDigitsIsNotifiedInTheBackground() throws Exception {
		toBackground();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setClassName(app, "com.dalnedor.ministar.C2DMReceiver");
		// This message has no in-title and carries a six-digit in-notifyid; exactly one
		// notification is expected.
		message.putExtra("in-type", "256").putExtra("in-body", "Mio wrote").putExtra("in-notifyid", "123456");
		app.startService(message);
		SdkHost.runServices();
		assertEquals(1, notifications().size());
	}

	@Test
	public void inTheForegroundTheMessageShowsInTheAppUnlessTurnedOff() throws Exception {
		push("1", "Aki is playing too");
		// In the foreground nothing is notified; the receiver starts GreeC2DMNotifyDialog, whose
		// R.id.text shows the title.
		Activity dialog = SdkHost.run(shadowOf(app).getNextStartedActivity());
		assertEquals(GreeC2DMNotifyDialog.class, dialog.getClass());
		assertEquals("Aki is playing too", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		Gree.setShowInAppView(false);
		push("1", "Aki is playing again");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void eachSideTakesOnlyItsOwnTypesAndAMessageNeedsOne() throws Exception {
		// Type "0" and a missing type start no activity in the foreground. In the background, type
		// "1", which the previous test shows in the app, and a missing type post no notification.
		push("0", "nothing to show in the app");
		push(null, "no type");
		assertNull(shadowOf(app).getNextStartedActivity());
		toBackground();
		push("1", "a custom message is not notified");
		push(null, "no type");
		assertEquals(0, notifications().size());
	}
}
