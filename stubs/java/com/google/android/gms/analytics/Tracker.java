// Plain stand-in for Google Analytics, which is not served by any registry here.
// A tracker that records and sends nothing; the app only keeps a reference to it.
package com.google.android.gms.analytics;

public final class Tracker {

	Tracker() {
	}
}
