/*
 * Checks what a Kaixin record upload sends: the decoded picture, the app icon when the picture
 * file cannot be decoded, and a publishError when PostRecordTask is run directly with the
 * arguments shown. The publish helper logs in to platform 5, publishes, waits for publishOk 5 and
 * returns the newest SnsAccount.published entry.
 */
package com.norderia.sns.platforms.kaixi;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalnedor.ministar.stub.SnsAccount;
import com.norderia.jni.JNIUtilities;
import com.norderia.sns.platforms.PlatformsRun;
import com.norderia.sns.platforms.helper.PlatformsHelper;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostRecordTaskTest extends PlatformsRun {
	private String publish(String path) throws Exception {
		JNIUtilities.ivgLogin(5);
		await("getMe 5");
		JNIUtilities.publish(5, "", "Title", "Evening", "http://game.example/link", path);
		await("publishOk 5");
		return SnsAccount.published.get(SnsAccount.published.size() - 1);
	}

	/**
	 * Re-encodes the bitmap as PNG at quality 100 and returns the byte count, which is the size
	 * the record line reports.
	 */
	private static int pngBytes(Bitmap bitmap) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.size();
	}

	@Test
	public void uploadWithPictureSendsThePicture() throws Exception {
		int expected = pngBytes(BitmapFactory.decodeFile("stubs/face.png"));
		assertEquals("kaixin record Evening with filename (" + expected + " bytes)", publish("stubs/face.png"));
	}

	@Test
	public void taskWithoutTimeoutReportsPublishError() throws Exception {
		new PostRecordTask(PlatformsHelper.sharedPlatformsHelper()).execute(Kaixin.getInstance(), "Evening", "stubs/face.png", activity);
		assertEquals("publishError 5 error", await("publishError 5"));
	}

	@Test
	public void uploadWithoutPictureSendsTheAppIcon() throws Exception {
		int expected = pngBytes(PlatformsHelper.getAppIcon(activity));
		// PlatformsRun refuses invalid image data, so the missing file decodes to nothing and the
		// app icon's size is expected instead.
		assertEquals("kaixin record Evening with filename (" + expected + " bytes)", publish("stubs/no-such-picture.png"));
	}
}
