package com.gardadex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solmetia.mychannels.R;

/**
 * Shows what changed once after each update. The version whose changes were last shown is kept
 * in the default SharedPreferences and compared with the versionName of the installed app.
 */
public class ChangeLog {

	private static final String TAG = ChangeLog.class.getSimpleName();

	/**
	 * Preference holding the versionName whose change log was last built.
	 */
	private static final String VERSION_KEY = "changelog_version";

	private final Context context;

	private final SharedPreferences prefs;

	/**
	 * The versionName of the installed app, or "" when it cannot be read.
	 */
	private final String thisVersion;

	public ChangeLog(Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Own package not found", e);
		}
		this.thisVersion = version == null ? "" : version;
	}

	/**
	 * True when the change log of this version has not been built yet: on the first run after an
	 * install or an update. It stays true until getLogDialog is called, then turns false.
	 */
	public boolean firstRun() {
		return !thisVersion.equals(prefs.getString(VERSION_KEY, null));
	}

	/**
	 * Builds the dialog listing the changes of R.array.changelog, with an OK button, and records
	 * this version as shown, so firstRun is false from then on.
	 */
	public AlertDialog getLogDialog() {
		String[] changes = context.getResources().getStringArray(R.array.changelog);
		StringBuilder sb = new StringBuilder();
		for (String change : changes) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append("\u2022 ").append(change);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(thisVersion.length() > 0 ? "What's new in version " + thisVersion : "What's new")
				.setMessage(sb.toString())
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		// Stored once the dialog exists, so a failure while building it leaves firstRun true
		// and the log is offered again on the next start.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(VERSION_KEY, thisVersion);
		editor.commit();
		return dialog;
	}

}
