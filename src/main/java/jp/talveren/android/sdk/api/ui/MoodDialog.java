/*
 * Shows a web dialog for posting a screenshot. It loads the page at ENDPOINT, and each time a page
 * finishes it passes three values to the page through a setScreenshot script call: the bitmap from
 * setImage as a Base64 JPEG, the message and the application name. The inner web client decides
 * each navigation: a close hash aborts the dialog, addresses outside the dialog's own pages
 * (except login) stop loading and open in the external view, and the rest go to the base client.
 * The encoded image is cached in mImageStrings, so setImage has to come before the first page
 * finishes loading; later pages reuse that first encoding.
 */
package jp.talveren.android.sdk.api.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.GreeApplicationInfo;
import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.core.codec.Base64;
import jp.talveren.android.sdk.core.ui.GreeServiceDialog;

/**
 * フッターダイアログ表示用API
 */
public class MoodDialog extends GreeServiceDialog {
	
	public static final int OPENED = 3;
	public static final int CLOSED = 4;
	
	/**
	 * Static, so all instances share it; each constructor overwrites it with the application's
	 * link tag, and getMessage falls back to it when no message was set.
	 */
	private static String DEFAULT_MSG;
	private static final String ENDPOINT = GreeURL.getMoodScreenshotDialogContentUrl();
	private GreeApplicationInfo mAppInfo = Gree.getApplicationInfo();
	
	/**
	 * mImage is cleared after the first finished page, while mImageStrings keeps its Base64 form
	 * and stays null until then.
	 */
	protected Bitmap mImage;
	protected String mImageStrings;
	protected String mMessage;
	
	public MoodDialog(Context context) {
		super(context);
		DEFAULT_MSG = mAppInfo.getLinkTag();
	}
	
	/**
	 * 戻り値を受け取るHandlerを設定する
	 * 
	 * @param handler 
	 */
	@Override
	public GreeServiceDialog setHandler(Handler handler) {
	         return super.setHandler(handler);
	}
	
	/**
	 * ダイアログを表示する
	 */
	@Override
	public void show() {
	         super.show();
	}
	
	public String getDefaultMessage() { return DEFAULT_MSG; }
	public String getMessage() {
		return (mMessage == null ) ? getDefaultMessage() : mMessage;
	}
	
	public MoodDialog setImage(Bitmap image) {
		this.mImage = image;
		return this;
	}
	
	public MoodDialog setMessage(String message) {
		this.mMessage = message;
		return this;
	}
	@Override
	protected int getOpenedEvent() {
		return OPENED;
	}
	
	@Override
	protected int getClosedEvent() {
		return CLOSED;
	}
	
	@Override
	protected String getEndPoint() {
		return ENDPOINT;
	}
	
	/**
	 * Returns an empty string for a null bitmap. Otherwise it compresses at JPEG quality 100,
	 * recycles the bitmap so nothing may draw it afterwards, and Base64-encodes the bytes.
	 */
	protected static String getBase64String(Bitmap bitmap) {
		if( bitmap == null) return "";
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray();
		bitmap.recycle();
		
		return Base64.encodeBytes(data);
	}
	
	/**
	 * Replaces every character that could end the single-quoted script literal or break the
	 * javascript: URL with a backslash-u escape of four hex digits, for example an apostrophe
	 * becomes u0027 and a newline u000a after the backslash. Other characters pass through, and a
	 * null value becomes the text null.
	 */
	private static String escapeForScript(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
					|| c == '%' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	protected GreeServiceDialogWebViewClient getWebViewClient() {
		// Created on the first call and kept in the inherited mWebViewClient, so later calls
		// return the same client.
		if(mWebViewClient == null) {
			mWebViewClient = new MoodDialogWebViewClient(getContext());
		}
		return mWebViewClient;
	}
	
	/**
	 * Standard WebView client used by the dialog
	 */
	private class MoodDialogWebViewClient extends GreeServiceDialogWebViewClient {
		/**
		 * Address of the last finished page; isOpenMainBrowser uses it to allow the portal only
		 * right after particular dialog pages.
		 */
		protected String mPreviousUrl = "";
		public MoodDialogWebViewClient(Context context) {
			super(context);
		}
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL itself; only the last branch
			// lets the base client decide.
			boolean cont = true;
			if (isCloseHash(url)) {
				abortDialog(view, url);
			} else if (isOpenMainBrowser(url.toLowerCase().replace("/?", "?")) && !url.contains("action=login") ) {
				view.stopLoading();
				GreeCore.launchExternalView(MoodDialog.this.getContext(), url, view.getUrl());
			} else {
				cont = super.shouldOverrideUrlLoading(view, url);
			}
			return cont;
		}


		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// On API 11 and above a close hash is also caught when a page starts, not only in
			// shouldOverrideUrlLoading.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isCloseHash(url) ) {
				abortDialog(view, url);
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mPreviousUrl = url;
			// The image is encoded only on the first finished page; later pages resend the cached
			// string even though mImage has been cleared.
			mImageStrings = (mImageStrings == null) ? getBase64String(mImage) : mImageStrings;
			// The message and the application name are escaped for the script literal; the Base64
			// text is inserted as it is.
			view.loadUrl("javascript:setScreenshot('" + mImageStrings + "','" + escapeForScript(getMessage()) + "','" + escapeForScript(mAppInfo.getName()) + "')");
			mImage = null;
		}
		
		/* (non-Javadoc)
		 * @see jp.talveren.android.sdk.core.ui.GreeServiceDialog.GreeServiceDialogWebViewClient#onDialogClose(java.lang.String)
		 */
		@Override
		protected void onDialogClose(String url) {}
		
		/**
		 * Checks whether to abort the WebView and open the main browser
		 *
		 * @param _url
		 * @return boolean
		 */
		protected boolean isOpenMainBrowser(String _url) {
			// Applies to each pattern the same lowercase and /? rewrite that the caller applied to
			// the URL, so the substring checks compare like with like.
			final class Str { public String normalize(String text) { return text.toLowerCase().replace("/?", "?"); } }
			Str str = new Str();
			// A null URL becomes empty, so it contains none of the patterns and counts as
			// external.
			String url = _url != null ? _url : "";
			// True only when the URL contains none of the five dialog addresses and is not the
			// portal reached right after the page from getMoodRankingPostContentPreviousUrl or the
			// screenshot dialog. For example, the portal opened after any other page returns true
			// and goes to the external view.
			return !(
					     url.contains(str.normalize(GreeURL.getMoodRankingDialogContentUrl())) ||
					    url.contains(str.normalize(GreeURL.getMoodScreenshotDialogContentUrl())) ||
					    url.contains(str.normalize(GreeURL.getMoodWriteDialogContentUrl())) ||
					    url.contains(str.normalize(GreeURL.getMoodRankingPostContentUrl())) ||
					    url.contains(str.normalize(GreeURL.getInviteDialogContentUrl())) ||
					    (
					            url.contains(str.normalize(GreeURL.getPortalUrl())) &&
					            str.normalize(mPreviousUrl).contains(str.normalize(GreeURL.getMoodRankingPostContentPreviousUrl()))
					        ) ||
					    (
					            url.contains(str.normalize(GreeURL.getPortalUrl())) &&
					            str.normalize(mPreviousUrl).contains(str.normalize(GreeURL.getMoodScreenshotDialogContentUrl()))
					        )
					    );
		}            
	}
}
