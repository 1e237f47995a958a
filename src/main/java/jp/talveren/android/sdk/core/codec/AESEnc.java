package jp.talveren.android.sdk.core.codec;

/**
 * Text forms of binary digests.
 */
public final class AESEnc {
	private AESEnc() {
	}

	/**
	 * The bytes as upper-case hexadecimal, two digits each.
	 */
	public static String toHex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// A negative byte prints as its unsigned value, e.g. -1 as "FF" and 10 as "0A".
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
