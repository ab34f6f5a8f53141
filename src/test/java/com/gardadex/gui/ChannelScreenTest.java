/*
 * Robolectric tests of the channel screens: ChannelContentActivity with its videos and playlists
 * fragments, in-channel search, playlist content and the information dialogs, all fed by
 * YouTubeApiServer. setUp stores one channel, and openChannel starts the activity with that
 * channel's key and object as extras. Grids are found through a fragment's view under the shared
 * id videosGridView. Loading runs in background tasks whose results reach the adapters through the
 * main looper, so each action is followed by waitFor.
 */
package com.gardadex.gui;

import static com.gardadex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardadex.model.Channel;
import com.gardadex.model.PlayList;
import com.gardadex.util.ISO8601;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.gardadex.AppTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import com.solmetia.mychannels.R;

@RunWith(AppTestRunner.class)
public class ChannelScreenTest {
	/**
	 * Toast text expected whenever a load is attempted without an active network.
	 */
	private static final String NO_NET = "You do not have internet connection at the moment. Please try again.";

	private Channel garden;

	@Before
	public void setUp() throws Exception {
		startServer();
		garden = saveChannel("Garden Corner", GARDEN_ID, GARDEN_ID);
	}

	@Test
	public void openingChannelFillsVideosFromUploadsPlaylistPageByPageAndItsPlaylists() throws Exception {
		// Collects local broadcasts sent on the package name plus ".chupdate"; opening the channel
		// must send exactly one, carrying the stored channel id as "chid" and the uploads playlist
		// id as "plid".
		List<Intent> updates = new ArrayList<>();
		LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				updates.add(i);
			}
		}, new IntentFilter(context().getPackageName() + ".chupdate"));

		ChannelContentActivity activity = openChannel();
		GridView videos = grid(activity, R.id.videos_fragment);
		// At least the first page must be in; "04:13" is the first row's duration as the row view
		// formats it.
		waitFor(() -> videos.getAdapter().getCount() >= 10);

		assertEquals("04:13", text(videos.getAdapter().getView(0, null, videos), R.id.duration));
		assertEquals(1, updates.size());
		assertEquals(garden.getId(), updates.get(0).getIntExtra("chid", -1));
		assertEquals(GARDEN_UPLOADS, updates.get(0).getStringExtra("plid"));
		// Opening the channel also writes the uploads playlist id and the newest video's time back
		// into the database.
		Channel stored = storedChannels().get(0);
		assertEquals(GARDEN_UPLOADS, stored.getUploadsPlaylistId());
		assertEquals(ISO8601.toLongTime("2023-10-10T12:36:00.000Z"), stored.getLastVideoTs());

		// the grid's view is made again around the videos it holds; scrolling still loads the next page
		View remade = fragment(activity, R.id.videos_fragment).onCreateView(LayoutInflater.from(activity), null, null);
		// onCreateView is called again with a null container and state; layout gives the new grid
		// a size so it creates rows, and its scroll handling then loads the next page, for 13 in
		// all.
		GridView again = (GridView) remade.findViewById(R.id.videosGridView);
		layout(again);
		waitFor(() -> again.getAdapter().getCount() == 13);
		GridView playlists = grid(activity, R.id.playlists_fragment);
		// The playlists fragment loads separately from the videos and must end with the channel's
		// 3 playlists.
		waitFor(() -> playlists.getAdapter().getCount() == 3);
	}

	@Test
	public void startedOfflineShowsRefreshThatLoadsVideosOnceOnline() throws Exception {
		// The current network info is kept so it can be restored before refresh is pressed.
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ChannelContentActivity activity = openChannel();
		// Started offline, the videos fragment shows refreshBtn and the no-connection toast
		// instead of loading.
		View fragmentView = fragment(activity, R.id.videos_fragment).getView();
		View refresh = fragmentView.findViewById(R.id.refreshBtn);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals(NO_NET, ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network restored, refresh loads the first page of 10 and hides the button
		// again.
		refresh.performClick();
		GridView videos = grid(activity, R.id.videos_fragment);
		waitFor(() -> videos.getAdapter().getCount() == 10);
		assertEquals(View.GONE, refresh.getVisibility());
	}

	@Test
	public void infoButtonShowsFetchedChannelDetailsAndLogo() throws Exception {
		ChannelContentActivity activity = openChannel();
		// Waits until the fetched channel details have set the description on the activity's
		// channel, so the dialog opened next has data to show.
		waitFor(() -> activity.getChannel().getDesCription() != null);

		// The info button is reached by position: the second child of the first child of the
		// content root.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		buttons.getChildAt(1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Small-space vegetable gardening, composting and simple tool care from a backyard plot.",
				((TextView) dialog.findViewById(R.id.chdesc)).getText().toString());
		// Counts appear as plain digits with no grouping; the logo arrives separately, hence the
		// wait on its drawable.
		assertEquals("48210", ((TextView) dialog.findViewById(R.id.subid)).getText().toString());
		assertEquals("3912457", ((TextView) dialog.findViewById(R.id.viewsid)).getText().toString());
		assertEquals("13", ((TextView) dialog.findViewById(R.id.videosid)).getText().toString());
		ImageView logo = (ImageView) dialog.findViewById(R.id.logoImg);
		waitFor(() -> logo.getDrawable() != null);
	}

	@Test
	public void searchInChannelListsMatchesNewestFirstAndNewQueriesRefreshTheResults() throws Exception {
		ChannelContentActivity activity = openChannel();
		// Submitting the query starts SearchResultActivity with the channel's name, its key under
		// "channelname" and the query text.
		searchView(activity.getSearchMenuItem()).setQuery("tomato", true);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Garden Corner", started.getStringExtra("name"));
		assertEquals(GARDEN_ID, started.getStringExtra("channelname"));
		assertEquals("tomato", started.getStringExtra("query"));

		SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, started).setup().get();
		SearchResultFragment fragment = (SearchResultFragment) results.getSupportFragmentManager()
				.findFragmentById(R.id.searchresult_fragment);
		// The three matches must come back newest first, in the order the fragment's list holds
		// them.
		waitFor(() -> fragment.videosList.size() == 3);
		assertEquals("CEddszai_7k", fragment.videosList.get(0).getVideoId());
		assertEquals("gvbRysUiB9o", fragment.videosList.get(1).getVideoId());
		assertEquals("MkAuYVbpS0J", fragment.videosList.get(2).getVideoId());

		// a query with more than a page of matches, then a narrower one: it starts from its first page
		SearchView again = searchView(results.getSearchMenuItem());
		// "in" matches more than a page, so 10 arrive; the following "tomato" query must restart
		// from its own first page instead of appending, leaving 3.
		again.setQuery("in", true);
		waitFor(() -> fragment.videosList.size() == 10);
		again.setQuery("tomato", true);
		waitFor(() -> fragment.videosList.size() == 3);

		// A query with no matches empties the list and shows a toast, and the query still becomes
		// the action bar subtitle.
		again.setQuery("banana", true);
		waitFor(() -> "This channel has no content that matched the search.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, fragment.videosList.size());
		assertEquals("banana", results.getSupportActionBar().getSubtitle());
	}

	@Test
	public void tappingPlaylistOpensItsVideos() throws Exception {
		ChannelContentActivity activity = openChannel();
		GridView playlists = grid(activity, R.id.playlists_fragment);
		waitFor(() -> playlists.getAdapter().getCount() == 3);
		// Clicking the first playlist starts PlaylistContentActivity; that intent is used to build
		// the activity, whose title and 12 videos are then checked.
		playlists.performItemClick(playlists.getAdapter().getView(0, null, playlists), 0, 0);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlaylistContentActivity.class.getName(), started.getComponent().getClassName());
		PlaylistContentActivity content = Robolectric.buildActivity(PlaylistContentActivity.class, started).setup().get();
		assertEquals("Seasonal basics", content.getSupportActionBar().getTitle());
		GridView videos = grid(content, R.id.playlistcontent_fragment);
		waitFor(() -> videos.getAdapter().getCount() == 12);
		assertEquals("Fixing a leaky hose", text(videos.getAdapter().getView(0, null, videos), R.id.videoTitleId));
	}

	@Test
	public void playlistFailureSaysServerOrConnection() throws Exception {
		// A playlist id the server rejects makes the load fail with the server toast and a visible
		// refresh button; retrying without a network gives the no-connection toast instead.
		PlayList broken = new PlayList();
		broken.setPlaylistId("PL not valid");
		PlaylistContentActivity content = Robolectric.buildActivity(PlaylistContentActivity.class,
				new Intent(context(), PlaylistContentActivity.class).putExtra("playlist", broken)).setup().get();
		View refresh = fragment(content, R.id.playlistcontent_fragment).getView().findViewById(R.id.refreshBtn);
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		assertEquals("Server is not responding. Please try again later.", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		refresh.performClick();
		waitFor(() -> NO_NET.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void videoAndPlaylistInformationDialogs() throws Exception {
		ChannelContentActivity activity = openChannel();
		GridView videos = grid(activity, R.id.videos_fragment);
		GridView playlists = grid(activity, R.id.playlists_fragment);
		waitFor(() -> videos.getAdapter().getCount() >= 10 && playlists.getAdapter().getCount() == 3);

		VideosFragment videosFragment = (VideosFragment) fragment(activity, R.id.videos_fragment);
		// The popup handler is called directly with position 1 and the option's text; the video
		// dialog is a DialogFragment shown under the tag "vdialog", so the looper is idled before
		// it is looked up.
		videosFragment.onPopupOptionSelected(1, "Video Information");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		VideoInfoDialogFragment info = (VideoInfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("vdialog");
		AlertDialog dialog = (AlertDialog) info.getDialog();
		assertEquals("Building a three-bin compost system", ((TextView) dialog.findViewById(R.id.chtitle)).getText().toString());
		assertEquals("Turning kitchen scraps and autumn leaves into compost in eight weeks.",
				((TextView) dialog.findViewById(R.id.chdesc)).getText().toString());
		// The publish time is shown as hours and minutes, then month, day and year.
		assertEquals("11:23 Sep 17, 2023", ((TextView) dialog.findViewById(R.id.publishtimeid)).getText().toString());

		PlaylistFragment playlistFragment = (PlaylistFragment) fragment(activity, R.id.playlists_fragment);
		// The playlist dialog reuses the views field and its label to show the publish date under
		// "Published on:".
		playlistFragment.onPopupOptionSelected(1, "Playlist Information");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tomato diaries", ((TextView) dialog.findViewById(R.id.chtitle)).getText().toString());
		assertEquals("From seedling to harvest.", ((TextView) dialog.findViewById(R.id.chdesc)).getText().toString());
		assertEquals("3", ((TextView) dialog.findViewById(R.id.videosid)).getText().toString());
		assertEquals("Published on:", ((TextView) dialog.findViewById(R.id.viewslblid)).getText().toString());
		assertEquals("09:00 Apr 02, 2023", ((TextView) dialog.findViewById(R.id.viewsid)).getText().toString());

		// no supported YouTube app: a long press opens the context menu
		layout(videos);
		// With no YouTube app installed, a long press on the child at index 2 opens a context menu
		// whose first item opens the same video dialog, now for that row's video.
		videos.showContextMenuForChild(videos.getChildAt(2));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		info = (VideoInfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("vdialog");
		assertEquals("Pruning tomato suckers", ((TextView) info.getDialog().findViewById(R.id.chtitle)).getText().toString());
	}

	/**
	 * Passes the key under "channel" and the whole Channel under "channelobj"; setup takes the
	 * activity through create, start and resume.
	 */
	private ChannelContentActivity openChannel() {
		Intent intent = new Intent(context(), ChannelContentActivity.class)
				.putExtra("channel", garden.getChannelKey()).putExtra("channelobj", garden);
		return Robolectric.buildActivity(ChannelContentActivity.class, intent).setup().get();
	}

	private static Fragment fragment(ActionBarActivity activity, int id) {
		return activity.getSupportFragmentManager().findFragmentById(id);
	}

	private static GridView grid(ActionBarActivity activity, int id) {
		// getView is null until the fragment has created its view, so this works only after the
		// activity's setup.
		return (GridView) fragment(activity, id).getView().findViewById(R.id.videosGridView);
	}

	private static SearchView searchView(android.view.MenuItem item) {
		return (SearchView) MenuItemCompat.getActionView(item);
	}

	/**
	 * Gives the view a fixed 480 by 800 pixel size and positions its children, so getChildAt and
	 * scroll-driven loading have laid-out rows to work with.
	 */
	private static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
