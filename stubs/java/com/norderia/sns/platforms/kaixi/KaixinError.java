/*
 * Stand-in for the Kaixin SDK's error of an API call.
 */
package com.norderia.sns.platforms.kaixi;

public class KaixinError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KaixinError(String message) {
		super(message);
	}
}
