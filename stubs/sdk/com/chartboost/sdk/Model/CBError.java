// Stand-in for the Chartboost SDK error codes.
package com.chartboost.sdk.Model;

public class CBError {
	/**
	 * Each enum holds a single value here; the SDK's error enums list many more failure kinds.
	 */
	public enum CBImpressionError { NO_AD_FOUND }

	public enum CBClickError { URI_INVALID }
}
