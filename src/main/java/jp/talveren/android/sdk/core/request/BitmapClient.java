/*
 * Turns the raw response body into a Bitmap by overriding onResponse whole, which bypasses the
 * base class's text conversion.
 */
package jp.talveren.android.sdk.core.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Client whose result is the picture that the response body holds.
 */
public class BitmapClient extends BaseClient<Bitmap> {
	private static final String TAG = "BitmapClient";

	@Override
	protected Bitmap onResponse(HttpResponse response) {
		// There is no status check here, so the body of any answer is decoded. deliver still
		// reports a non-2xx answer as a failure, and bytes that cannot be decoded give null.
		if (response.getEntity() == null) {
			return null;
		}
		try {
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			return null;
		}
	}

	@Override
	protected Bitmap convertResponseBody(String response) {
		return null;
	}
}
