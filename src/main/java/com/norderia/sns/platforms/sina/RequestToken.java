/*
 * A Token subtype that adds nothing; the response string goes straight to the Token constructor.
 */
package com.norderia.sns.platforms.sina;

public class RequestToken extends Token {

	public RequestToken(String response) {
		super(response);
	}

}
