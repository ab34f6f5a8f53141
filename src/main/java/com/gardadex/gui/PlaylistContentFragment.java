/*
 * Shows the videos of one playlist by plugging a playlist source into the base videos fragment.
 * The playlist comes from the host activity's intent or from the fragment arguments and is written
 * into the saved instance state. getVideosUrl builds a YouTube Data API playlistItems request for
 * the current page, and createNewFetchTask supplies the task that downloads and parses it, adds
 * durations and appends the videos to the shared list. pageToken moves forward with each response,
 * so the next request fetches the following page.
 */
package com.gardadex.gui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gardadex.core.FetchTask;
import com.gardadex.core.MangoSingleton;
import com.gardadex.model.PlayList;
import com.gardadex.model.VideoPageResults;
import com.gardadex.util.Constants;
import com.gardadex.util.JsonParsingHelper;
import com.gardadex.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class PlaylistContentFragment extends BaseVideosFragment {
	private static final String TAG = PlaylistContentFragment.class
			.getSimpleName();
	private PlayList playList;

	public PlaylistContentFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			final Bundle b = getArguments();
			// The intent extra is tried first, and the arguments are read only when the activity
			// has no intent; fragmentType is set before the base onCreateView runs.
			if (getActivity().getIntent() != null) {
				this.playList = (PlayList) getActivity().getIntent()
						.getSerializableExtra("playlist");
			} else if (b != null) {
				this.playList = (PlayList) b.getSerializable("playlist");
			}
			fragmentType = FTYPE.PLAYLIST;
			return super.onCreateView(inflater, container, savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure no view is returned.
			return null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
			if (Constants.IS_DEV)
				Log.i(TAG, "onSaveInstanceState() called");
			// Keeps the playlist in the saved state under the key "playlist".
			outState.putSerializable("playlist", playList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getVideosUrl() {
		// Without a page token the first page is requested; otherwise the same query gets a
		// pageToken parameter added. The fields parameter limits the response to the next token,
		// the total count and each item's title, description, medium thumbnail URL, publish time
		// and video id; only maxResults, playlistId and the token vary between calls.
		if (pageToken == null) {
			return "https://www.googleapis.com/youtube/v3/playlistItems?"
					+ "&part=snippet"
					+ "&fields=nextPageToken,pageInfo(totalResults),items(snippet(title,description,thumbnails(medium(url)),publishedAt,resourceId(videoId)))"
					+ "&maxResults=" + maxResultsPerReq + "&playlistId="
					+ playList.getPlaylistId() + "&key="
					+ "YOUR_GOOGLE_API_KEY";
		} else {
			return "https://www.googleapis.com/youtube/v3/playlistItems?"
					+ "&part=snippet"
					+ "&fields=nextPageToken,pageInfo(totalResults),items(snippet(title,description,thumbnails(medium(url)),publishedAt,resourceId(videoId)))"
					+ "&maxResults=" + maxResultsPerReq + "&playlistId="
					+ playList.getPlaylistId() + "&key="
					+ "YOUR_GOOGLE_API_KEY" + "&pageToken=" + pageToken;
		}

	}

	@Override
	public void createNewFetchTask() {
		try {
			// Each call replaces videosTask with a newly created task.
			videosTask = new FetchChannelPlayListInfoTask();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches playlist's content
	 */
	private class FetchChannelPlayListInfoTask extends FetchTask {

		private final String TAG = FetchChannelPlayListInfoTask.class
				.getSimpleName();
		/**
		 * Carry the outcome from doInBackground to onPostExecute; msg is the toast text used only
		 * when success is false.
		 */
		private boolean success = false;
		private String msg = "";

		@Override
		protected VideoPageResults doInBackground(String... urls) {

			BufferedReader in = null;
			try {

				HttpClient client = MangoSingleton.getInstance()
						.getHttpClient();
				HttpGet request = Util.createHttpGet();
				request.setURI(new URI(urls[0]));
				if (Constants.IS_DEV)
					Log.i(TAG, "######Play list Info Request URL IS:" + urls[0]);
				// The whole body is read before the status is checked, so error responses are
				// logged as well in dev builds.
				HttpResponse response = client.execute(request);
				in = Util.getBufferedReader(response);
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				String page = sb.toString();
				if (Constants.IS_DEV)
					Log.i(TAG, "Play list Info Response is:" + page);

				// Only HTTP 200 is parsed, and durations are added by getVideoDurations before the
				// page is returned; any other status returns null with a generic message.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					success = true;
					VideoPageResults res = JsonParsingHelper
							.parsePlayListInfo(page);
					res = getVideoDurations(res);
					return res;
				} else {
					success = false;
					msg = "Unknown error occured. Please try again.";
				}

			} catch (Exception e) {
				e.printStackTrace();
				success = false;

				// After an exception the message depends on connectivity: offline gets the
				// no-connection text, otherwise the server-not-responding text.
				if (!Util.isInternetOn(getActivity())) {
					msg = "You do not have internet connection at the moment. Please try again.";
				} else {
					msg = "Server is not responding. Please try again later.";
				}

			} finally {
				// The reader is closed whether reading succeeded or failed.
				if (in != null) {

					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;

		}

		@Override
		protected void onPostExecute(VideoPageResults result) {
			try {
				super.onPostExecute(result);
				// The progress bar is hidden in every outcome.
				pb.setVisibility(View.GONE);
				if (success) {
					if (result != null && result.getVidoes() != null
							&& videosGridView != null) {
						// A non-empty page is appended to videosList and its next token kept for
						// the following request; an empty page shows the refresh button only when
						// videosStartIndex is 0.
						if (result.getVidoes().size() > 0) {
							refreshBtn.setVisibility(View.GONE);
							videosList.addAll(result.getVidoes());
							pageToken = result.getNextPageToken();
							if (Constants.IS_DEV)
								Log.i(TAG, "List size is:" + videosList.size());
							videosAdapter.notifyDataSetChanged();
						} else {
							if (videosStartIndex == 0) {
								refreshBtn.setVisibility(View.VISIBLE);
							}
						}
					} else if (result == null) {
						// A null result after a 200 response shows the refresh button and a toast,
						// but only on the first load, when videosStartIndex is 0.
						if (videosStartIndex == 0) {
							refreshBtn.setVisibility(View.VISIBLE);
							Toast.makeText(
									getActivity(),
									"Failed to load playlist videos. Please try again later.",
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// On failure the refresh button is shown whatever videosStartIndex is, along
					// with the message set in doInBackground.
					refreshBtn.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
							.show();
				}
				// The lazy-load progress bar is hidden only when islazyPbVisible is set.
				if (islazyPbVisible)
					lazyLoadPbl.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
