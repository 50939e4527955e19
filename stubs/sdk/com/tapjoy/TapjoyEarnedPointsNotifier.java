// Stand-in for the Tapjoy SDK: tells of points earned from offers.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
