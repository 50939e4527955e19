// Stand-in for the MobFox Android SDK (an ad network): banner view, unused by the callers.
package com.adsdk.sdk.banner;

/**
 * An empty class here, not an Android view as in the SDK, so it cannot be laid out or shown.
 */
public class AdView {
}
