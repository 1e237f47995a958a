/*
 * Stand-in for the Sina Weibo Android SDK's DialogError: the sign-in dialog failed.
 */
package com.norderia.sns.platforms.sina;

public class DialogError extends Throwable {
}
