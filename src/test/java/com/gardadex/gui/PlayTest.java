/*
 * Drives the channel screen and the two player activities under Robolectric to check how taps,
 * selections and popup options turn into started intents. Each test builds a
 * ChannelContentActivity through channelScreen and acts on its video grid or playlist fragment. It
 * then reads the next started intent from the activity's shadow. Where that intent targets
 * NewYouTubePlayerActivity, the test builds that activity with player and reads the ids its player
 * fragment was asked to load. The installed YouTube app version, set first, decides whether a tap
 * stays in the app player or leaves through a vnd.youtube view intent. The share test also walks
 * the Facebook login activity and checks the feed dialog URL loaded into a WebView.
 */
package com.gardadex.gui;

import static com.gardadex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.gardadex.model.Channel;
import com.gardadex.model.VideoInfo;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.gardadex.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.solmetia.mychannels.R;

@RunWith(AppTestRunner.class)
public class PlayTest {
	/**
	 * Id of the first video in the channel's grid. Tapping position 0 starts the player with it,
	 * and the player and info dialog then show the title "Planting tomato seedlings".
	 */
	private static final String NEWEST = "CEddszai_7k";
	/**
	 * Id of the first playlist in the playlist fragment. The Play option passes it under
	 * yt$videoid with the pl flag set, and the YouTube-app option puts it into a playlist web URL.
	 */
	private static final String SEASONAL = "PLlBaTF6E9CPcgYBy9Lmr4PaWbP3gvY1pI";

	@Before
	public void setUp() {
		// Runs before every test, ahead of channelScreen's wait for both grids to fill.
		startServer();
	}

	@Test
	public void tapOnVideoWithYouTubeAppOpensPlayerThatLoadsIt() throws Exception {
		// Version 5.0.0 keeps playback in NewYouTubePlayerActivity; with 4.2.3 in the next test,
		// the same tap goes to the YouTube app instead.
		installYouTubeApp("5.0.0");
		ChannelContentActivity screen = channelScreen();
		// Position 0 is the grid's first video; the test passes no row view.
		videos(screen).performItemClick(null, 0, 0);

		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(NewYouTubePlayerActivity.class.getName(), started.getComponent().getClassName());
		// A single video travels under the yt$videoid extra, while a multi-video selection uses
		// the vlist array instead.
		assertEquals(NEWEST, started.getStringExtra("yt$videoid"));
		NewYouTubePlayerActivity player = player(started);
		assertEquals(Arrays.asList(NEWEST), loaded(player));
		assertEquals("Planting tomato seedlings", text(player.findViewById(R.id.vtitle)));
		// The title bar at R.id.top shows only for a single video; the playlist and
		// multi-selection cases expect it GONE.
		assertEquals(View.VISIBLE, player.findViewById(R.id.top).getVisibility());

		// touch sends only ACTION_DOWN, so the info view must act on the down event itself for the
		// dialog to appear.
		touch(player.findViewById(R.id.info));
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Planting tomato seedlings", text(info.findViewById(R.id.chtitle)));
	}

	@Test
	public void withAnOlderYouTubeAppTapsLeaveTheAppPlayer() throws Exception {
		installYouTubeApp("4.2.3");
		ChannelContentActivity screen = channelScreen();
		videos(screen).performItemClick(null, 0, 0);
		assertViewsInYouTube(screen, NEWEST);

		// With the older app, Play on playlist 0 opens the in-app playlist screen and carries the
		// playlist as a serializable extra, instead of starting the player.
		playlists(screen).onPopupOptionSelected(0, "Play");
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(PlaylistContentActivity.class.getName(), started.getComponent().getClassName());
		assertNotNull(started.getSerializableExtra("playlist"));
	}

	@Test
	public void longPressSelectsVideosAndPlayStartsPlayerWithThemInGridOrder() throws Exception {
		installYouTubeApp("5.0.0");
		ChannelContentActivity screen = channelScreen();
		GridView grid = videos(screen);
		// Long-pressing position 2 enters selection mode, so later taps toggle selection instead
		// of starting a player.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 0);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 0);
		grid.performItemClick(null, 1, 0); // a second tap deselects
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 3, 0); // adds to the selection
		// No activity may start before Play is pressed, because in selection mode taps only change
		// the selection.
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Play is found through the decor view, which also covers views outside the content
		// layout, such as the action bar.
		screen.getWindow().getDecorView().findViewById(R.id.play).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		// Order follows grid positions, not tap order. Position 2 was long-pressed first and 3
		// last, yet the list starts with position 0 (NEWEST); position 1 was toggled off, leaving
		// 0, 2, 3.
		List<String> ids = Arrays.asList(NEWEST, "gvbRysUiB9o", "VMAqTkNp-vs");
		assertEquals(ids, started.getStringArrayListExtra("vlist"));
		NewYouTubePlayerActivity player = player(started);
		assertEquals(ids, loaded(player));
		assertEquals(View.GONE, player.findViewById(R.id.top).getVisibility());
	}

	@Test
	public void playlistPopupPlaysInPlayerOrInYouTubeApp() throws Exception {
		installYouTubeApp("5.0.0");
		ChannelContentActivity screen = channelScreen();
		PlaylistFragment lists = playlists(screen);

		lists.onPopupOptionSelected(0, "Play");
		Intent started = shadowOf(screen).getNextStartedActivity();
		// The pl flag marks yt$videoid as a playlist id rather than a video id, and the player
		// then loads that id.
		assertTrue(started.getBooleanExtra("pl", false));
		assertEquals(SEASONAL, started.getStringExtra("yt$videoid"));
		NewYouTubePlayerActivity player = player(started);
		assertEquals(Arrays.asList(SEASONAL), loaded(player));
		assertEquals(View.GONE, player.findViewById(R.id.top).getVisibility());

		// The second option hands the playlist to the YouTube app as a web URL in a plain VIEW
		// intent, unlike single videos, which use the vnd.youtube scheme.
		lists.onPopupOptionSelected(0, "Play on Youtube application");
		started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://www.youtube.com/playlist?list=" + SEASONAL, started.getDataString());
	}

	@Test
	public void playerErrorBroadcastFallsBackToYouTubeIntent() throws Exception {
		installYouTubeApp("5.0.0");
		ChannelContentActivity screen = channelScreen();
		// Player failure arrives as a local broadcast with action yt and err set; the channel
		// screen must answer by opening that same video id in the YouTube app.
		Intent error = new Intent("yt").putExtra("err", true).putExtra("yt$videoid", "A0HdkYMmlDg");
		LocalBroadcastManager.getInstance(screen).sendBroadcast(error);
		// LocalBroadcastManager delivers on the main looper, so the queue must be idled before the
		// started intent exists.
		shadowOf(Looper.getMainLooper()).idle();
		assertViewsInYouTube(screen, "A0HdkYMmlDg");
	}

	@Test
	public void oldPlayerScreenLoadsVideoPlaylistOrList() {
		// YouTubePlayerActivity holds the framework YouTubePlayerFragment rather than a support
		// one. Three extras shapes are checked: a single video with its VideoInfo, a playlist id
		// with pl, and a vlist of ids.
		VideoInfo info = new VideoInfo();
		info.setVideoId(NEWEST);
		info.setTitle("Planting tomato seedlings");
		YouTubePlayerActivity video = oldPlayer(new Intent().putExtra("yt$videoid", NEWEST).putExtra("vinfo", info));
		assertEquals(Arrays.asList(NEWEST), oldLoaded(video));
		assertEquals("Planting tomato seedlings", text(video.findViewById(R.id.vtitle)));
		assertEquals(View.VISIBLE, video.findViewById(R.id.top).getVisibility());

		YouTubePlayerActivity list = oldPlayer(new Intent().putExtra("pl", true).putExtra("yt$videoid", SEASONAL));
		assertEquals(Arrays.asList(SEASONAL), oldLoaded(list));
		assertEquals(View.GONE, list.findViewById(R.id.top).getVisibility());

		ArrayList<String> ids = new ArrayList<>(Arrays.asList(NEWEST, "A0HdkYMmlDg"));
		YouTubePlayerActivity several = oldPlayer(new Intent().putStringArrayListExtra("vlist", ids));
		assertEquals(ids, oldLoaded(several));
		assertEquals(View.GONE, several.findViewById(R.id.top).getVisibility());
	}

	@Test
	public void shareVideoOnFacebookAsksLoginThenOpensFeedDialog() throws Exception {
		installYouTubeApp("5.0.0");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		ChannelContentActivity screen = channelScreen();
		videos(screen).performItemClick(null, 0, 0);
		NewYouTubePlayerActivity player = player(shadowOf(screen).getNextStartedActivity());

		// With no stored access token, the first share starts com.facebook.LoginActivity instead
		// of opening the feed dialog.
		touch(player.findViewById(R.id.fbShareBtn));
		Intent login = shadowOf(player).getNextStartedActivity();
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		// Feeding RESULT_CANCELED back to the player makes it toast the cancellation message once
		// the main looper runs.
		shadowOf(player).receiveResult(login, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Authentication with Facebook cancelled!", ShadowToast.getTextOfLatestToast());

		// a grid's share logs in through its activity, which hands the result back to the grid
		((VideosFragment) screen.getSupportFragmentManager().findFragmentById(R.id.videos_fragment))
				.onPopupOptionSelected(1, "Share on Facebook");
		login = shadowOf(screen).getNextStartedActivity();
		// The login activity is built from the very intent the channel screen started, and is
		// given the app's package as its caller, as it would have when started for a result.
		ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, login);
		shadowOf(loginScreen.get()).setCallingPackage(context().getPackageName());
		loginScreen.setup();
		// the SDK's login dialog reaches its redirect, as Facebook's page would send it
		WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Passing an fbconnect success URL to the WebView client completes the login with a token
		// and an expiry of 3600 seconds.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"fbconnect://success#access_token=fresh-token&expires_in=3600");
		shadowOf(Looper.getMainLooper()).idle();
		// Only after this result arrives does the token reach the default preferences under
		// access_token, and the feed dialog opens for the grid's video at position 1.
		shadowOf(screen).receiveResult(login, shadowOf(loginScreen.get()).getResultCode(),
				shadowOf(loginScreen.get()).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("fresh-token",
				PreferenceManager.getDefaultSharedPreferences(screen).getString("access_token", null));
		// Position 1 in the videos grid is A0HdkYMmlDg, whose feed uses its thumb-purple image.
		assertFeed("A0HdkYMmlDg", "thumb-purple.png");

		// the saved login serves the next share
		touch(player.findViewById(R.id.fbShareBtn));
		// The player's second share reuses the stored token, so the feed dialog opens directly for
		// NEWEST.
		assertFeed(NEWEST, "thumb-green.png");
	}

	/**
	 * Reads the URL last loaded into the newest dialog's WebView. It checks the feed dialog path
	 * and the link and picture query parameters built from the video id.
	 */
	private static void assertFeed(String videoId, String picture) {
		Uri feed = Uri.parse(shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl());
		assertEquals("/v2.2/dialog/feed", feed.getPath());
		assertEquals("http://www.youtube.com/watch?v=" + videoId, feed.getQueryParameter("link"));
		assertEquals("https://i.ytimg.com/vi/" + videoId + "/" + picture, feed.getQueryParameter("picture"));
	}

	/**
	 * Depth-first search of a view tree that returns the first WebView met, or null when there is
	 * none. A view that is not a ViewGroup never enters the loop, so leaves end the search for
	 * their branch.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	/**
	 * Pops the next started intent from the shadow's queue and checks that it is a VIEW on the
	 * vnd.youtube scheme, the form used when playback leaves the app.
	 */
	private static void assertViewsInYouTube(Activity screen, String videoId) {
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("vnd.youtube:" + videoId, started.getDataString());
	}

	/**
	 * Saves the channel and opens its content screen with both the key and the Channel object. It
	 * blocks until the videos grid holds 10 items and the playlists grid 3, so tests can use video
	 * positions 0 to 3 and playlist 0.
	 */
	private static ChannelContentActivity channelScreen() throws Exception {
		Channel ch = saveChannel("Garden Corner", GARDEN_ID, GARDEN_ID);
		ch.setUploadsPlaylistId(GARDEN_UPLOADS);
		Intent i = new Intent(context(), ChannelContentActivity.class).putExtra("channel", GARDEN_ID)
				.putExtra("channelobj", ch);
		ChannelContentActivity a = Robolectric.buildActivity(ChannelContentActivity.class, i).setup().get();
		waitFor(() -> videos(a).getAdapter().getCount() == 10
				&& ((GridView) a.findViewById(R.id.playlists_fragment).findViewById(R.id.videosGridView))
						.getAdapter().getCount() == 3);
		return a;
	}

	/**
	 * Both fragments use the id videosGridView, so the grid must be looked up inside the chosen
	 * fragment's view.
	 */
	private static GridView videos(Activity a) {
		return (GridView) a.findViewById(R.id.videos_fragment).findViewById(R.id.videosGridView);
	}

	private static PlaylistFragment playlists(ChannelContentActivity a) {
		return (PlaylistFragment) a.getSupportFragmentManager().findFragmentById(R.id.playlists_fragment);
	}

	/**
	 * Builds and fully sets up the player from the started intent, as a launch would.
	 */
	private static NewYouTubePlayerActivity player(Intent started) {
		return Robolectric.buildActivity(NewYouTubePlayerActivity.class, started).setup().get();
	}

	/**
	 * Returns, in order, the ids the player inside the support fragment container was asked to
	 * load.
	 */
	private static List<String> loaded(NewYouTubePlayerActivity p) {
		return ((YoutubeVideoFragment) p.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
				.getPlayer().getLoaded();
	}

	private static YouTubePlayerActivity oldPlayer(Intent extras) {
		Intent i = new Intent(context(), YouTubePlayerActivity.class).putExtras(extras);
		YouTubePlayerActivity a = Robolectric.buildActivity(YouTubePlayerActivity.class, i).setup().get();
		// Idling the main looper after setup runs any posted work before callers inspect the
		// player.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static List<String> oldLoaded(YouTubePlayerActivity a) {
		return ((YouTubePlayerFragment) a.getFragmentManager().findFragmentById(R.id.youtubeplayerfragment))
				.getPlayer().getLoaded();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Dispatches only ACTION_DOWN at (1, 1) with no ACTION_UP, so it triggers only views that act
	 * on the down event.
	 */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
}
