// Stand-in for the Facebook Android SDK 3.x (not served by any registry): the user cancelled the
// login.
package com.facebook;

/**
 * Extends RuntimeException directly, where the SDK's class extends FacebookException.
 */
public class FacebookOperationCanceledException extends RuntimeException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
