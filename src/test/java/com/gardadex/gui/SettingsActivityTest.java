/*
 * Checks that SettingsActivity turns its switches and interval spinner into stored preferences,
 * and into a repeating alarm that starts PullNotificationService. The single test saves one
 * channel, opens the screen and waits for its channel list. It then switches checks on, changes
 * the interval, flips the channel's own switch and switches checks off. After each step it reads
 * SharedPreferences, the shadow AlarmManager or the stored channels.
 */
package com.gardadex.gui;

import static com.gardadex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.gardadex.core.PullNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.gardadex.AppTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import com.solmetia.mychannels.R;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void switchesAndIntervalScheduleChecksAndStoreChannelFlag() throws Exception {
		saveChannel("Garden Corner", GARDEN_ID, GARDEN_ID);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(AlarmManager.class));
		ListView lv = (ListView) activity.findViewById(R.id.lv);
		// The list fills asynchronously, so the test waits until the one saved channel appears.
		waitFor(() -> lv.getAdapter().getCount() == 1);

		((View) activity.findViewById(R.id.globalonswitch)).performClick();
		assertTrue(prefs.getBoolean("ischkon", false));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Turning checks on schedules the alarm with a default interval of one day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals(PullNotificationService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		Spinner sp = (Spinner) activity.findViewById(R.id.timesp);
		sp.setSelection(0); // "15 min."
		// The spinner change is picked up later, so the test waits for chktime to become 900000 ms
		// (15 × 60 × 1000). The old alarm is replaced rather than joined, leaving exactly one.
		waitFor(() -> prefs.getLong("chktime", 0) == 900000L);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(900000L, alarms.peekNextScheduledAlarm().interval);

		lv.layout(0, 0, 480, 800);
		View row = lv.getAdapter().getView(0, null, lv);
		((View) row.findViewById(R.id.switchid)).performClick();
		// The row switch sets the latest-videos flag on the stored channel itself, not only in the
		// row.
		assertTrue(storedChannels().get(0).isLatestVideosCheckOn());

		((View) activity.findViewById(R.id.globalonswitch)).performClick();
		assertFalse(prefs.getBoolean("ischkon", true));
		// Switching the global setting off clears every scheduled alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
