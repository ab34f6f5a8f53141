/*
 * Shows the analytics consent dialog and stores the answer. Both buttons go through saveChoice, so
 * the stored value is always true or false and never anything else.
 */
package com.gardadex.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.gardadex.util.Constants;

/**
 * First-run disclaimer. The choice is stored as the default preference "allowga", which MyApp's
 * listener hands on to Google Analytics.
 */
public class GADisclaimerDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Google Analytics")
		.setMessage("This app uses Google Analytics to collect anonymous usage data that helps to improve it. Do you allow it?")
		.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveChoice(true);
			}
		})
		.setNegativeButton("Don't allow", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveChoice(false);
			}
		});
		// If the dialog is dismissed with back or by a tap outside it, neither listener runs and
		// nothing is stored.
		return builder.create();
	}

	private void saveChoice(boolean allow) {
		// commit writes to storage at once on the calling main thread, before the dialog closes.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean(Constants.ALLOW_GOOGLEANALYTICS, allow).commit();
	}
}
