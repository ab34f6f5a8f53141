/*
 * Tests of the background work: PullNotificationService's check for new uploads, its retry after
 * being run offline, and two diagnostic helpers that are only observable through their log output.
 * Each test starts YouTubeApiServer first. runCheck runs one check on a freshly created service,
 * and waitFor then collects what the check posts later, such as notifications.
 */
package com.gardadex.core;

import static com.gardadex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gardadex.model.Channel;
import com.gardadex.persist.PersistManager;

import java.time.Instant;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.gardadex.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import apistub.YouTubeApiServer;

@RunWith(AppTestRunner.class)
public class BackgroundJobsTest {

	@Before
	public void setUp() {
		startServer();
	}

	/**
	 * Calling onHandleIntent directly runs exactly one check on the test thread, without going
	 * through startService.
	 */
	private static void runCheck() {
		Intent intent = new Intent(context(), PullNotificationService.class);
		Robolectric.buildService(PullNotificationService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void newUploadNotifiesOnceAndIsRemembered() throws Exception {
		Channel ch = saveChannel("Garden Corner", GARDEN_ID, GARDEN_ID);
		ch.setLatestVideosCheckOn(true);
		ch.setUploadsPlaylistId(GARDEN_UPLOADS);
		// The stored last-video time is set earlier than the newest upload in the server's
		// playlist answer, so that upload counts as new; after the check, the stored time must
		// equal that upload's publish time.
		ch.setLastVideoTs(Instant.parse("2023-09-01T00:00:00Z").toEpochMilli());
		PersistManager pm = new PersistManager(context());
		pm.updateChannel(ch);
		pm.closeDB();
		ShadowNotificationManager nm = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));

		runCheck();
		waitFor(() -> nm.getAllNotifications().size() == 1);
		Notification note = nm.getAllNotifications().get(0);
		assertEquals("Planting tomato seedlings", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Garden Corner", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Instant.parse("2023-10-10T12:36:00.000Z").toEpochMilli(), storedChannels().get(0).getLastVideoTs());

		// A second check asks for playlistItems exactly once more, but lastVideoTs now matches the
		// newest upload, so no second notification may appear; the sleep and idle give any late
		// post time to show up.
		int asked = YouTubeApiServer.requests("/youtube/v3/playlistItems");
		runCheck();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asked + 1, YouTubeApiServer.requests("/youtube/v3/playlistItems"));
		assertEquals(1, nm.getAllNotifications().size());
	}

	@Test
	public void offlineCheckRunsAgainOnConnect() {
		// With no active network, the check only stores the "rechek" flag; the CONNECTIVITY_ACTION
		// broadcast must then start the service again and clear the flag.
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
		runCheck();
		assertTrue(prefs.getBoolean("rechek", false));

		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PullNotificationService.class.getName(), started.getComponent().getClassName());
		assertFalse(prefs.getBoolean("rechek", true));
	}

	@Test
	public void diagnosticHelpersLogTheServersAnswer() {
		// YoutubeV3Task and VideoDownloadService are checked only through log lines, which are
		// matched by tag and substring in logged.
		new YoutubeV3Task().execute();
		waitFor(() -> logged("YoutubeV3Task", "Video Response is:"));
		assertTrue(logged("YoutubeV3Task", "Building a three-bin compost system"));

		Intent intent = new Intent(context(), VideoDownloadService.class);
		Robolectric.buildService(VideoDownloadService.class, intent).create().get().onHandleIntent(intent);
		assertTrue(logged("VideoDownloadService", "#### URL is:url=https://www.youtube.com/videoplayback/CEddszai_7k/"));
	}

	/**
	 * Searches every message logged under the tag, so it also finds lines written before the call.
	 */
	private static boolean logged(String tag, String text) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.stream().anyMatch(l -> l.msg.contains(text));
	}
}
