package com.gardadex.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardadex.model.VideoInfo;
import com.gardadex.util.Util;
import com.solmetia.mychannels.R;

/**
 * Dialog fragment showing the title, description and publish time of a video.
 *
 */
public class VideoInfoDialogFragment extends DialogFragment{
	
	/**
	 * 
	 * This interface is implemented so that events can be passed on dialogs
	 *
	 */
	public interface OnShareActionListner{
		/**
		 * This needs to be the implementation of sharing action
		 * 
		 * @param id - chosen share action
		 */
		public void onShareActionChosen(int id);
	}

	/**
	 * Builds the dialog from the "vinfo" argument and renders the title and description as HTML.
	 * Any exception is printed and null is returned.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = null;
		try{
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        // Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();

	        // Inflate and set the layout for the dialog
	        // Pass null as the parent view because its going in the dialog layout
	        View v = inflater.inflate(R.layout.video_info_dialog, null);
	        TextView text = (TextView)v.findViewById(R.id.chtitle);
	        TextView desc = (TextView)v.findViewById(R.id.chdesc);
	        TextView pt = (TextView)v.findViewById(R.id.publishtimeid);
	        // The creator must put a VideoInfo under the "vinfo" key in the arguments.
	        VideoInfo vi = (VideoInfo) getArguments().get("vinfo");
	        text.setText(Html.fromHtml(vi.getTitle()));
	        desc.setText(Html.fromHtml(vi.getDescription()));
	        pt.setText(Util.getPublishedDate(vi.getPublishTime()));
	        builder.setView(v)
	        // Add action buttons
	               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // The dialog is cancelled, not just dismissed, so cancel listeners also
	                	   // run.
	                	   VideoInfoDialogFragment.this.getDialog().cancel();
	                   }
	               });      
	        dialog = builder.create();
		}catch(Exception e){
			e.printStackTrace();
		}
        return dialog;
	}
	
}
