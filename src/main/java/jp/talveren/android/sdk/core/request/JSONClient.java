/*
 * Specializes BaseClient for JSON: a request parameter given as a String or JSONObject becomes a
 * UTF-8 JSON entity, each request gets a JSON Content-Type header, and response text is parsed
 * into a JSONObject.
 */
package jp.talveren.android.sdk.core.request;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONClient extends BaseClient<JSONObject> {
    private static final String TAG = "JSONClient";

	@Override
	protected <E> HttpEntity generateEntity(final E parameter) {
		HttpEntity entity = null;
		JSONObject object = null;
		try {
			if (parameter instanceof String) {
				// Malformed JSON text throws JSONException here, which is rethrown below as a
				// RuntimeException.
				object = new JSONObject((String) parameter);
			}
			if (parameter instanceof JSONObject) {
				object = (JSONObject) parameter;
			}
			// Any other parameter type, including null, leaves object null, so a null entity is
			// returned.
			if (object != null) {
				entity = new StringEntity(object.toString(), HTTP.UTF_8);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
		} catch (ClassCastException e) {
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
			throw new RuntimeException(e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
		return entity;
	}

	@Override
	protected HttpUriRequest onGenerateRequest(HttpUriRequest request) {
		request.setHeader("Content-Type", "application/json");
		return request;
	}

	@Override
	protected JSONObject convertResponseBody(final String response) {
		JSONObject convertedBody = null;
		if (response != null) {
			try {
				// Unparseable text is only logged, so the caller gets null, just as for a null
				// response.
				convertedBody = new JSONObject(response);
			} catch (JSONException e) {
				Log.d(TAG, e.getMessage());
			}
		}
		return convertedBody;
	}
}
