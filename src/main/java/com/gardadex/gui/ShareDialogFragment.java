/*
 * Shows a titled list dialog built from the shareoptions string array. The index of the tapped
 * item goes to the hosting activity through OnShareActionListner.
 */
package com.gardadex.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solmetia.mychannels.R;

public class ShareDialogFragment extends DialogFragment
{
	public interface OnShareActionListner
	{
		public void onShareActionChosen(int which);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle("Select any Option")
		.setItems(R.array.shareoptions, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The hosting activity must implement OnShareActionListner; otherwise this cast
				// throws ClassCastException when an item is tapped.
				OnShareActionListner listner=(OnShareActionListner)getActivity();
				listner.onShareActionChosen(which);

			}
		});
		return builder.create();
	}

}
