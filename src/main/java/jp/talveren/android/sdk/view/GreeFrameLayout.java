package jp.talveren.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout that holds the game's drawing surface, for screen shots of it.
 */
public class GreeFrameLayout extends FrameLayout {
	public GreeFrameLayout(Context context) {
		super(context);
	}

	/**
	 * Inflating the layout from XML uses this constructor, with the XML's attributes.
	 */
	public GreeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
