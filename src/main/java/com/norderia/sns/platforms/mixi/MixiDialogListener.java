package com.norderia.sns.platforms.mixi;

/**
 * Implement this interface when adding the popup dialog.
 *
 */
public interface MixiDialogListener {
	/**
	 * onComplete callback method.
	 * The OAuth token is returned with this method.
	 * @param values
	 */
	public void onComplete(OAuthToken values);

	/**
	 * Called when the authorization is denied or fails with an error.
	 */
	public void onMixiError();

	/**
	 * Called on a login fault.
	 */
	public void onFault();
	
	/**
	 * Cancel authorization
	 */
	public void onCancle();
	
	
	/**
	 * Called when the token request made after authorization times out.
	 */
	public void onTimeout();
}
