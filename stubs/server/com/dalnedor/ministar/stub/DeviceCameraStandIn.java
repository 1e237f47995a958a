/*
 * Stand-in for the device's camera and gallery apps. Asked to capture, it "takes" a picture (a copy
 * of stubs/face.png) into the media store's folder; asked for an image, it picks the newest one
 * there. Either way it answers RESULT_OK, as the apps do.
 */
package com.dalnedor.ministar.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DeviceCameraStandIn extends Activity {

	public static void register(Context context) throws IntentFilter.MalformedMimeTypeException {
		ComponentName component = new ComponentName(context, DeviceCameraStandIn.class);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT, "image/*");
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, pick);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
			try {
				// Ignores EXTRA_OUTPUT and returns no "data" thumbnail, unlike real camera apps,
				// which honor one or the other.
				Files.copy(Paths.get("stubs/face.png"), new File(MediaStoreStandIn.folder(), "IMG_" + System.currentTimeMillis() + ".png").toPath());
				setResult(RESULT_OK);
			} catch (IOException e) {
				setResult(RESULT_CANCELED);
			}
		} else {
			Cursor pictures = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			int count = pictures.getCount();
			pictures.close();
			setResult(count == 0 ? RESULT_CANCELED : RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/" + (count - 1))));
		}
		finish();
	}
}
