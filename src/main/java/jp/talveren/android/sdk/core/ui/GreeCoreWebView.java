package jp.talveren.android.sdk.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView for the platform's pages, which need JavaScript.
 */
public class GreeCoreWebView extends WebView {
	public GreeCoreWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Stops loading and frees the view; it is not used afterwards.
	 */
	public void close() {
		// Loading stops before destroy. No method of the view may be called after close.
		stopLoading();
		destroy();
	}
}
