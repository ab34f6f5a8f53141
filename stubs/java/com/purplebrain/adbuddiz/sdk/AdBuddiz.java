// Plain stand-in for the AdBuddiz SDK, which is not served by any registry here.
// No ad service is reachable: both calls do nothing.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

public final class AdBuddiz {

	private AdBuddiz() {
	}

	public static void setPublisherKey(String publisherKey) {
	}

	public static void cacheAds(Activity activity) {
	}
}
