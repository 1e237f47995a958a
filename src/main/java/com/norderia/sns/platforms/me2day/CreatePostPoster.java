/*
 * Prepares the HTTP POST for a me2day post. create_post builds the signed URL for a user, and
 * setBody and an optional setAttachment fill in the post. createHttpMehtod then sends a
 * URL-encoded form when there is no attachment, or a multipart body built in memory when there is
 * one. settingHttpClient adds the application key header. Signing reads the user id and token held
 * by GetFullAuthTokenWorker, so that exchange must have finished before create_post is called.
 */
package com.norderia.sns.platforms.me2day;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Builds a me2day create_post request: the post's body as a form field and, when an attachment
 * is set, the file as a multipart/form-data upload.
 */
public class CreatePostPoster {

	private static final String TAG = "CreatePostPoster";
	/**
	 * The multipart parts are split on this fixed boundary string.
	 */
	private static final String BOUNDARY = "----me2dayPostBoundary7MA4YWxk";

	/**
	 * Starts as "", so a post made without setBody sends an empty body field.
	 */
	private String body = "";
	private PartSource attachment = null;

	public CreatePostPoster() {
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Nothing is read here; the file's name and bytes are read only when multipart runs. A missing
	 * file therefore surfaces later, as the IOException caught in createHttpMehtod.
	 */
	public void setAttachment(String path) {
		final File file = new File(path);
		attachment = new PartSource() {
			public long getLength() {
				return file.length();
			}

			public String getFileName() {
				return file.getName();
			}

			public InputStream createInputStream() throws IOException {
				return new FileInputStream(file);
			}
		};
	}

	/**
	 * The create_post url of the given user, the logged in user when it is null.
	 */
	public static String create_post(String userId) {
		StringBuffer url = new StringBuffer();
		url.append("http://me2day.net/api/create_post/");
		// A null userId falls back to the logged-in id, so user "abc" gives
		// .../create_post/abc.json followed by the signature query.
		url.append(userId != null ? userId : Me2dayInfo.getLoginId()).append(".json");
		// true because the URL has no query yet, so the signature opens with "?".
		Utility.appendSigUrl(url, true);
		Utility.d(TAG, "create_post(), url=" + url);
		return url.toString();
	}

	public HttpRequestBase createHttpMehtod(String url) {
		HttpPost post = new HttpPost(url);
		try {
			if (attachment == null) {
				List<NameValuePair> fields = new ArrayList<NameValuePair>();
				fields.add(new BasicNameValuePair("post[body]", body));
				post.setEntity(new UrlEncodedFormEntity(fields, HTTP.UTF_8));
			} else {
				ByteArrayEntity entity = new ByteArrayEntity(multipart());
				entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
				post.setEntity(entity);
			}
		} catch (IOException e) {
			Utility.d(TAG, "can't read the attachment: " + e);
		}
		return post;
	}

	public void settingHttpClient(HttpRequestBase method, DefaultHttpClient httpClient) {
		// The application key travels in this header; the client argument isn't used.
		method.setHeader("Me2_application_key", Me2dayInfo.APP_KEY);
	}

	private byte[] multipart() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each part begins with "--" plus the boundary and its own headers. The body part comes
		// first, then the file part, then the closing delimiter, which ends in "--".
		write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"post[body]\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + body + "\r\n");
		write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\""
				+ attachment.getFileName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		InputStream in = attachment.createInputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the file, which ends the loop; a positive count is
			// copied as it stands.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// The CRLF before the closing delimiter belongs to the delimiter, so the file's bytes end
		// exactly where the file does.
		write(out, "\r\n--" + BOUNDARY + "--\r\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) throws UnsupportedEncodingException {
		// Encoding in UTF-8 matches the charset declared for the body part, so non-ASCII text
		// reaches the server intact.
		byte[] bytes = text.getBytes("UTF-8");
		out.write(bytes, 0, bytes.length);
	}
}
