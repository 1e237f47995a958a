/*
 * Stand-in for the Renren SDK's listener of a typed request.
 */
package com.norderia.sns.platforms.renren;

public abstract class AbstractRequestListener<T> {
	public abstract void onComplete(T bean);

	public abstract void onRenrenError(RenrenError renrenError);

	public abstract void onFault(Throwable fault);

	public abstract void onTimeout();
}
