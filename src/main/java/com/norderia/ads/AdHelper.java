package com.norderia.ads;

/**
 * A banner ad controller that the engine drives: gravity places the banner in the content view.
 */
public interface AdHelper {
	public void onDestroy();

	public void addAdView(int gravity, boolean isAdLoaded);

	public void updateAdView(int gravity);

	public void removeAdView();

	public void loadAd();

	public void stopAd();
}
