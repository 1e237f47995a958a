/*
 * Runs the OAuth sign-in flow inside a web-view dialog and reports the outcome through a
 * GreeCore.AuthListener. show() skips OAuth when the core is already authorized. Otherwise a
 * single-sign-on prompt decides the route: OAuth.autoAuthorize fetches the authorize URL in the
 * background, or the dialog's web view loads it and its client catches the callback URL. Both
 * routes end in mRetrieveListener, which runs login() to refresh the user session and then closes
 * the dialog. Failures show an alert whose OK button reports onError and closes the dialog.
 */
package jp.talveren.android.sdk.core.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.talveren.android.sdk.api.notification.c2dm.GreeC2DMNotifyDialog;
import jp.talveren.android.sdk.api.notification.c2dm.GreeC2DMUtil;
import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.User;
import jp.talveren.android.sdk.core.auth.sso.SingleSignOn;
import jp.talveren.android.sdk.core.ui.GreeWebViewDialog;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public final class LoginDialog extends GreeWebViewDialog {
	private OAuth mOAuth;
	/**
	 * Receives onAuthorized, onCancel or onError; it may be null, in which case results are
	 * dropped.
	 */
	private GreeCore.AuthListener mCloseListener;

	public LoginDialog(Context context) {
		super(context);
	}

	public LoginDialog(Context context, GreeCore.AuthListener l) {
		this(context);
		mCloseListener = l;
	}

	public void setListener(GreeCore.AuthListener l) {
		mCloseListener = l;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// Back steps through the web view history first; only when no page is left does it close
		// the dialog and report onCancel.
		case KeyEvent.KEYCODE_BACK:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				close();
				if (mCloseListener != null) {
					mCloseListener.onCancel();
				}
			}
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	/**
	 * When already authorized the dialog is never displayed, and login() reports straight to the
	 * listener.
	 */
	public void show() {
		if (GreeCore.getInstance().isAuthorized()) {
			login();
		} else {
			SingleSignOn.start(getContext(), new SingleSignOn.Listener() {
				public void onConfirmed() {
					signIn(true);
				}

				public void onDeclined() {
					signIn(false);
				}
			});
		}
	}

	/**
	 * Only the declined path displays the dialog, since the single-sign-on path completes in the
	 * background. On failure oauthRequest has already shown an alert, so the exception is
	 * swallowed here and the dialog stays hidden.
	 */
	private void signIn(boolean singleSignOn) {
		try {
			oauthRequest(singleSignOn);
		} catch (Exception e) {
			return;
		}

		if (!singleSignOn) {
			super.show();
		}
	}

	/** OAuthを開始する */
	private void oauthRequest(boolean singleSignOn) throws OAuthMessageSignerException, OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException {
		// A new OAuth is built on each request, and the web view client below uses this instance,
		// so a callback can only be handled after this method has run.
		mOAuth = new OAuth(getContext());

		String url = null;
		try {
			url = mOAuth.retrieveRequestToken();
		} catch (OAuthMessageSignerException e) {
			showAlert("string.error_oauth_sign_title","string.error_oauth_sign_message");
			throw e;
		} catch (OAuthNotAuthorizedException e) {
			showAlert("string.error_oauth_auth_title","string.error_oauth_auth_message");
			throw e;
		} catch (OAuthExpectationFailedException e) {
			showAlert("string.error_oauth_expect_title","string.error_oauth_expect_message");
			throw e;
		} catch (OAuthCommunicationException e) {
			showAlert("string.error_oauth_comm_title","string.error_oauth_comm_message");
			throw e;
		}		

		if (url == null) {
			Log.d("GreeWebViewDialog", "Failed to retrieve request token");
			this.showAlert("string.error_oauth_comm_title","string.error_oauth_comm_message");
			throw new OAuthExpectationFailedException("Failed to retrieve request token");
		}
		
		if (singleSignOn) {
			mOAuth.autoAuthorize(url, mRetrieveListener);
		} else {
			mWebView.loadUrl(url);
		}
	}
	
	/**
	 * Without a network the session refresh is skipped and onAuthorized is still reported. If
	 * updateAll returns false and the core is still unauthorized, an alert is shown and
	 * onAuthorized is not called; a false return while authorized still counts as success.
	 */
	private void login() {
		if (GreeCore.Util.isNetworkConnected(getContext())) {
			if(!GreeCore.getInstance().getUser().updateAll(new User.UpdateListener() {
				public void onUpdated() {
					GreeC2DMUtil.register(LoginDialog.this.getContext());
					//Update notification count after authorized.
					GreeCore.getInstance().getRequestCount();
					// The resource value is lower-cased before comparing, so "TRUE" or "True" also
					// enables the in-app welcome message.
					if(LoginDialog.this.getContext().getString(LoginDialog.this.getResourceId("string.gree_use_in_app_notification")).toLowerCase().equals("true")==true)
					{
						GreeC2DMNotifyDialog.launchInAppNotificationWelcomeMsg(LoginDialog.this.getContext());
						GreeCore.getInstance().setIsShowInAppView(true);
					}
				}
			})) {
				Log.d("GreeWebViewDialog", "Failed to update User session.");
				if (!GreeCore.getInstance().isAuthorized()) {
					this.showAlert("string.error_oauth_comm_title","string.error_oauth_comm_message");
					return;
				}
			}
		}

		if (mCloseListener != null) {
			mCloseListener.onAuthorized();
		}
	}

	/**
	 * Shared by both routes: onFinished follows a completed token exchange, and onError follows
	 * any failure. close() runs right after the alert is shown, not after its OK press.
	 */
	private final OAuth.RetrieveListener mRetrieveListener = new OAuth.RetrieveListener() {
		@Override
		public void onFinished() {
			login();
			close();
		}

		@Override
		public void onError(String message) {
			showAlert("string.error_oauth_comm_title","string.error_oauth_comm_message");
			close();
		}
	};

	@Override
	protected WebViewClient getWebViewClient() {
		return new GreeWebViewDialogClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				boolean result = false;
				// Only URLs beginning with the callback URL are intercepted and handed to the
				// token exchange; all others get the base client's handling.
				if (url.startsWith(getContext().getString(getResourceId("string.oauth_callback_url")))) {
					mOAuth.retrieveAccessToken(url, mRetrieveListener);
					result = true;
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				return result;
			}
		};
	}

	/** Show alert message and close after dialog */
	private void showAlert(String title, String msg) { 
		AlertDialog.Builder ad = new AlertDialog.Builder(this.getContext()); 
		ad.setTitle(this.getContext().getString(getResourceId(title))); 
		ad.setMessage(this.getContext().getString(getResourceId(msg))); 
		// Pressing OK reports onError and then closes, so every alert shown from this dialog ends
		// the sign-in.
		ad.setPositiveButton(this.getContext().getString(getResourceId("string.button_ok")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				if (mCloseListener != null) {
					mCloseListener.onError();
				}
				close();
			}
		}); 
		// 表示  
		AlertDialog dialog = ad.create();
		dialog.show();
	}

	private int getResourceId(String string) {
		return GreeCore.getInstance().getResourceId(this.getContext(),string);
	}
}
