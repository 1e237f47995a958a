package jp.talveren.android.sdk.core.codec;

/**
 * Base64 text on one line, fit to be placed inside a JavaScript string.
 */
public final class Base64 {
	private Base64() {
	}

	public static String encodeBytes(byte[] data) {
		// NO_WRAP leaves out the line breaks that a JavaScript string literal cannot hold.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
