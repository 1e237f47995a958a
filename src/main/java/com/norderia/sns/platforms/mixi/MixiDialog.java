package com.norderia.sns.platforms.mixi;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EncodingUtils;

/**
 * Dialog class displaying a WebView requesting access to the user's
 * Mixi information.
 */
public class MixiDialog extends Dialog {

    private static final String LOG_TAG = "MixiDialog";
    /**
     * Sizes are in density-independent pixels, width first. onCreate converts them to pixels.
     */
    private static final float[] DIMENSIONS_LANDSCAPE = { 460, 260 };
    private static final float[] DIMENSIONS_PORTRAIT = { 280, 420 };
    /**
     * Listener to notify success or failure of operation.
     */
	protected MixiDialogListener mListener;
    /**
     * URL for the dialog.
     */
    protected String mUrl;
    /**
     * Post data for rpc call.
     */
    private String mPostData;
    /**
     * RenRen blue.
     */
    private static final int RENREN_BLUE = 0xFF005EAC;
    /**
     * Whether the title should be displayed.
     */
    private boolean showTitle = false;
    /**
     * WebView used to login.
     */
    protected WebView webView;
    /**
     * Layout to hold all the elements.
     */
    private LinearLayout content;
    /**
     * Layout to hold the title.
     */
    private TextView title;
    
    private boolean isPost = false;

    private static final String AUTH_CANCEL = "access_denied";
    Context context = null;
    int timeout = 60;
    
    int n = 0;
    
    /**
     * Contructor for regular counstruction with no post data.
     * 
     * @param context
     *            The application's context.
     * @param url
     *            URL for the Norderia dialog.
     * @param theListener
     *            Listener to notify on success or failure.
     * @param showTitle
     *            Whether the dialog title should be displayed.
     */
    public MixiDialog(Context context, String url,
            MixiDialogListener theListener, boolean showTitle, String token, int timeout) {
        super(context);
        mUrl = url;
        mListener = theListener;
        this.showTitle = showTitle;
        this.context = context;	
        this.timeout = timeout;
    }
    /**
     * Constructor for regular constuction with no post data.
     * 
     * @param context
     *            The application's context.
     * @param url
     *            URL for the Norderia dialog.
     * @param theListener
     *            Listener to notify on success or failure.
     */
    public MixiDialog(Context context, String url,
            MixiDialogListener theListener, String token, int timeout) {
        this(context, url, theListener, false, token, timeout);
    }

    /**
     * Constructor for construction with post data.
     * 
     * @param context
     *            The application's context.
     * @param url
     *            URL for the Norderia dialog.
     * @param postDatas
     *            Data posted to the URL.
     * @param theListener
     *            Listener to notify on success or failure.
     */
    public MixiDialog(Context context, String url, String postDatas,
            MixiDialogListener theListener, String token, int timeout) {
        this(context, url, theListener, token, timeout);
        mPostData = postDatas;
        isPost = true;
        this.timeout = timeout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // This must come before addContentView below, because Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (showTitle) {
            setUpTitle();
        }
        setUpWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // A square display counts as landscape.
        float[] dimensions =  (display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT
                : DIMENSIONS_LANDSCAPE;
        // Adding 0.5 rounds to the nearest pixel: 280 dp at density 1.5 gives 420.5, which casts
        // to 420.
        addContentView(content, new FrameLayout.LayoutParams(
                (int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1]
                        * scale + 0.5f)));
    }
    /**
     * Sets up the title bar.
     */
    private void setUpTitle() {
        title = new TextView(getContext());
        title.setText("connect Mixi");
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setBackgroundColor(RENREN_BLUE);
        title.setCompoundDrawablePadding(6);
        content.addView(title);
    }
    /**
     * Sets up the web view for Mixi login.
     */
    private void setUpWebView() {
        Log.d(LOG_TAG, mUrl);
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MixiWebViewClient());
        if (isPost) {
        	//base64
            webView.postUrl(mUrl, EncodingUtils.getBytes(mPostData, "BASE64"));
        } else {
            webView.loadUrl(mUrl);
        }
        FrameLayout.LayoutParams wvlayoutparams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        webView.setLayoutParams(wvlayoutparams);
        content.addView(webView);
    }
    
    /**
     * Back stops loading, closes the dialog and reports onCancle, then still passes the key on to
     * Dialog.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null) {
				webView.stopLoading();
			}
			dismiss();
			mListener.onCancle();
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}
    
    @Override 
    protected void onStop() {
    	super.onStop();
    }
    
    private void completeAuth(String url) {
		if (webView != null) {
			webView.stopLoading();
		}
		dismiss();
	}
    // exchanges the authorization code from the success URL for a token
    private void onPageFinishLogin(String url) {
    	if (url.startsWith(MixiInfo.completeAuthUrl)) {
    		// Takes the text between the first and second '=': for "...?a=b" it is "b". A denied
    		// request yields "access_denied".
    		String code = url.split("=")[1];
    		if (code.compareTo(AUTH_CANCEL) == 0) {
    			mListener.onMixiError();
    			Log.d(LOG_TAG, "user cancel authorization.");
    		}
    		else {
    			// The token exchange is network work, so it runs on its own thread, and the
    			// listener is called from that thread.
    			new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							OAuthToken token = OAuthClient.getTokenFromAuthorizationCode(code, timeout);
							OAuthTokenStore tokenStore = new OAuthTokenStore(context);
							tokenStore.setToken(token);
							mListener.onComplete(token);
						} catch (SocketTimeoutException e) {
							mListener.onTimeout();
						} catch (ClientProtocolException e) {
							Log.e(LOG_TAG, "get token fail");
							mListener.onMixiError();
							e.printStackTrace();
						} catch (IOException e) {
							Log.e(LOG_TAG, "get token fail");
							mListener.onMixiError();
							e.printStackTrace();
						}
						// completeAuth touches the WebView and the dialog, so it is posted back to
						// the main thread. It runs whether or not the exchange succeeded.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								completeAuth(url);
							}
						});
					} 
    			}).start();
    		}
    	}
    }
    /**
     * WebViewClient that intercepts the authorization success URL and
     * closes the dialog.
     */
    private class MixiWebViewClient extends WebViewClient {

    	@Override
		public void onPageFinished(WebView view, String url) {
			if (url.startsWith(MixiInfo.completeAuthUrl)) {
				view.stopLoading();
				dismiss();
			}
		}
		
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every link itself, so the success URL still
			// reaches onPageStarted.
			return false;
		}
    	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The success URL is handled at page start, so the token exchange begins before that
			// page loads. onPageFinished may dismiss the dialog a second time.
			if (url.startsWith(MixiInfo.completeAuthUrl)) {
				onPageFinishLogin(url);
				view.stopLoading();
				dismiss();
			}
		}
		
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error closes the dialog as onMixiError, with no retry.
			mListener.onMixiError();
			dismiss();
        }
    }
}
