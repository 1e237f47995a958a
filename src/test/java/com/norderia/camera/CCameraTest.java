/*
 * Checks CCamera's picture paths against MediaStoreStandIn. A gallery result whose content URI is
 * media item 0 resolves to the file created in the store's folder and reaches the callback. With
 * no picture in the store, getPicture gives an empty string.
 */
package com.norderia.camera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalnedor.ministar.MiniStarActivity;
import com.dalnedor.ministar.stub.MediaStoreStandIn;
import com.norderia.gamehelper.Constant;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCameraTest {

	@Test
	public void galleryResultResolvesPathFromUri() throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		Activity activity = Robolectric.buildActivity(MiniStarActivity.class).setup().get();
		File picture = new File(MediaStoreStandIn.folder(), "a.jpg");
		picture.createNewFile();
		// A one-element array, so the lambda callback can write the path back to the test.
		final String[] path = new String[1];
		Intent data = new Intent().setData(Uri.parse("content://media/external/images/media/0"));
		CCamera.sharedCamera().onActivityResult(activity, Constant.IMAGE, Activity.RESULT_OK, data, p -> path[0] = p);
		assertEquals(picture.getPath(), path[0]);
	}

	@Test
	public void noPictureGivesEmptyPath() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		Activity activity = Robolectric.buildActivity(MiniStarActivity.class).setup().get();
		assertEquals("", CCamera.sharedCamera().getPicture(activity));
	}
}
