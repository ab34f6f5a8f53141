package com.gardadex.gui;

import static com.gardadex.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.gardadex.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.solmetia.mychannels.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() {
		startServer();
	}

	@Test
	public void startListsSavedChannelsAndLooksUpUserNames() throws Exception {
		saveChannel("Garden Corner", "gardencorner", null);
		saveChannel("Pixel Workshop", "UCzuM14qHOXHlpaBqCefuv2F", "UCzuM14qHOXHlpaBqCefuv2F");

		ChanelMainActivity activity = Robolectric.buildActivity(ChanelMainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.chanelList);
		waitFor(() -> list.getAdapter().getCount() == 2);

		list.layout(0, 0, 480, 800);
		assertEquals("Garden Corner", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		Channel garden = storedChannels().get(0);
		assertEquals(GARDEN_ID, garden.getChannelId());
		assertEquals(GARDEN_ID, garden.getChannelKey());
		// first run: the analytics disclaimer and the change log
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("gadialog"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
