package jp.talveren.android.sdk.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import jp.talveren.android.sdk.view.GreeFrameLayout;

/**
 * Screen shots of views, and of the game's drawing surface.
 */
public final class GreeScreenShot {
	private static final int MSG_SCREENSHOT = 1;

	private GreeScreenShot() {
	}

	/**
	 * Draws the view into a new bitmap of its size.
	 */
	public static Bitmap get(View view) {
		// Bitmap.createBitmap throws on a width or height of 0, so the view must already be laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Copies the first drawing surface inside the layout and posts message 1 to the handler, whose
	 * obj is the picture, or null when there is no surface or the copy fails.
	 */
	public static void getFromSurface(GreeFrameLayout layout, final Handler handler) {
		final SurfaceView surface = findSurface(layout);
		// A surface not yet laid out is answered with null, because createBitmap rejects a size of
		// 0.
		if (surface == null || surface.getWidth() == 0 || surface.getHeight() == 0) {
			handler.sendMessage(Message.obtain(handler, MSG_SCREENSHOT, null));
			return;
		}
		final Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
		// Passing the handler makes the listener run on the handler's thread. The bitmap is handed
		// out only on SUCCESS.
		PixelCopy.request(surface, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
			public void onPixelCopyFinished(int result) {
				handler.sendMessage(Message.obtain(handler, MSG_SCREENSHOT, result == PixelCopy.SUCCESS ? bitmap : null));
			}
		}, handler);
	}

	/**
	 * Searches depth-first in child order and returns the first surface found. The view passed in
	 * may itself be the surface.
	 */
	private static SurfaceView findSurface(View view) {
		if (view instanceof SurfaceView) {
			return (SurfaceView) view;
		}
		// The loop condition ends the search for a view that is not a group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
