/*
 * Checks that ViewPagerAdapter splits a channel list into pages of ChannelMainGridFragment, eight
 * channels per page, and hides the arrow that points past either end. The channels are added
 * straight into the adapter's own list before it is attached to a ViewPager. Page fragments are
 * then looked up by the android:switcher:<pager id>:<position> tag.
 */
package com.gardadex.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.gardadex.lazyload.ImageLoader;
import com.gardadex.model.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.gardadex.AppTestRunner;

import com.solmetia.mychannels.R;

@RunWith(AppTestRunner.class)
public class ViewPagerAdapterTest {

	@Test
	public void seventeenChannelsMakeThreePagesWithEndArrowsHidden() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ImageLoader loader = new ImageLoader(activity);
		ViewPagerAdapter adapter = new ViewPagerAdapter(activity, activity.getSupportFragmentManager(), loader);
		// 17 channels at eight per page give 8 + 8 + 1, hence three pages with a single channel on
		// the last.
		for (int i = 0; i < 17; i++) {
			Channel ch = new Channel();
			ch.setName("Channel " + i);
			ch.setChannelKey("ch" + i);
			adapter.getChannels().add(ch);
		}
		ViewPager pager = new ViewPager(activity);
		// The pager needs an id, because that id is part of each page fragment's tag.
		pager.setId(View.generateViewId());
		activity.setContentView(pager);
		pager.setAdapter(adapter);
		assertEquals(3, adapter.getCount());
		// Idling commits the fragment transactions started by setAdapter, so the page views exist.
		shadowOf(Looper.getMainLooper()).idle();
		ChannelMainGridFragment first = page(activity, pager, 0);
		assertEquals(8, ((GridView) first.getView().findViewById(R.id.cMainGridView)).getAdapter().getCount());
		assertEquals(View.GONE, first.getView().findViewById(R.id.leftarrowimg).getVisibility());
		assertEquals(View.VISIBLE, first.getView().findViewById(R.id.rightarrowimg).getVisibility());

		// Jumping straight to page 2 without animation makes the pager create that page's
		// fragment.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		ChannelMainGridFragment last = page(activity, pager, 2);
		// The last page starts at channel 16 and shares the adapter's image loader instead of a
		// new one.
		assertSame(adapter.getChannels().get(16), last.list.get(0));
		assertSame(loader, last.imgLoader);
		assertEquals(1, ((GridView) last.getView().findViewById(R.id.cMainGridView)).getAdapter().getCount());
		assertEquals(View.GONE, last.getView().findViewById(R.id.rightarrowimg).getVisibility());
		assertEquals(View.VISIBLE, last.getView().findViewById(R.id.leftarrowimg).getVisibility());
	}

	private static ChannelMainGridFragment page(FragmentActivity a, ViewPager pager, int position) {
		return (ChannelMainGridFragment) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
	}
}
