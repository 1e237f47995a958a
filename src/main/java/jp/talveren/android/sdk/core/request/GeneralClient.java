/*
 * Specializes BaseClient for raw HttpResponse results: onResponse passes the response through, and
 * body conversion yields null.
 */
package jp.talveren.android.sdk.core.request;

import org.apache.http.HttpResponse;

public class GeneralClient extends BaseClient<HttpResponse> {
	@Override
	protected HttpResponse onResponse(HttpResponse response) {
		return response;
	}

	@Override
	protected HttpResponse convertResponseBody(String response) {
		return null;
	}
}
