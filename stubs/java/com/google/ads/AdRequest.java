/*
 * Stand-in for the ad network SDK's AdRequest: a request for an ad.
 */
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode {
		NETWORK_ERROR
	}

	/**
	 * Ignores the device, unlike the ad SDK, which keeps it as a test device.
	 */
	public void addTestDevice(String device) {
	}
}
