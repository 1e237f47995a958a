/*
 * Checks how PlatformsHelper routes engine calls to platforms: a login made from a thread other
 * than the UI thread, the difference between the two friend listings for platform 1, face requests
 * that end in getFaceError without writing files, and savePicture placing a copy where CCamera
 * finds it. Each test starts the app and keeps the returned activity for the static
 * PlatformsHelper calls.
 */
package com.norderia.sns.platforms.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalnedor.ministar.Engine;
import com.norderia.camera.CCamera;
import com.norderia.jni.JNIUtilities;
import com.norderia.jni.jniutilities.GameHelperJNIUtilities;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformsHelperTest {
	@Rule
	public Engine engine = new Engine();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Activity activity;

	@Before
	public void start() throws Exception {
		activity = Engine.startApp();
	}

	@Test
	public void callFromEngineThreadInitialisesPlatformWithManifestKeyOnUiThread() throws Exception {
		// The login runs on its own thread, which is joined before waiting, so the call comes from
		// outside the UI thread as an engine call would; the key string printed afterwards shows
		// which manifest key initialised the platform.
		Thread engineThread = new Thread(() -> JNIUtilities.ivgLogin(PlatformsHelper.FACEBOOK));
		engineThread.start();
		engineThread.join();
		assertTrue(engine.await("getMe 0 "));
		assertTrue(engine.printed().contains(" facebook-appid-placeholder-100001"));
	}

	@Test
	public void getFansListsFollowersWhereGetFriendsListsMutualFriendsOnly() throws Exception {
		// GameHelperJNIUtilities.ivgGetAllFriends must leave out uid 2000004, while
		// JNIUtilities.ivgGetAllFriends must list it; the clear in between keeps the second check
		// to the second listing.
		JNIUtilities.ivgLogin(PlatformsHelper.SINA);
		assertTrue(engine.await("getMe 1 "));
		GameHelperJNIUtilities.ivgGetAllFriends(PlatformsHelper.SINA);
		assertTrue(engine.await("getTotalFriends 1 "));
		assertFalse(engine.printed().contains("2000004"));
		engine.clear();
		JNIUtilities.ivgGetAllFriends(PlatformsHelper.SINA);
		assertTrue(engine.await("getTotalFriends 1 "));
		assertTrue(engine.printed().contains("2000004"));
	}

	@Test
	public void missingFacesReachEngineAsFaceError() throws Exception {
		PlatformsHelper helper = PlatformsHelper.sharedPlatformsHelper();
		// With an empty last-but-one argument for platform 0 and a null friend list for platform
		// 1, both requests end in getFaceError and the temporary folder stays empty.
		PlatformsHelper.getMeFace(activity, PlatformsHelper.FACEBOOK, folder.getRoot() + "/me.png", "", helper);
		assertTrue(engine.await("getFaceError 0 error"));
		PlatformsHelper.getFriendsFace(activity, PlatformsHelper.SINA, null, folder.getRoot().getPath(), helper);
		assertTrue(engine.await("getFaceError 1 error"));
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void savePicturePutsPictureIntoGalleryUnderGivenName() throws Exception {
		JNIUtilities.savePicture("stubs/face.png", "/sdcard/ministar/shot.png");
		// Polls until the camera's picture path ends with the requested file name, then compares
		// lengths to show that the whole file was saved.
		assertTrue(Engine.await(() -> CCamera.sharedCamera().getPicture(activity).endsWith(File.separator + "shot.png")));
		assertEquals(new File("stubs/face.png").length(), new File(CCamera.sharedCamera().getPicture(activity)).length());
	}
}
