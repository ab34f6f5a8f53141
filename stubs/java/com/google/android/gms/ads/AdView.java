// Plain stand-in for Google Mobile Ads, which is not served by any registry here.
// An empty View that layouts can hold. No ad service is reachable, so loadAd posts
// onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	/** Drops the listener, so a pending failure report is not delivered. */
	public void destroy() {
		listener = null;
	}
}
