// Stand-in for the Facebook Android SDK 3.x (not served by any registry): login refused by the
// server. The stand-in sign-in only cancels, so nothing here throws it.
package com.facebook;

/**
 * Extends RuntimeException directly, where the SDK's class extends FacebookException.
 */
public class FacebookAuthorizationException extends RuntimeException {
}
