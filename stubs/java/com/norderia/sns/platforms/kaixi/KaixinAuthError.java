/*
 * Stand-in for the Kaixin SDK's error of a sign-in.
 */
package com.norderia.sns.platforms.kaixi;

public class KaixinAuthError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KaixinAuthError(String errorDescription) {
		super(errorDescription);
	}

	public String getErrorDescription() {
		return getMessage();
	}
}
