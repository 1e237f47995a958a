/*
 * Stand-in for the ad network SDK's AdView: a plain placeholder banner of the ad's size. With no
 * ad server here, each request fails to receive an ad.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private final AdSize size;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Always fails with NETWORK_ERROR and never requests an ad, unlike the ad SDK.
	 */
	public void loadAd(AdRequest request) {
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NETWORK_ERROR);
				}
			}
		});
	}

	public void stopLoading() {
	}

	public void destroy() {
		listener = null;
	}
}
