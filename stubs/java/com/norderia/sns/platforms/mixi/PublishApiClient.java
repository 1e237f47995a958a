/*
 * Stand-in for mixi's photo and voice publishing: records each uploaded photo and each post in
 * published, and answers with the id that it gives them.
 */
package com.norderia.sns.platforms.mixi;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishApiClient {
	public static final List<JSONObject> published = Collections.synchronizedList(new ArrayList<JSONObject>());

	private final Context context;

	public PublishApiClient(Context context) {
		this.context = context;
	}

	/** Uploads a photo; the answer's id is the photo's gallery id. */
	public String publish(InputStream photo, int length, int timeout) throws TokenInvalidException, IOException {
		OAuthClient.signedIn(context);
		byte[] bytes = new byte[length];
		int read = 0;
		for (int n; read < length && (n = photo.read(bytes, read, length - read)) > 0; read += n) {
		}
		try {
			return record(new JSONObject().put("photoBytes", read));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Posts a voice that shows an uploaded photo. */
	public String publish(String title, String body, String galleryId, int timeout)
			throws TokenInvalidException, IOException, JSONException {
		OAuthClient.signedIn(context);
		if (!galleryId.matches("\\d+") || Integer.parseInt(galleryId) >= published.size()
				|| !published.get(Integer.parseInt(galleryId)).has("photoBytes")) {
			throw new IOException("no photo " + galleryId);
		}
		return record(new JSONObject().put("title", title).put("body", body).put("galleryId", galleryId));
	}

	private static String record(JSONObject item) throws JSONException {
		synchronized (published) {
			item.put("id", String.valueOf(published.size()));
			published.add(item);
		}
		System.out.println("mixi published " + item);
		return new JSONObject().put("id", item.getString("id")).toString();
	}
}
