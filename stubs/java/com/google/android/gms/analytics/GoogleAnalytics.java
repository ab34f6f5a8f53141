// Plain stand-in for Google Analytics, which is not served by any registry here.
// One shared instance that only keeps the opt-out flag (readable with getAppOptOut) and hands out
// trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private boolean appOptOut;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}

	/** The configuration resource is not read. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
