package jp.talveren.android.sdk.api;

import jp.talveren.android.sdk.core.request.OnResponseCallback;

/**
 * GREE API callback interface.
 * 
 * @param <T> callback data type
 */
public interface OnResponseListener<T> extends OnResponseCallback<T> {

    /**
     * Called when a response is received.
     * 
     * @param data response data
     */
    void onSuccess(T data);

    /**
     * Called when an error occurs.
     * 
     * @param errMsg error message
     */
    void onFailure(String errMsg);
}
