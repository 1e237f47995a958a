/*
 * Receives one request's outcome: response text on success, error, or timeout.
 */
package com.norderia.sns.platforms.me2day;

public interface IMe2dayResponseListener {
	public void onSucceed(String message);
	public void onError();
	public void onTimeout();
}
