// Stand-in for the MobFox Android SDK (an ad network): one loaded ad.
package com.adsdk.sdk;

public class Ad {
	final String id, publisherId;

	Ad(String id, String publisherId) {
		this.id = id;
		this.publisherId = publisherId;
	}

	@Override
	public String toString() {
		return id + " (publisher " + publisherId + ")";
	}
}
