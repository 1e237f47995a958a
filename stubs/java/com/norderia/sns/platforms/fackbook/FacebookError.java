/*
 * Stand-in for the Facebook Android SDK's FacebookError: an error that Facebook reported.
 */
package com.norderia.sns.platforms.fackbook;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
