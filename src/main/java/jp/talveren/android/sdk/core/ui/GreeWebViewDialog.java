/*
 * Builds a themed dialog whose layout, WebView and close button are found by resource name through
 * the core's lookup, so GreeCore must be initialized first.
 */
package jp.talveren.android.sdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.talveren.android.sdk.core.GreeCore;

/**
 * Dialog around a WebView, ready to load as soon as it is constructed. Subclasses give the
 * WebView's client through getWebViewClient.
 */
public class GreeWebViewDialog extends Dialog {
	protected WebView mWebView;
	private View mCloseButton;

	public GreeWebViewDialog(Context context) {
		super(context, GreeCore.getInstance().getResourceId(context, "style.Theme_WebViewDialog"));
		setContentView(getAndroidResourceId("layout.gree_webview_dialog_layout"));
		mWebView = (WebView) findViewById(getAndroidResourceId("id.webView"));
		mWebView.getSettings().setJavaScriptEnabled(true);
		// getWebViewClient runs inside this constructor, so a subclass override executes before
		// that subclass's own fields are initialized.
		mWebView.setWebViewClient(getWebViewClient());
		mCloseButton = findViewById(getAndroidResourceId("id.dismiss_dialog"));
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes through close rather than dismiss, so a subclass that overrides close also
				// handles the button.
				close();
			}
		});
	}

	public void setCloseButtonVisible(boolean visible) {
		mCloseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void close() {
		dismiss();
	}

	protected WebViewClient getWebViewClient() {
		return new GreeWebViewDialogClient();
	}

	protected int getAndroidResourceId(String strResId) {
		// Names look like "id.webView". The id comes from the GreeResource the core holds, which
		// setResourceClass can replace.
		return GreeCore.getInstance().getResourceId(getContext(), strResId);
	}

	public class GreeWebViewDialogClient extends GreeCoreWebViewClient {
	}
}
