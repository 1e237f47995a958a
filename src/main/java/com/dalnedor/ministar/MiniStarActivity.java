/*
 * Loads the "ministar" native library when the class is first used. On creation it gives the
 * activity to both JNI helpers and starts the purchase service with three ids read from the
 * manifest's meta-data. Results of activities it started go to the camera and the Facebook and
 * Tencent platforms, and the ad helper is shut down before the activity itself.
 */
package com.dalnedor.ministar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.norderia.ads.AdMobHelper;
import com.norderia.camera.CCamera;
import com.norderia.jni.JNIUtilities;
import com.norderia.jni.jniutilities.GameHelperJNIUtilities;
import com.norderia.mm.Config;
import com.norderia.mm.IVGMM;
import com.norderia.sns.platforms.fackbook.IVGFacebook;
import com.norderia.sns.platforms.tencent.IVGTencent;

public class MiniStarActivity extends Activity {

	static {
		// The static block runs once, before any instance exists, so the library's code is loaded
		// before onCreate hands the activity to the JNI helpers.
		System.loadLibrary("ministar");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JNIUtilities.setActivity(this);
		GameHelperJNIUtilities.setActivity(this);
		// Any of the three ids is null when readKey can't find it; Config.isDebug selects the
		// purchase service's debug mode.
		IVGMM.sharedIVGMM().initMM(this, readKey("MM_APPID"), readKey("MM_APPKEY"), readKey("MM_GAMEID"), Config.isDebug);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each receiver gets every result, whatever the request code, and is left to pick out its
		// own requests.
		CCamera.sharedCamera().onActivityResult(this, requestCode, resultCode, data);
		IVGFacebook.sharedIVGFacebook().onActivityResult(requestCode, resultCode, data);
		IVGTencent.sharedIVGTencent().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The ad helper is shut down while the activity is still alive, before super.onDestroy
		// runs.
		AdMobHelper.getSharedHelper().onDestroy();
		super.onDestroy();
	}

	private String readKey(String keyName) {
		try {
			// Returns null for a key that the meta-data doesn't hold, or, through the catch, when
			// the package isn't found.
			return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(keyName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
