/*
 * Shows a sign-in page in a dialog sized to the screen orientation, watches the pages the web view
 * loads, and, once the auth-submit address is reached, closes the dialog and asks the server for
 * the full token on a new thread. That request is a GET with the application-key header. Its
 * response goes to GetFullAuthTokenWorker, and the returned token and user id reach the listener's
 * onComplete as JSON. Other outcomes map to onFault, onTimeout, onMe2dayError or onCancle.
 * Callbacks from the token request run on that background thread, not the main thread.
 */
package com.norderia.sns.platforms.me2day;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Dialog class
 *
 */
public class Me2dayDialog extends Dialog
{
	/** LOG_TAG = Me2dayDialog */
	private static final String LOG_TAG = "Me2dayDialog";
	/** The url site to display */
	protected String mUrl;
	/** The listener object to handle our interactions with me2day */
	protected Me2dayDialogListener mListener;

	/**
	 * Chooses between postUrl with mPostData and loadUrl in setUpWebView.
	 */
	private boolean isPost = false;
	private String mPostData;
	/**
	 * Passed to get_full_auth_token when building the token request URL.
	 */
	private String token = "";
	/**
	 * Connection and socket timeout in milliseconds; 0 leaves the HTTP client's defaults in place.
	 */
	private int timeout = 0;
	int n = 0;
	
	/** The web view to show the desired url */
	protected WebView webView;

	private LinearLayout content;
	private GetFullAuthTokenWorker workerGetFullAuthToken;

	/**
	 * Width and height in density-independent units; onCreate multiplies them by density and
	 * rounds, e.g. portrait at density 1.5 gives 280*1.5+0.5=420.5 → 420 by 630 px.
	 */
	private static final float[] DIMENSIONS_LANDSCAPE = { 460, 260 };
	private static final float[] DIMENSIONS_PORTRAIT = { 280, 420 };

	/**
	 * Constructor
	 *
	 * @param context
	 *            the context
	 * @param url
	 *            the url of the desired site
	 * @param listener
	 *            the listener object to handle our interactions with me2day
	 */
	public Me2dayDialog(Context context, String url, Me2dayDialogListener listener, String token, int timeout)
	{
		super(context);

		mUrl = url;
		mListener = listener;

		this.token = token;
		this.timeout = timeout;
	}

	/**
	 * onCreate event
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must exist before setUpWebView, which adds the web view to it.
		content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);

		// Android accepts window features only before content is added, so this precedes
		// addContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setUpWebView();

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// A square display has equal sides, so it gets the landscape size.
		float[] dimensions = display.getWidth() < display.getHeight() ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;

		this.addContentView(content,
				new FrameLayout.LayoutParams((int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1] * scale + 0.5f)));
	}

	private void setUpWebView()
	{
		Log.d(LOG_TAG, mUrl);
		webView = new WebView(this.getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		// This client watches page loads and triggers completeAuth when the auth-submit address
		// appears.
		webView.setWebViewClient(new Me2dayWebViewClient());

		if (isPost)
		{
			webView.postUrl(mUrl, EncodingUtils.getBytes(this.mPostData, "BASE64"));
		}
		else
		{
			webView.loadUrl(mUrl);
		}
		
		FrameLayout.LayoutParams lyWv = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		webView.setLayoutParams(lyWv);

		content.addView(webView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back stops any load, closes the dialog and reports onCancle; the key event is still
		// passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(webView != null)
				webView.stopLoading();
			
			dismiss();
			mListener.onCancle();
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Closes the dialog on the calling thread, then runs the HTTP token request on a new thread so
	 * it does not block the UI.
	 */
	private void completeAuth(String url)
	{
		if(webView != null)
			webView.stopLoading();
		dismiss();
		new Thread(new Runnable()
		{
			public void run()
			{
				getFullAuthToken(timeout);
			}
		}).start();
	}
	
	/**
	 * Returns false only for a non-200 status or an exception; a 200 reply with an empty token
	 * still returns true after calling onFault.
	 */
	private boolean getFullAuthToken(int timeout)
	{
		boolean result = true;
		workerGetFullAuthToken = GetFullAuthTokenWorker.getInstance();

		HttpClient httpClient = null;
		
    	try
    	{
	        HttpParams params = new BasicHttpParams();
	        if(timeout != 0)
	        {
	        	HttpConnectionParams.setConnectionTimeout(params, timeout);
	        	HttpConnectionParams.setSoTimeout(params, timeout);
	        }
	        httpClient = new DefaultHttpClient(params);

			HttpRequestBase method = createHttpMehtod(GetFullAuthTokenWorker.get_full_auth_token(token));
			
			settingHttpClient(method, (DefaultHttpClient)httpClient);
			
			InputStream inputStream = null;
			boolean httpok = false;			

			HttpResponse resp = httpClient.execute(method);
			inputStream = resp.getEntity().getContent();
			// The body is read once into a string so it can be logged and also handed to the
			// worker as a fresh stream.
			String sXmlMessage = Utility.convertStreamToString(inputStream);
			// stream을 한번더 생성한다.
			InputStream xmlmessage = new StringBufferInputStream(sXmlMessage);

			int statuscode = resp.getStatusLine().getStatusCode();

			if(statuscode != HttpStatus.SC_OK)
			{
				Utility.d(LOG_TAG, String.format("onClickLoginUsingOpenid(), Error(%d, %s) message(%s)", statuscode, resp.getStatusLine().getReasonPhrase(), sXmlMessage));				
				workerGetFullAuthToken.onError(resp, xmlmessage);
				result = false;
			}
			else
			{
				Utility.d(LOG_TAG, sXmlMessage);
				
				workerGetFullAuthToken.onSuccess(resp, xmlmessage);
				
				// onComplete fires only when the worker reports success and the token is
				// non-empty, e.g. {"token":…,"uid":…}; every other 200 reply leads to onFault
				// below.
				if(workerGetFullAuthToken.ishttpok())
				{
					String returnToken = workerGetFullAuthToken.getReturnToken();
					
					if (returnToken == null || returnToken.length() <= 0)
					{
						httpok = false;
					}
					else
					{
						httpok = true;
						
						JSONObject obj = new JSONObject();
						obj.put("token", returnToken);
						obj.put("uid", workerGetFullAuthToken.getReturnUserId());
						
						mListener.onComplete(obj.toString());
					}
				}
				
				if (httpok == false)
				{
					mListener.onFault();
					// This runs on the background thread, and WebView calls belong on the main
					// thread, so stopLoading is posted to the main looper.
					if(webView != null)
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							public void run()
							{
								webView.stopLoading();
							}
						});
					
					dismiss();
				}
			}
    	}
		catch(SocketTimeoutException e)
		{
			e.printStackTrace();
			mListener.onTimeout();
			result = false;
		}
		catch(SocketException e)
		{
			e.printStackTrace();
			mListener.onMe2dayError();
			result = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			mListener.onMe2dayError();
			result = false;
		}
		finally
		{
			// Releases the client's connections on every path, success or failure.
			if(httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
    	
    	return result;
	}

    private void onPageFinishLogin(String url)
    {
    	Utility.d(LOG_TAG, ">>> Called onPageFinishLogin(), url=" + url);

    	Utility.d(LOG_TAG, String.format("onPageFinished url(%s)", url));
		// Matching by prefix lets addresses with query strings still trigger completion.
		if(url.startsWith("http://me2day.net/api/auth_submit_popup"))
		{
			completeAuth(url);
		}    	
    }
    
	private HttpRequestBase createHttpMehtod(String url)
	{
		Utility.d(LOG_TAG, "Called createHttpMehtod(), url=" + url);

		return new HttpGet(url);
	}

	private void settingHttpClient(AbstractHttpMessage method, DefaultHttpClient httpClient)
	{
		// Every token request carries the application key in this header.
		method.setHeader("Me2_application_key", Me2dayInfo.APP_KEY);
	}

	private class Me2dayWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			Log.e(LOG_TAG, "------> " + url);
			onPageFinishLogin(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// The auth-submit address is not loaded; it starts token retrieval instead. Every
			// other address loads in this same view, and returning true keeps the WebView from
			// handling it itself.
			if(url.startsWith("http://me2day.net/api/auth_submit_popup"))
			{
				completeAuth(url);
				dismiss();
			}
			else
			{
				view.loadUrl(url);				
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// This completion address closes the dialog without a listener callback.
			if(url.startsWith("http://me2day.net/api/auth_by_user_id_complete"))
			{
				view.stopLoading();
				dismiss();
			}
			else
			{
				Log.d(LOG_TAG, "Webview loading URL: " + url);
				super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Any load error reports onMe2dayError and closes the dialog.
			super.onReceivedError(view, errorCode, description, failingUrl);
			mListener.onMe2dayError();
			dismiss();
		}
	}
}
