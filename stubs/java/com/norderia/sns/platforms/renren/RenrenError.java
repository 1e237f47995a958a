/*
 * Stand-in for the Renren SDK's error of an API call.
 */
package com.norderia.sns.platforms.renren;

public class RenrenError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RenrenError(String message) {
		super(message);
	}
}
