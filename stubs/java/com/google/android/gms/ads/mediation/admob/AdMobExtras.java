// Plain stand-in for Google Mobile Ads, which is not served by any registry here.
// Holds the extra request values (a Bundle) that the app passes with an ad request.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

	private final Bundle extras;

	public AdMobExtras(Bundle extras) {
		this.extras = extras;
	}
}
