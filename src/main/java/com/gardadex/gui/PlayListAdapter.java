/*
 * Supplies grid rows for a list of playlists, reusing row views through a holder and filling each
 * one with the title, an optional description, the publish date and a thumbnail. Each row's popup
 * view carries its row position as a text tag. Touching that view opens a two-entry popup menu,
 * and choosing an entry reports the row position and the entry's text to the listener given to the
 * constructor.
 */
package com.gardadex.gui;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardadex.lazyload.ImageLoader;
import com.gardadex.model.PlayList;
import com.gardadex.util.Util;
import com.solmetia.mychannels.R;

import java.util.ArrayList;

public class PlayListAdapter extends BaseAdapter {

	private Context mContext;
	public ImageLoader imageLoader;
	private ArrayList<PlayList> playLists;
	/**
	 * Static, so the inflater from the most recently constructed adapter is shared by every
	 * instance.
	 */
	private static LayoutInflater inflater = null;
	private VideoAdapter.PopupOptionsListner listner;
	/**
	 * Popup entries; the listener receives the text of the chosen entry, not its index.
	 */
	private String[] popupoptions = { "Playlist Information",
		"Play"};

	public PlayListAdapter(Context c, ArrayList<PlayList> pl,
			ImageLoader imageLoader,
			VideoAdapter.PopupOptionsListner listner, boolean isSupportedYoutubeAppExists) {
		this.mContext = c;
		this.playLists = pl;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = imageLoader;
		this.listner = listner;
	}

	@Override
	public int getCount() {
		return playLists.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	static class VideoHolder {
		ImageView imgView;
		TextView titleTv;
		TextView descTv;
		TextView timeTv;
		TextView durationTv;
		TextView popupBgTv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		VideoHolder holder;
		// A recycled row already holds its holder in its tag, so the view lookups run only for
		// newly inflated rows.
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.video_grid_item, parent, false);
			holder = new VideoHolder();
			holder.imgView = (ImageView) rowView.findViewById(R.id.videoImg);
			holder.titleTv = (TextView) rowView
					.findViewById(R.id.videoTitleId);
			holder.descTv = (TextView) rowView.findViewById(R.id.videoDescId);
			holder.timeTv = (TextView) rowView
					.findViewById(R.id.videoPublisTimeId);
			holder.durationTv = (TextView) rowView.findViewById(R.id.duration);
			holder.popupBgTv = (TextView) rowView.findViewById(R.id.popupbgtv);
			rowView.setTag(holder);
		} else {
			holder = (VideoHolder) rowView.getTag();
		}
		// Rewritten on every bind because recycled rows move to new positions; the popup listener
		// reads this tag to know which playlist was touched.
		holder.popupBgTv.setTag("" + position);

		PlayList info = this.playLists.get(position);
		holder.titleTv.setText(info.getTitle());

		// Both branches set visibility because a recycled row may carry the other state; duration
		// is always hidden for playlists.
		if (info.getDescription().trim().equals("")) {
			holder.descTv.setVisibility(View.GONE);
		} else {
			holder.descTv.setVisibility(View.VISIBLE);
			holder.descTv.setText(info.getDescription());
		}
		holder.timeTv.setText(Util.getPublishedDate(info.getPublishTime()));
		holder.durationTv.setVisibility(View.GONE);
		imageLoader.DisplayImage(info.getLogoUrl(), holder.imgView);

		// A new listener with its own popup field is made on each bind, so a second touch on the
		// same view while its popup is open closes it instead of opening another.
		View.OnTouchListener popupListner = new View.OnTouchListener() {

			ListPopupWindow listPopupWindow;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isClicked = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (listPopupWindow != null && listPopupWindow.isShowing()) {
						listPopupWindow.dismiss();
					} else {
						try {
							// The tag was stored as a decimal string, so "3" becomes 3; a
							// non-numeric tag throws and is caught below.
							final int pos = Integer.parseInt("" + v.getTag());
							listPopupWindow = new ListPopupWindow(
									mContext);
							listPopupWindow
									.setAdapter(new ArrayAdapter<String>(
											mContext,
											R.layout.popup_row, R.id.tv,
											popupoptions));
							listPopupWindow.setAnchorView(v);
							// ListPopupWindow takes this width in pixels.
							listPopupWindow.setWidth(300);
							listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
							listPopupWindow.setModal(true);
							listPopupWindow.setForceIgnoreOutsideTouch(false);
							listPopupWindow.setBackgroundDrawable(mContext
									.getResources().getDrawable(
											R.drawable.popupwindow_bg));
							listPopupWindow
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, final int position,
												long id) {
											listPopupWindow.dismiss();
											Log.i("listPopupWindow",
													"Item clicked:" + position);
											if (listner != null) {
												// position indexes popupoptions, so the listener
												// receives the option text, for example "Play" for
												// index 1.
												listner.onPopupOptionSelected(
														pos,
														popupoptions[position]);
											}
										}
									});
							listPopupWindow.show();
							// The down event is consumed after opening the popup and also after a
							// failure; a down that only dismisses an open popup returns false.
							isClicked = true;
						} catch (Exception e) {
							e.printStackTrace();
							isClicked = true;
						}
					}

				}
				return isClicked;
			}
		};
		holder.popupBgTv.setOnTouchListener(popupListner);
		return rowView;
	}
}
