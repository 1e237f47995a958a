/*
 * Checks the shared ad helper's banner in the activity's content view. The first test moves it to
 * the top, hides it with stopAd, shows it with loadAd and removes it. The main looper is idled
 * after the calls so posted view changes take effect. The second test makes the calls from another
 * thread, as the engine would, and checks that a load after removal adds nothing back.
 */
package com.norderia.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalnedor.ministar.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobHelperTest {

	@Test
	public void bannerIsAttachedMovedShownHiddenAndRemoved() throws Exception {
		Activity activity = Engine.startApp();
		ViewGroup content = activity.findViewById(android.R.id.content);
		AdMobHelper ads = AdMobHelper.getSharedHelper();
		ads.addAdView(Gravity.BOTTOM, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The banner is taken as the content view's first child, so the content must be empty
		// before addAdView.
		View banner = content.getChildAt(0);
		ads.updateAdView(Gravity.TOP);
		ads.stopAd();
		shadowOf(Looper.getMainLooper()).idle();
		// Gravity and visibility are checked after a single idle that covers both updateAdView and
		// stopAd.
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		ads.loadAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		ads.removeAdView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void loadAfterRemovalFromEngineThreadLoadsNothing() throws Exception {
		Activity activity = Engine.startApp();
		AdMobHelper ads = AdMobHelper.getSharedHelper();
		ads.addAdView(Gravity.BOTTOM, false);
		shadowOf(Looper.getMainLooper()).idle();
		Thread engine = new Thread(() -> {
			ads.removeAdView();
			ads.loadAd();
			ads.stopAd();
		});
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}
}
