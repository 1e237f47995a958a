/*
 * Callbacks for a Mixi request: result on success, timeout, or error.
 */
package com.norderia.sns.platforms.mixi;

public interface IMixiRequestListener
{
    public void onComplete(final Object response);
    public void onTimeout();
    public void onError();
}
