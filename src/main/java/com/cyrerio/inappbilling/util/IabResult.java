/*
 * Pairs a response code with a message. Only code 0 counts as success, and toString builds the
 * text that IabHelper puts into its exceptions.
 */
package com.cyrerio.inappbilling.util;

/**
 * The outcome of a billing call: the Play response code (0 is success) and a message.
 */
public class IabResult {
	int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() { return response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + message + " (response: " + response + ")"; }
}
