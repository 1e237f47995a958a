package com.norderia.sns.platforms.fackbook;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Base of IVGFacebook's request listeners: every failure of a request arrives at
 * onFacebookError, which the listeners extend to report it.
 */
public abstract class IVGBaseRequestListener implements AsyncFacebookRunner.RequestListener {
	private static final String TAG = "IVGBaseRequestListener";

	/**
	 * The default only logs; subclasses override this to report the failure.
	 */
	public void onFacebookError(FacebookError e, Object state) {
		Log.d(TAG, "onFacebookError -> " + e);
	}

	public void onIOException(IOException e, Object state) {
		// Each I/O failure becomes a FacebookError carrying the exception's text, so only
		// onFacebookError needs handling.
		onFacebookError(new FacebookError(e.toString()), state);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		onFacebookError(new FacebookError(e.toString()), state);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		onFacebookError(new FacebookError(e.toString()), state);
	}
}
