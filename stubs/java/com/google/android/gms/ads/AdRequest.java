// Plain stand-in for Google Mobile Ads, which is not served by any registry here.
// An empty ad request with its builder and the load error codes.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {

	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		/** The extras are accepted and dropped, since no ad is ever fetched. */
		public Builder addNetworkExtras(AdMobExtras extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
