/*
 * Drives GameHelperJNIUtilities' camera, gallery and reminder bridges. Each test makes the bridge
 * call and takes what the activity started, or the alarm it set, from the Robolectric shadows. It
 * answers as the device would, then checks the printed engine line or the posted notification.
 * start creates photo.jpg in MediaStoreStandIn's folder before each test, so the camera and
 * gallery results have a picture to point at.
 */
package com.norderia.jni.jniutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalnedor.ministar.Engine;
import com.dalnedor.ministar.stub.MediaStoreStandIn;
import com.norderia.gamehelper.Constant;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GameHelperJNIUtilitiesTest {
	@Rule
	public Engine engine = new Engine();
	private Activity activity;
	private File picture;

	@Before
	public void start() throws Exception {
		activity = Engine.startApp();
		picture = new File(MediaStoreStandIn.folder(), "photo.jpg");
		picture.createNewFile();
	}

	@Test
	public void cameraResultPrintsTheNewestPicture() throws Exception {
		GameHelperJNIUtilities.openCamera();
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The camera result carries no data intent, yet the printed path must still be the picture
		// in the store's folder.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertTrue(engine.printed().contains("IMAGE path = " + picture.getPath()));
	}

	@Test
	public void galleryResultPrintsThePickedPicture() throws Exception {
		GameHelperJNIUtilities.openXiangCe();
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The gallery pick is wrapped in a chooser: the GET_CONTENT intent sits under
		// EXTRA_INTENT, while the request code is on the chooser.
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Constant.IMAGE, chooser.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The result is delivered for the chooser intent, so it matches the request the activity
		// made.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/0")));
		assertTrue(engine.printed().contains("IMAGE path = " + picture.getPath()));
	}

	@Test
	public void reminderIsPostedWhenTheAlarmGoesOff() {
		long now = System.currentTimeMillis();
		GameHelperJNIUtilities.startNotificationService(2);
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The argument counts hours. startNotificationService(2) should set the alarm 2 ×
		// 3,600,000 = 7,200,000 ms ahead, and a minute of slack covers time spent in the call.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 2 * AlarmManager.INTERVAL_HOUR) < 60000);
		alarms.fireAlarm(alarm);
		// Idling runs what the fired alarm sent, which is where the notification gets posted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("MiniStar", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(activity.getApplicationInfo().icon, notification.getSmallIcon().getResId());
	}
}
