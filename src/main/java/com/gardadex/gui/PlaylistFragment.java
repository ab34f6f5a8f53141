/*
 * Shows a channel's YouTube playlists in a grid, loading them page by page from the YouTube Data
 * API playlists endpoint. onCreateView reads the channel id from the host intent, builds the first
 * page URL with getVideosUrl and starts a FetchPlayListsTask when nothing is loaded yet and the
 * device is online. The task downloads and parses one page off the UI thread; onPostExecute then
 * appends it to playLists, stores the next page token and refreshes the adapter.
 * EndlessScrollListener asks for the following page as the grid nears its end, and the two refresh
 * buttons retry a failed first or later page. Grid taps and popup options all index into the same
 * playLists list.
 */
package com.gardadex.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardadex.core.MangoSingleton;
import com.gardadex.model.PlayList;
import com.gardadex.model.PlaylistPageResults;
import com.gardadex.util.Constants;
import com.gardadex.util.JsonParsingHelper;
import com.gardadex.util.Util;
import com.google.android.youtube.player.YouTubeIntents;
import com.solmetia.mychannels.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class PlaylistFragment extends FBShareFragment implements
		View.OnClickListener, VideoAdapter.PopupOptionsListner {

	private static final String TAG = PlaylistFragment.class.getSimpleName();
	private OnPlayListSelectListner mCallback;
	/**
	 * Shared with PlayListAdapter, so appending here and calling notifyDataSetChanged updates the
	 * grid, and a grid or popup position is directly an index into it; it outlives a recreated
	 * view, which is why onCreateView fetches only while it is empty.
	 */
	private ArrayList<PlayList> playLists = new ArrayList<PlayList>();
	/**
	 * Zero until the scroll listener first asks for another page; onPostExecute uses zero to treat
	 * an outcome as the first page, with the top refresh button, and anything higher as a later
	 * page, with the bottom one.
	 */
	private int videosStartIndex = 0;
	/**
	 * Replaced in onCreateView by the videosperrequest integer resource, before any URL is built,
	 * and sent as the maxResults query parameter.
	 */
	private int maxResultsPerReq = 20;
	private GridView videosGridView;
	private PlayListAdapter playListAdapter;
	private String channelKey;
	private Button refreshBtn;
	protected Button bottomRefreshBtn;
	private ProgressBar pb;
	private FetchPlayListsTask plTask;
	/**
	 * Null until a response arrives; afterwards holds that page's nextPageToken, and a null or
	 * empty token tells the scroll listener that no pages remain.
	 */
	private String pageToken;
	/**
	 * Bottom indicator shown while a scroll or bottom-button fetch runs, and hidden by
	 * onPostExecute when that task's islazyPbVisible is set.
	 */
	private LinearLayout lazyLoadPbl;
	/**
	 * Single spinner reused for each hand-off to the YouTube app; onStop cancels and clears it.
	 */
	private ProgressDialog pbDialog;
	/**
	 * Measured once per view creation; stays false if the check throws.
	 */
	protected boolean isSupportedYoutubeAppExists;

	/**
	 * Takes the listener from the fragment with id tabs_fragment in the same fragment manager, not
	 * from the activity; a fragment of another type there raises the rethrown ClassCastException,
	 * while no fragment at all leaves mCallback null.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {
			mCallback = (OnPlayListSelectListner) getFragmentManager()
					.findFragmentById(R.id.tabs_fragment);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPlayListSelectListner");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {

			if (getActivity().getIntent() != null) {
				channelKey = getActivity().getIntent().getStringExtra(
						"channel");
			}
			View v = inflater.inflate(R.layout.videos_layout, container, false);
			maxResultsPerReq = getActivity().getResources().getInteger(
					R.integer.videosperrequest);
			// A new task is made for each view because an AsyncTask can run only once; when
			// nothing is fetched here it stays pending, and the scroll listener may replace it.
			plTask = new FetchPlayListsTask();
			String videoUrl = getVideosUrl();

			if (Constants.IS_DEV) {
				Log.i(TAG, "@@@@@@@@@@ Play list size is:" + playLists.size()
						+ "   StartIndex:"
						+ (videosStartIndex * maxResultsPerReq + 1));
			}
			pb = (ProgressBar) v.findViewById(R.id.pb);
			// A recreated view that still has playlists hides the spinner and, by the check below,
			// starts no second fetch, so pages are not duplicated.
			if (playLists.size() > 0) {
				pb.setVisibility(View.GONE);
			}
			refreshBtn = (Button) v.findViewById(R.id.refreshBtn);
			refreshBtn.setOnClickListener(this);

			bottomRefreshBtn = (Button) v.findViewById(R.id.refreshBtn1);
			bottomRefreshBtn.setOnClickListener(this);
			lazyLoadPbl = (LinearLayout) v.findViewById(R.id.lazyloadPbl);

			if (Util.isInternetOn(getActivity())) {

				if (playLists.size() <= 0) {
					plTask.execute(videoUrl);
				}

			} else {
				// Offline at start: the top refresh button becomes the way to run the first fetch.
				Toast.makeText(
						getActivity(),
						"You do not have internet connection at the moment. Please try again.",
						Toast.LENGTH_LONG).show();
				refreshBtn.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);

			}
			videosGridView = (GridView) v.findViewById(R.id.videosGridView);
			try {
				isSupportedYoutubeAppExists = Util
						.checkSupportedYoutubeAppExists("com.google.android.youtube",
								getActivity());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The cast means the host must be a ChannelContentActivity; any other host throws, and
			// the outer catch makes this method return null.
			playListAdapter = new PlayListAdapter(getActivity(), playLists,
					((ChannelContentActivity) getActivity()).imageLoader, this,isSupportedYoutubeAppExists);
			videosGridView.setAdapter(playListAdapter);

			videosGridView.setOnScrollListener(new EndlessScrollListener());
			videosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					try {
						if (playLists != null) {
							PlayList info = playLists.get(pos);
							Intent i = new Intent(getActivity(),
									PlaylistContentActivity.class);
							i.putExtra("playlist", info);
							startActivity(i);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			return v;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		try {
			super.onActivityCreated(savedInstanceState);
			if (Constants.IS_DEV) {
				Log.i(TAG, "OnActivity created ********************");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the playlists request for this channel, limiting the reply to the next page token,
	 * the total count and, per playlist, its id, item count, title, description, medium thumbnail
	 * and publish time. The pageToken parameter is added only after a response has supplied one,
	 * e.g. with 20 per request the first URL ends in maxResults=20 and the channel id, and a later
	 * one also carries the stored token.
	 */
	private String getVideosUrl() {
		String videoUrl;
		if (pageToken == null) {
			videoUrl = "https://www.googleapis.com/youtube/v3/playlists?&part=snippet,contentDetails&type=video&fields=nextPageToken,pageInfo(totalResults),items(id,contentDetails(itemCount),snippet(title,description,thumbnails(medium(url)),publishedAt))&maxResults="
					+ maxResultsPerReq + "&channelId=" + channelKey
					+ "&key=YOUR_YOUTUBE_API_KEY";
		} else {
			videoUrl = "https://www.googleapis.com/youtube/v3/playlists?&part=snippet,contentDetails&type=video&fields=nextPageToken,pageInfo(totalResults),items(id,contentDetails(itemCount),snippet(title,description,thumbnails(medium(url)),publishedAt))&maxResults="
					+ maxResultsPerReq + "&channelId=" + channelKey
					+ "&key=YOUR_YOUTUBE_API_KEY&pageToken=" + pageToken;
		}
		return videoUrl;
	}

	@Override
	public void onClick(View v) {

		try {
			// The top button refetches the first page only while the list is empty; with playlists
			// already shown it just hides itself.
			if (v.getId() == R.id.refreshBtn) {
				if (Constants.IS_DEV) {
					Log.i(TAG, "RefreshClicked called..........");
				}
				if (playLists.size() <= 0) {
					plTask = new FetchPlayListsTask();
					plTask.execute(getVideosUrl());
					pb.setVisibility(View.VISIBLE);
					refreshBtn.setVisibility(View.GONE);
				} else {
					refreshBtn.setVisibility(View.GONE);
				}

			} else if (v.getId() == R.id.refreshBtn1) {

				if (Constants.IS_DEV) {
					Log.i(TAG, "RefreshClicked called..........");
				}

				// The bottom button retries the next page with the stored pageToken.
				plTask = new FetchPlayListsTask();
				plTask.execute(getVideosUrl());
				bottomRefreshBtn.setVisibility(View.GONE);
				lazyLoadPbl.setVisibility(View.VISIBLE);
				// Set after execute, yet onPostExecute still sees it, because it runs on the UI
				// thread only after this handler returns.
				plTask.islazyPbVisible = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fires one page request each time the grid scrolls within visibleThreshold items of its end.
	 * loading starts true and clears only once totalItemCount grows past previousTotal, that is
	 * after new items arrive; with 20 items, 8 visible and a threshold of 5 a request fires once
	 * 20 - 8 = 12 <= firstVisibleItem + 5, i.e. from item 7 on, and none fires again until the
	 * count passes 20.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		private int visibleThreshold = 5;
		private int previousTotal = 0;
		private boolean loading = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}
			// A fetch that adds no items leaves loading true, so only the bottom refresh button
			// can ask again until the count grows.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				// Near the end of the list: load the next page
				videosStartIndex++;
				loading = true;

				String url = getVideosUrl();

				if (Util.isInternetOn(getActivity())) {
					// Only one fetch runs at a time; a task still running is never replaced, and
					// one left pending by a remade view is.
					if (plTask == null
							|| plTask.getStatus() != AsyncTask.Status.RUNNING) {
						// Null or empty means the last page has been loaded, so no task starts.
						if (pageToken != null && !pageToken.isEmpty()) {
							lazyLoadPbl.setVisibility(View.VISIBLE);
							plTask = new FetchPlayListsTask();
							plTask.islazyPbVisible = true;
							plTask.execute(url);
							if (Constants.IS_DEV) {
								Log.i(this.getClass().getSimpleName(),
										"New Fetch Playlists request started");
							}
						} else {
							if (Constants.IS_DEV) {
								Log.i(this.getClass().getSimpleName(),
										"PageToken is empty. End of Playlists reached");
							}
						}

					} else {
						if (Constants.IS_DEV) {
							Log.i(this.getClass().getSimpleName(),
									"Previous Fetch Playlists request is not yet complete @@@@@@@@@@@");
						}
					}
				} else {
					// Offline: the bottom button offers the retry.
					bottomRefreshBtn.setVisibility(View.VISIBLE);

					Toast.makeText(
							getActivity(),
							"You do not have internet connection at the moment. Please try again.",
							Toast.LENGTH_LONG).show();

				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1) {
		}
	}

	/**
	 * Downloads and parses one playlists page. success and msg are written in doInBackground and
	 * read in onPostExecute; a null result together with success = false marks any failure.
	 */
	private class FetchPlayListsTask extends
			AsyncTask<String, Void, PlaylistPageResults> {

		private final String TAG = FetchPlayListsTask.class.getSimpleName();
		private boolean success = false;
		private String msg = "";
		public boolean islazyPbVisible = false;

		@Override
		protected PlaylistPageResults doInBackground(String... urls) {
			PlaylistPageResults plLists = null;
			BufferedReader in = null;
			try {
				if (Util.isInternetOn(getActivity())) {

					HttpClient client = MangoSingleton.getInstance()
							.getHttpClient();

					// The GET comes from Util and its URL goes through Util.getEncodedUrl before
					// sending.
					HttpGet getRequest = Util.createHttpGet();
					getRequest.setURI(Util.getEncodedUrl(urls[0]));
					if (Constants.IS_DEV) {
						Log.i(TAG, "######Play lists Request URL IS:" + urls[0]);
					}
					HttpResponse chResp = client.execute(getRequest);

					in = Util.getBufferedReader(chResp);
					// The whole body is read before the status is checked, so error bodies are
					// logged too while IS_DEV is on.
					StringBuffer sb = new StringBuffer("");
					String l = "";
					String nl = System.getProperty("line.separator");
					while ((l = in.readLine()) != null) {
						sb.append(l + nl);
					}
					String page = sb.toString();
					if (Constants.IS_DEV) {
						Log.i(TAG, "PlayList is:" + page);
					}
					StatusLine sl = chResp.getStatusLine();
					int statusCode = sl.getStatusCode();
					// Only a 200 reply is parsed; any other status returns null with a generic
					// message.
					if (statusCode == HttpStatus.SC_OK) {
						success = true;
						plLists = JsonParsingHelper.parsePlayLists(page);
						return plLists;
					} else {
						success = false;
						msg = "Unknown error occured. Please try again.";
						return plLists;
					}
				} else {
					success = false;
					msg = "You do not have internet connection at the moment. Please try again.";
					return plLists;
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				// Connectivity is checked again to tell a dropped connection from a server
				// failure.
				if (!Util.isInternetOn(getActivity())) {
					msg = "You do not have internet connection at the moment. Please try again.";

				} else {
					msg = "Server is not responding. Please try again later.";

				}
				return plLists;
			} finally {
				// The reader is closed on every path, including early returns and exceptions.
				try {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(PlaylistPageResults plLists) {

			try {
				super.onPostExecute(plLists);
				// The first-load spinner is hidden on every completion.
				pb.setVisibility(View.GONE);

				if (success) {
					if (plLists != null && plLists.getPlayLists() != null
							&& videosGridView != null) {
						if (plLists.getPlayLists().size() > 0) {

							refreshBtn.setVisibility(View.GONE);// No need to
																// show retry.
						} else {
							// An empty first page means the channel has no playlists, so no retry
							// is offered; an empty later page shows the top refresh button
							// instead.
							if (videosStartIndex == 0) {
								refreshBtn.setVisibility(View.GONE);// No need
																	// to show
																	// retry.
								Toast.makeText(getActivity(),
										"No playlists found for this channel.",
										Toast.LENGTH_LONG).show();
							} else {
								refreshBtn.setVisibility(View.VISIBLE);
							}
						}

						// Appended before the token is replaced, so the next scroll request
						// continues after these items; a null token ends paging.
						playLists.addAll(plLists.getPlayLists());
						pageToken = plLists.getNextPageToken();
						if (Constants.IS_DEV) {
							Log.i(TAG, "List size is:" + playLists.size());
						}

						playListAdapter.notifyDataSetChanged();

					} else {// First request returned no result; not for lazy
							// loading
						if (plLists == null && videosStartIndex == 0) {
							refreshBtn.setVisibility(View.VISIBLE);
							Toast.makeText(
									getActivity(),
									"Unbale to load playlist videos at the moment. Please try again later",
									Toast.LENGTH_LONG).show();
						}

					}

				} else {
					// Failure on the first page brings back the top button; on a later page, the
					// bottom button with its indicator hidden.
					if (videosStartIndex == 0) {// THIS AREA IS NOT FOR LAZY
												// LOADING
						refreshBtn.setVisibility(View.VISIBLE);
					} else {// NOT FOR FIRST TIME
						bottomRefreshBtn.setVisibility(View.VISIBLE);
						lazyLoadPbl.setVisibility(View.GONE);
					}
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
							.show();

				}
				// Hidden whatever the outcome, since scroll and bottom-button fetches both set the
				// flag.
				if (islazyPbVisible) {
					lazyLoadPbl.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public interface OnPlayListSelectListner {
		public void onPlayListSelect(String playlistId, int position);
	}

	@Override
	public void updateActionBarTitle(int selItemsCnt) {
	}

	/**
	 * Dispatches on the exact option label text; pos is an index into playLists.
	 */
	@Override
	public void onPopupOptionSelected(int pos, String option) {

		try {
			if (option.equals("Playlist Information")) {

				showPlaylistInfoDialog(pos);

			} else if (option.equals("Share on Facebook")) {
				PlayList list = playLists.get(pos);

			} else if (option.equals("Play")) {
				PlayList playList = playLists.get(pos);

				// Checked again at choice time: the in-app player gets the playlist id under
				// yt$videoid with pl set, otherwise the playlist's content screen opens.
				if (Util.checkSupportedYoutubeAppExists(
						"com.google.android.youtube", getActivity())) {

					Intent intent = new Intent(getActivity(),NewYouTubePlayerActivity.class);
					intent.putExtra("yt$videoid",
							playList.getPlaylistId());
					intent.putExtra("vinfo",
							playList.getDescription());
					intent.putExtra("pl", true);
					startActivity(intent);
				} else {
					Intent i = new Intent(getActivity(),
							PlaylistContentActivity.class);
					i.putExtra("playlist", playList);
					startActivity(i);

				}

			} else if (option.equals("Play on Youtube application")) {
				PlayList playList = playLists.get(pos);
				// The spinner shows only when the app was found at view creation, but the YouTube
				// intent is started either way.
				if (isSupportedYoutubeAppExists) {
					if (pbDialog == null) {
						Log.i(TAG, "##### New Progress dialog created.....");
						pbDialog = new ProgressDialog(getActivity());
						pbDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pbDialog.setCancelable(true);
						pbDialog.setMessage("Loading...");
						pbDialog.show();
					} else {
						pbDialog.show();
					}

				}
				Intent in = YouTubeIntents.createPlayPlaylistIntent(
						getActivity(), playList.getPlaylistId());
				startActivity(in);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Cancels the hand-off spinner once the fragment stops and clears it, so the next use builds a
	 * fresh dialog.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			Log.i(TAG, "############ OnStop called.");
			if (pbDialog != null) {
				pbDialog.cancel();
				pbDialog = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reuses the channel info dialog layout for a playlist: hides the logo and subscriber row,
	 * relabels the views row "Published on:" to hold the formatted publish time, and puts the item
	 * count in the videos field; a bad position throws and is caught, so no dialog appears.
	 */
	public void showPlaylistInfoDialog(final int position) {

		try {

			Context mContext = this.getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			// Get the layout inflater
			LayoutInflater inflater = this.getActivity().getLayoutInflater();

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog
			// layout
			View v = inflater.inflate(R.layout.channel_info_dialog, null);

			builder.setView(v)
			// Add action buttons
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			ImageView logoImgView = (ImageView) v.findViewById(R.id.logoImg);
			logoImgView.setVisibility(View.GONE);
			TextView titleTv = (TextView) v.findViewById(R.id.chtitle);
			TextView descTv = (TextView) v.findViewById(R.id.chdesc);
			TextView subCntTv = (TextView) v.findViewById(R.id.subid);
			TextView viewsTv = (TextView) v.findViewById(R.id.viewsid);
			TextView videosTv = (TextView) v.findViewById(R.id.videosid);
			TextView subLblid = (TextView) v.findViewById(R.id.sublblid);
			TextView viewsLblid = (TextView) v.findViewById(R.id.viewslblid);

			viewsLblid.setText("Published on:");
			subLblid.setVisibility(View.GONE);
			subCntTv.setVisibility(View.GONE);

			PlayList playList = playLists.get(position);

			if (playList != null) {

				titleTv.setText(playList.getTitle());
				descTv.setText(playList.getDescription());
				videosTv.setText("" + playList.getVideoCount());
				viewsTv.setText("" + Util.getPublishedDate(playList.getPublishTime()));

			}

			AlertDialog dialog = builder.create();
			dialog.show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
