package com.norderia.sns.platforms.me2day;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Helpers shared by the me2day requests.
 */
public class Utility {

	private static final Random random = new Random();

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Reads the whole stream as UTF-8; what was read before an error is returned.
	 */
	public static String convertStreamToString(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int n;
			// The stream is always closed; read errors are only logged.
			while ((n = is.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	/**
	 * Appends the user and application keys that sign a request: uid, ukey (an 8 digit nonce
	 * followed by md5(nonce + full auth token)) and akey.
	 *
	 * @param first true when the url has no query yet
	 */
	public static void appendSigUrl(StringBuffer url, boolean first) {
		GetFullAuthTokenWorker worker = GetFullAuthTokenWorker.getInstance();
		// %08x always gives 8 hex digits, e.g. 255 gives "000000ff" and -1 gives "ffffffff"; a new
		// nonce per call makes each signed url differ.
		String nonce = String.format("%08x", random.nextInt());
		url.append(first ? "?" : "&");
		url.append("uid=").append(encode(worker.getReturnUserId()));
		// ukey is 40 characters: the 8-digit nonce then the 32-digit md5.
		url.append("&ukey=").append(nonce).append(md5(nonce + worker.getReturnToken()));
		url.append("&akey=").append(encode(Me2dayInfo.APP_KEY));
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// %032x keeps leading zero bytes of the digest, which BigInteger alone would drop.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these can't happen in
			// practice.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String encode(String value) {
		try {
			// null becomes ""; spaces become "+" (form encoding).
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
