/*
 * Callbacks for the outcome of one Renren request: the response string on success, or a Renren
 * error, a thrown fault or a timeout.
 */
package com.norderia.sns.platforms.renren;

public interface IRenrenRequestListener {
	public void onComplete(String response);
	public void onRenrenError(RenrenError renrenError);
	public void onFault(Throwable fault);
	public void onTimeout();
}
