// Stand-in for the Facebook Android SDK 3.x (not served by any registry): the type of the token
// cache that Session.restoreSession takes; the stand-in caches no tokens.
package com.facebook;

public abstract class TokenCachingStrategy {
}
