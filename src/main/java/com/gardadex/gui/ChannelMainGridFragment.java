/*
 * Shows channel tiles in a grid, using a list and an image loader that the creator assigns before
 * the view is built. The isFirstFragment and isLastFragment flags hide the left and right arrow
 * images. Tapping a tile opens ChannelContentActivity with the channel key and the serialized
 * Channel under "channel" and "channelobj", the extras that activity reads at creation.
 */
package com.gardadex.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.gardadex.lazyload.ImageLoader;
import com.gardadex.model.Channel;
import com.solmetia.mychannels.R;

import java.util.ArrayList;

public class ChannelMainGridFragment extends Fragment {
	/**
	 * Read only in onCreateView, so both flags must be set before the view is created; if both are
	 * true, both arrows are hidden.
	 */
	public boolean isFirstFragment = false, isLastFragment = false;

	private GridView gridView;

	private ChannelAdapter channelAdapter;
	/**
	 * These are package-visible and not assigned here; the creator must set them before
	 * onCreateView, since the adapter and the click handler use them.
	 */
	ArrayList<Channel> list;
	ImageLoader imgLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ViewGroup root = null;
		try {
			// Inflated with no parent, so the container's layout parameters are not applied to the
			// root.
			root = (ViewGroup) inflater.inflate(
					R.layout.channel_main_grid, null);
			// A fragment flagged as both first and last hides both arrows.
			if (isFirstFragment) {
				// hide left arrow
				ImageView leftarrowimg = (ImageView) root
						.findViewById(R.id.leftarrowimg);
				leftarrowimg.setVisibility(View.GONE);
			}
			if (isLastFragment) {
				// hide right arrow
				ImageView rightarrow = (ImageView) root
						.findViewById(R.id.rightarrowimg);
				rightarrow.setVisibility(View.GONE);
			}

			gridView = (GridView) root.findViewById(R.id.cMainGridView);

			channelAdapter = new ChannelAdapter(getActivity(), list, imgLoader);
			gridView.setAdapter(channelAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
										int position, long id) {
					Intent in = new Intent(v.getContext(),
							ChannelContentActivity.class);
					// position indexes list directly, so the adapter must show items in list
					// order.
					in.putExtra("channel", list.get(position).getChannelKey());
					in.putExtra("channelobj", list.get(position));
					startActivity(in);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return root;
	}
}
