/*
 * Declares a native entry point through which Java passes a purchase response code to native code.
 */
package com.norderia.jni;

public class JNIUtils {
	public native static void handlePurchaseResponse(int responseCode);
}
