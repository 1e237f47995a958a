/*
 * Stand-in for the device's media store (authority "media"): lists the image files of the
 * pictures folder in column _data, newest last. content://media/external/images/media/N gives
 * row N alone.
 */
package com.dalnedor.ministar.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class MediaStoreStandIn extends ContentProvider {

	public static File folder() {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		return folder;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Unlike Android's media provider, this ignores projection, selection and sortOrder, and
		// always orders rows by modification time, then name.
		File[] files = folder().listFiles(f -> f.getName().matches("(?i).*\\.(jpe?g|png)"));
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
		String last = uri.getLastPathSegment();
		for (int i = 0; i < files.length; i++) {
			if (last == null || !last.matches("\\d+") || Integer.parseInt(last) == i) {
				cursor.addRow(new Object[] {i, files[i].getPath()});
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Unlike Android's media provider, nothing is stored and null comes back.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
