/*
 * Stand-in for the mixi API client's TokenInvalidException: the stored token is missing or is
 * not the account's.
 */
package com.norderia.sns.platforms.mixi;

public class TokenInvalidException extends Exception {
	public TokenInvalidException(String message) {
		super(message);
	}
}
