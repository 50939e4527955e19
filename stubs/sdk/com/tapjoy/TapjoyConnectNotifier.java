// Stand-in for the Tapjoy SDK: answers a connect request.
package com.tapjoy;

public interface TapjoyConnectNotifier {
	void connectSuccess();
	void connectFail();
}
