// Stand-in for the phone's clock, on top of Robolectric's paused clock: a thread that sleeps
// (SystemClock.sleep, e.g. the HTTP client waiting to retry) waits in real time, as on a phone,
// instead of moving the whole device's clock on (Device runs that clock with real time).
package com.garneno.buzzpop.standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowPhoneClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		// An interrupt ends the wait early here, unlike Android's SystemClock.sleep, which waits
		// the full time and defers the interrupt.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
