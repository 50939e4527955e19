// Stand-in for the Facebook Android SDK (a sign-in service): an error answered by a request or dialog.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}

	public String getErrorType() {
		// Always this fixed text; the SDK returns the error type given in the Graph API response.
		return "FacebookError";
	}
}
