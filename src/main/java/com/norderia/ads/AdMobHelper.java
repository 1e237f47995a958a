/*
 * Manages one banner ad placed over the activity's content frame, driven through the AdHelper
 * calls. Each view method fetches the activity from JNIUtilities and posts its work to the UI
 * thread. Callers may therefore be on any thread, and the changes happen later, in the order they
 * were posted. The shared adView field is created by addAdView, used by the update, load and stop
 * calls, and cleared by removeAdView or onDestroy. Posted work that touches adView checks it for
 * null again, because a removal queued earlier may already have cleared it. The listener callbacks
 * only log.
 */
package com.norderia.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.norderia.jni.JNIUtilities;

public class AdMobHelper implements AdHelper, AdListener {
	protected final static String TAG = AdMobHelper.class.getName();
	
    private static AdMobHelper singleton = null;
    
    /**
     * Created on the first call; later calls return the same instance, so all callers share one
     * banner state.
     */
    public static AdMobHelper getSharedHelper() {
    	if (singleton == null) {
    		singleton = new AdMobHelper();
    	}
    	return singleton;
    }

    /**
     * Null until the runnable posted by addAdView runs, and null again after removeAdView or
     * onDestroy.
     */
    private AdView adView;

    private AdMobHelper() {
    	
    }
    
	@Override
	public void onDestroy() {
		if (adView != null) {
			// Releases the banner's resources before the reference is dropped.
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void addAdView(final int gravity, final boolean isAdLoaded) {
		final Activity activity = JNIUtilities.getActivity();
		Runnable runnable = new Runnable() {
            public void run() {
                FrameLayout layRoot = (FrameLayout) activity.findViewById(android.R.id.content);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, 
                        FrameLayout.LayoutParams.WRAP_CONTENT, 
                        gravity);

                // The ad unit id comes from native code through getAppId.
                adView = new AdView(activity, AdSize.BANNER, AdMobHelper.getAppId());
                adView.setFocusable(false);

                adView.setAdListener(AdMobHelper.this);
                layRoot.addView(adView, params);

                // loadAd posts a second runnable that is queued behind this one; adView is already
                // assigned here, so loadAd's outer null check passes.
                if (isAdLoaded) {
                    loadAd();
                }
            }
		};
		activity.runOnUiThread(runnable);
	}
	
	@Override
	public void updateAdView(final int gravity) {
		final Activity activity = JNIUtilities.getActivity();
		Runnable runnable = new Runnable() {
            public void run() {
                FrameLayout layRoot = (FrameLayout) activity.findViewById(android.R.id.content);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, 
                        FrameLayout.LayoutParams.WRAP_CONTENT, 
                        gravity);
                // Re-applies the gravity to the banner that addAdView attached, so that banner
                // must still be in layRoot.
                layRoot.updateViewLayout(adView, params);
            }
		};
		activity.runOnUiThread(runnable);
	}

	@Override
	public void removeAdView() {
		final Activity activity = JNIUtilities.getActivity();
		Runnable runnable = new Runnable() {
			public void run() {
				// stopAd only posts its work, and that work runs after this runnable has set
				// adView to null, so it returns at its null check; the visible banner is removed
				// below instead.
				AdMobHelper.this.stopAd();
				FrameLayout layRoot = (FrameLayout) activity.findViewById(android.R.id.content);
				layRoot.removeView(adView);
				// Detaching the listener stops callbacks from reaching this helper after the
				// banner is gone.
				adView.setAdListener(null);
				adView = null;
			}
		};
		activity.runOnUiThread(runnable);
	}

	@Override
	public void loadAd() {
		if (adView == null) {
			return;
		}
		final Activity activity = JNIUtilities.getActivity();
		Runnable runnable = new Runnable() {
	        @Override
	        public void run() {
	            // A removal queued before this runnable may have dropped the banner meanwhile.
	            if (adView == null) {
	                return;
	            }
	            AdRequest reqAdMob = new AdRequest();
	            // Requests from the emulator and from the listed device ids are marked as test
	            // requests.
	            reqAdMob.addTestDevice(AdRequest.TEST_EMULATOR);
	            reqAdMob.addTestDevice("99AF736630328D573CD952EAC1C07040");
	            reqAdMob.addTestDevice("388821A3B9AC97B39543D52C5344B575");
	            reqAdMob.addTestDevice("D69569A73062B88ACD400B268F9A63EE");
	            
	            adView.loadAd(reqAdMob);
                // The banner is shown once a load is requested; stopAd hides it again.
                adView.setVisibility(View.VISIBLE);
	        }
		};
		activity.runOnUiThread(runnable);
	}

	@Override
	public void stopAd() {
		if (adView == null) {
			return;
		}
		final Activity activity = JNIUtilities.getActivity();
		Runnable runnable = new Runnable() {
            public void run() {
                if (adView == null) {
                    return;
                }
                // The banner is hidden rather than removed, so a later loadAd can show the same
                // banner again.
                adView.setVisibility(View.INVISIBLE);
                adView.stopLoading();
            }
		};
		activity.runOnUiThread(runnable);
	}

    @Override
    public void onReceiveAd(Ad ad) {
        Log.d(TAG, "onReceiveAd(Ad)");
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        Log.d(TAG, "onFailedToReceiveAd(Ad, ErrorCode)");
    }

    @Override
    public void onPresentScreen(Ad ad) {
        Log.d(TAG, "onPresentScreen(Ad)");
    }

    @Override
    public void onDismissScreen(Ad ad) {
        Log.d(TAG, "onDismissScreen(Ad)");
    }

    @Override
    public void onLeaveApplication(Ad ad) {
        Log.d(TAG, "onLeaveApplication(Ad)");
    }
    
    // native method for JNI
    public static native String getAppId();
    public static native String getUserId();
}
