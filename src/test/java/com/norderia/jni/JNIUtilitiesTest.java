/*
 * Calls JNIUtilities' static bridge methods as the native engine does, after Engine.startApp has
 * started the app. It checks their answers against the device shadows and the manifest, the
 * activities they start, and, for goToPay, the line printed for the engine and the dialog shown.
 * The Engine rule captures System.out, so a test can wait for a printed line.
 */
package com.norderia.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dalnedor.ministar.Engine;
import com.dalnedor.ministar.MiniStarActivity;
import com.norderia.mm.IVGMM;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JNIUtilitiesTest {
	@Rule
	public Engine engine = new Engine();
	private Activity activity;

	@Before
	public void start() throws Exception {
		activity = Engine.startApp();
	}

	@Test
	public void deviceCallsAnswerFromTheDeviceAndTheManifest() {
		// The permission and device id are set before the calls, so getPhoneIMEI has an id to
		// read.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
		assertEquals("1.0", JNIUtilities.getVersion());
		// This level depends on the SDK that Robolectric runs the test with.
		assertEquals(35, JNIUtilities.getAndroidApiLevel());
		assertEquals("en", JNIUtilities.getFileSysLanguage());
		assertTrue(JNIUtilities.getSDPath().length() > 0);
		assertEquals("channel-placeholder", JNIUtilities.getChannel());
		assertEquals("490154203237518", JNIUtilities.getPhoneIMEI());
	}

	@Test
	public void isPackageInstalledChecksThePackage() {
		assertTrue(JNIUtilities.isPackageInstalled("com.dalnedor.ministar"));
		assertFalse(JNIUtilities.isPackageInstalled("com.example.absent"));
	}

	@Test
	public void viewMarketAndRerootStartActivities() {
		JNIUtilities.viewMarket("com.dalnedor.ministar");
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().endsWith("?id=com.dalnedor.ministar"));
		JNIUtilities.reroot();
		assertTrue(activity.isFinishing());
		// Finishing the activity and starting MiniStarActivity again are both checked.
		assertEquals(MiniStarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void goToPayFromEngineThreadReachesEngineUnpaidWithDialog() throws Exception {
		// The thread is joined, so goToPay has returned before the wait. engine.await then idles
		// the main looper for up to 5 seconds until the failure line is printed.
		Thread engineThread = new Thread(() -> JNIUtilities.goToPay("30000812", 42));
		engineThread.start();
		engineThread.join();
		assertTrue(engine.await("handlePurchaseResponse " + IVGMM.PAY_FAILED));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not paid"));
	}
}
