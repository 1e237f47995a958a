/*
 * Stand-in for the Renren SDK's asynchronous runner: each request runs Renren.requestJSON on a
 * thread of its own and hands the answer to the listener there.
 */
package com.norderia.sns.platforms.renren;

import android.os.Bundle;

public class AsyncRenren {
	private final Renren renren;

	public AsyncRenren(Renren renren) {
		this.renren = renren;
	}

	public void requestJSON(final Bundle params, final IRenrenRequestListener listener, final int timeout) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = renren.requestJSON(params, timeout);
					RenrenError error = Util.parseRenrenError(response, "json");
					if (error != null) {
						listener.onRenrenError(error);
					} else {
						listener.onComplete(response);
					}
				} catch (Throwable e) {
					listener.onFault(e);
				}
			}
		}.start();
	}

	public void publishPhoto(PhotoUploadRequestParam param, final AbstractRequestListener<PhotoUploadResponseBean> listener, final int timeout) {
		final Bundle params = new Bundle();
		params.putString("method", "photos.upload");
		params.putString("caption", param.getCaption());
		params.putString("file", param.getFile().getPath());
		new Thread() {
			@Override
			public void run() {
				try {
					String response = renren.requestJSON(params, timeout);
					RenrenError error = Util.parseRenrenError(response, "json");
					if (error != null) {
						listener.onRenrenError(error);
					} else {
						listener.onComplete(new PhotoUploadResponseBean(response));
					}
				} catch (Throwable e) {
					listener.onFault(e);
				}
			}
		}.start();
	}
}
