/*
 * Callback pair through which a request reports either its response text or an error string.
 */
package com.norderia.network;

public interface INetworkListener {
	public void onComplete(String result);
	public void onError(String errorMsg);
}
