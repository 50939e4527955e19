// Stand-in for the Chartboost SDK error codes.
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBImpressionError { INTERNAL, NETWORK_FAILURE, NO_AD_FOUND, TOO_MANY_CONNECTIONS }

	public enum CBClickError { URI_INVALID, URI_UNRECOGNIZED, INTERNAL }
}
