// Stand-in for the Facebook Android SDK 3.x (not served by any registry): Graph request methods.
package com.facebook;

/**
 * Only GET; the SDK also has POST and DELETE.
 */
public enum HttpMethod {
	GET
}
