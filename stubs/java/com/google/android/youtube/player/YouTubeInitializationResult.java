// Plain stand-in for the YouTube Android Player API, which is not served by any registry here.
// The reasons a player could fail to start; the stand-in fragments never fail, so nothing here
// is produced by them.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	SERVICE_MISSING,
	INTERNAL_ERROR;

	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING;
	}

	/** A plain dialog naming the problem; requestCode is not used. */
	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("The video player is not available (" + name() + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
