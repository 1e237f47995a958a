package jp.talveren.android.sdk.core.request;

/**
 * Internal response callback for requests.
 * It adds {@link OnResponseListenerInternal#onRedirect} to {@link OnResponseCallback}.
 * 
 * @param <T> The type of response body
 *
 */
public interface OnResponseListenerInternal<T> extends OnResponseCallback<T> {

	/**
	 * Callback if a response is a redirect.
	 * @param response Is the redirect response.
	 */
	public void onRedirect(String response);
}
