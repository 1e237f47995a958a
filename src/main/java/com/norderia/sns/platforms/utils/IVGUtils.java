package com.norderia.sns.platforms.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stored settings and picture downloads shared by the SNS platforms, and the callbacks through
 * which each platform reports its results.
 */
public class IVGUtils {
	/**
	 * One preference file for all platforms, so keys must be distinct across them.
	 */
	private static final String PREFERENCES = "ivg_platforms";

	/**
	 * Values stored under the keys; a key with no value gives "", never null.
	 */
	public static Map<String, String> getData(Context context, Vector<String> keys) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		Map<String, String> datas = new HashMap<String, String>();
		for (String key : keys) {
			// Duplicate keys collapse into one entry.
			datas.put(key, preferences.getString(key, ""));
		}
		return datas;
	}

	public static void saveData(Context context, Map<String, String> datas) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, String> data : datas.entrySet()) {
			// A null value removes the key, as in SharedPreferences.
			editor.putString(data.getKey(), data.getValue());
		}
		// commit writes to disk on the calling thread.
		editor.commit();
	}

	public static void delData(Context context, Vector<String> keys) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

	/**
	 * Loads the picture at url; a connection or read slower than timeout milliseconds throws
	 * SocketTimeoutException. Null when the data is no picture.
	 */
	public static Bitmap getBitMap(Context context, String url, int timeout) throws IOException {
		InputStream in = open(url, timeout);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			// The stream is closed even when decoding fails.
			in.close();
		}
	}

	/**
	 * Copies the picture at srcUrl into destFile; 0 when it was written, -1 when the source gave
	 * nothing.
	 */
	public static int saveMyBitmap(Context context, String srcUrl, String destFile, int timeout) throws IOException {
		// Opened before the file is created, so a failed connection leaves no file.
		InputStream in = open(srcUrl, timeout);
		File dest = new File(destFile);
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		long written = 0;
		// Creates or truncates destFile; an empty source leaves an empty file and gives -1.
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; written += n) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		return written > 0 ? 0 : -1;
	}

	private static InputStream open(String url, int timeout) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		// A timeout of 0 would mean waiting forever.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		return connection.getInputStream();
	}

	/**
	 * A platform's results; the first argument is the platform's number, and a boolean is true
	 * when the request timed out.
	 */
	public interface PlatformsInfo {
		public void login(int platform);

		public void loginError(int platform, boolean timeout);

		public void getMe(int platform, String meJson, String accessToken);

		public void getMeError(int platform, boolean timeout);

		public void getTotalFriends(int platform, List<String> friends);

		public void getFriendsError(int platform, boolean timeout);

		public void publishOk(int platform);

		public void publishError(int platform, boolean timeout);

		public void logout(int platform);

		public void getFace(int platform, String path);

		public void getFaceError(int platform, boolean timeout);
	}
}
