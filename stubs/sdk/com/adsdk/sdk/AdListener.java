// Stand-in for the MobFox Android SDK (an ad network): callbacks of an AdManager.
package com.adsdk.sdk;

public interface AdListener {
	void adLoadSucceeded(Ad ad);
	void adClicked();
	void adShown(Ad ad, boolean succeeded);
	void adClosed(Ad ad, boolean completed);
	void noAdFound();
}
