/*
 * Stand-in for the Facebook Android SDK's DialogError: the sign-in dialog failed.
 */
package com.norderia.sns.platforms.fackbook;

/**
 * Takes no message, code or URL, unlike the Facebook SDK's DialogError.
 */
public class DialogError extends Throwable {
}
