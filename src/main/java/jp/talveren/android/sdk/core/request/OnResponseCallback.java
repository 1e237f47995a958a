package jp.talveren.android.sdk.core.request;

/**
 * Response callback for requests.
 * It defines two abstract methods.{@link OnResponseCallback#onSuccess} and {@link OnResponseCallback#onFailure}.
 * 
 * @param <T> The type of response body
 *
 */
public interface OnResponseCallback<T> {

	/**
	 * Callback if a request succeeds.
	 * @param response Is the response body.
	 */
	public void onSuccess(T response);

	/**
	 * Callback if a request fails.
	 * @param response Is the failure response.
	 */
	public void onFailure(String response);
}
