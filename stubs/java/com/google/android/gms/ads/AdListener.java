// Plain stand-in for Google Mobile Ads, which is not served by any registry here.
// Ad callbacks, empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
