/*
 * Splits the channel list into pages of eight, and each page is a new ChannelMainGridFragment. The
 * pager asks getCount for the number of pages and getItem for each page. getItem gives each
 * fragment its slice of channels, the shared image loader and first/last page flags. getChannels
 * hands out the field itself, so changing that list changes what later getItem calls slice.
 * getItemPosition makes the pager rebuild pages rather than reuse old ones.
 */
package com.gardadex.gui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.gardadex.lazyload.ImageLoader;
import com.gardadex.model.Channel;

import java.util.ArrayList;

/**
 * View Pager adapter
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Page size, used by the slicing in getItem and by both page-count calculations.
	 */
	private final int NOOF_CHANNELS_PER_PAGE = 8;

	private static final String TAG = ViewPagerAdapter.class.getSimpleName();
	private ImageLoader imageLoader;
	private ArrayList<Channel> channels = new ArrayList<Channel>();

	public ViewPagerAdapter(Context context, FragmentManager fragmentManager,
			ImageLoader imageLoader) {
		super(fragmentManager);
		this.imageLoader = imageLoader;
	}

	@Override
	public Fragment getItem(int position) {

		ChannelMainGridFragment fragment = new ChannelMainGridFragment();

		Log.i(TAG, "GetItem Called for :" + position);

		try {

			ArrayList<Channel> tempChannels = new ArrayList<Channel>();
			int len = channels.size();
			if (len > 0) {

				// Page 2 covers indices 16 to 23; the i < len test trims the last page, so 20
				// channels give page 2 only indices 16 to 19.
				int si = position * NOOF_CHANNELS_PER_PAGE;
				int ei = si + NOOF_CHANNELS_PER_PAGE;
				for (int i = si; i < ei && i < len; i++) {
					tempChannels.add(channels.get(i));
				}

				Log.i(TAG, "Returned List size is:" + tempChannels.size());
			}
			fragment.list = tempChannels;
			fragment.imgLoader = imageLoader;

			if (position == 0) {
				fragment.isFirstFragment = true;
				// A single page is the last one too.
				fragment.isLastFragment = getCount() == 1;
			} else {
				int cnt = 0;
				// Same ceiling division as getCount: 17 channels give 2 full pages plus 1, so
				// position 2 gets the last-page flag.
				if (channels.size() % NOOF_CHANNELS_PER_PAGE == 0) {
					cnt = channels.size() / NOOF_CHANNELS_PER_PAGE;
				} else {
					cnt = (channels.size() / NOOF_CHANNELS_PER_PAGE) + 1;
				}

				if (position == cnt - 1) {
					fragment.isLastFragment = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager drop every existing page when the data set changes, so
		// getItem rebuilds each one with a fresh slice.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		// Ceiling of size / 8: 16 channels give 2 pages, 17 give 3, and an empty list gives 0.
		int cnt = 0;
		if (channels.size() % NOOF_CHANNELS_PER_PAGE == 0) {
			cnt = channels.size() / NOOF_CHANNELS_PER_PAGE;
		} else {
			cnt = (channels.size() / NOOF_CHANNELS_PER_PAGE) + 1;
		}

		return cnt;

	}

	/**
	 * @return the channels
	 */
	public ArrayList<Channel> getChannels() {
		return channels;
	}

}
