// Stand-in for the Facebook Android SDK 3.x (not served by any registry): the error of a failed
// Graph request.
package com.facebook;

public final class FacebookRequestError {
	private final String m_message;

	FacebookRequestError(String message) {
		m_message = message;
	}

	public String getErrorMessage() {
		return m_message;
	}
}
