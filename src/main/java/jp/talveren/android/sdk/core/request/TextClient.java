/*
 * Specializes BaseClient to return the response body text unchanged.
 */
package jp.talveren.android.sdk.core.request;

public class TextClient extends BaseClient<String> {

	@Override
	protected String convertResponseBody(String response) {
		return response;
	}
}
