/*
 * Stand-in for the Renren SDK's error of a sign-in.
 */
package com.norderia.sns.platforms.renren;

public class RenrenAuthError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RenrenAuthError(String errorDescription) {
		super(errorDescription);
	}

	public String getErrorDescription() {
		return getMessage();
	}
}
