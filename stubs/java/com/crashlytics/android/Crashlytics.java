// Plain stand-in for the Crashlytics SDK, which is not served by any registry here.
// Crash reporting is off: start does nothing.
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {

	private Crashlytics() {
	}

	public static void start(Context context) {
	}
}
