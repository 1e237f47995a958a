package jp.talveren.android.sdk.core.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows a page's loading progress on a progress bar, hidden once the page has loaded.
 */
public class GreeCoreWebChromeClient extends WebChromeClient {
	private ProgressBar mProgressBar;

	public GreeCoreWebChromeClient(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		mProgressBar.setProgress(newProgress);
		// At 100 the bar is hidden. A later load that reports below 100 shows it again.
		mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
	}
}
