// Stand-in for the Tapjoy SDK: tells of video ad progress.
package com.tapjoy;

public interface TapjoyVideoNotifier {
	void videoStart();
	void videoError(int statusCode);
	void videoComplete();
}
