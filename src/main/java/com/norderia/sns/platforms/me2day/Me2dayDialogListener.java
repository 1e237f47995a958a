package com.norderia.sns.platforms.me2day;

/**
 * Dialog Listener interface
 *
 *
 */
public interface Me2dayDialogListener {

	/**
	 * Called when a dialog completes in the case of success.
	 *
	 * @param values
	 *            JSON string holding the token and uid.
	 */
	public void onComplete(String values);

	/**
	 * Called when me2day responds to a dialog with an error.
	 */
	public void onMe2dayError();

	/**
	 * Called when a dialog has an error due to the failure to login
	 */
	public void onFault();

	/**
	 * Called when a dialog has an error due to the timeout
	 */
	public void onTimeout();

	/**
	 * Called when a dialog is canceled by the user.
	 */
	public void onCancle();

}
