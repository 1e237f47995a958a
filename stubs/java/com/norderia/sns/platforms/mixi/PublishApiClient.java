/*
 * Stand-in for mixi's photo and voice publishing: records each uploaded photo and each post
 * through SnsAccount, and answers with the id that it gives them; a post shows a photo by its id.
 */
package com.norderia.sns.platforms.mixi;

import android.content.Context;

import com.dalnedor.ministar.stub.SnsAccount;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishApiClient {
	private static final List<Integer> photos = Collections.synchronizedList(new ArrayList<Integer>());

	private final Context context;

	public PublishApiClient(Context context) {
		this.context = context;
	}

	/** Uploads a photo; the answer's id is the photo's gallery id. */
	public String publish(InputStream photo, int length, int timeout) throws TokenInvalidException, IOException {
		OAuthClient.signedIn(context);
		int read = 0;
		for (int n; read < length && (n = photo.read(new byte[length - read])) > 0; read += n) {
		}
		photos.add(read);
		String id = String.valueOf(photos.size());
		SnsAccount.publish("mixi", "photo " + id + " (" + read + " bytes)");
		try {
			return new JSONObject().put("id", id).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Posts a voice that shows the uploaded photo galleryId. */
	public String publish(String title, String body, String galleryId, int timeout)
			throws TokenInvalidException, IOException, JSONException {
		OAuthClient.signedIn(context);
		if (!galleryId.matches("[1-9]\\d*") || Integer.parseInt(galleryId) > photos.size()) {
			throw new IOException("no photo " + galleryId);
		}
		JSONObject voice = new JSONObject().put("title", title).put("body", body);
		SnsAccount.publish("mixi", "voice " + voice);
		return voice.put("id", String.valueOf(SnsAccount.published.size())).toString();
	}
}
