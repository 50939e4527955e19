// Stand-in for the Facebook Android SDK (a sign-in service): an error shown by a dialog.
package com.facebook.android;

public class DialogError extends Throwable {
	/**
	 * The SDK's constructor also takes an error code and the failing URL; this one takes only the
	 * message.
	 */
	public DialogError(String message) {
		super(message);
	}
}
