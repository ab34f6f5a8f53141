/*
 * Shows channel search results in a list, lets the user run a new search, loads further pages as
 * the list nears its end, and returns the tapped channel to the caller. onCreate takes the first
 * page of rows, the page token and the search text from the saved state or the launching intent,
 * then binds them through ChannelSearchAdapter. searchChannels clears the rows and starts a
 * ChannelSearchTask for the first page, and EndlessScrollListener starts later tasks with
 * nextPageToken. Each task fetches the JSON off the main thread, then appends rows and stores the
 * next token in onPostExecute, so chanelList, nextPageToken and searchTask are shared by these
 * paths.
 */
package com.gardadex.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardadex.core.MangoSingleton;
import com.gardadex.lazyload.ImageLoader;
import com.gardadex.model.Channel;
import com.gardadex.model.ChannelSearchResults;
import com.gardadex.util.Constants;
import com.gardadex.util.JsonParsingHelper;
import com.gardadex.util.Util;
import com.solmetia.mychannels.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ChannelSearchResultActivity extends BaseAdActivity {

	/**
	 * The adapter is given this same list object, so rows added or cleared here show after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Channel> chanelList = new ArrayList<Channel>();
	private ListView listView;
	private Button searchBtn;
	private EditText searchEt;
	private LinearLayout lazyLoadPbl;
	/**
	 * Set true by searchChannels so its task shows a blocking spinner, and false by scrolling so
	 * pages load with only the footer bar; the task reads it in both onPreExecute and
	 * onPostExecute.
	 */
	private boolean requiredPb = false;
	/**
	 * The last task started; scrolling checks its status so no second page request starts while
	 * one is running.
	 */
	private ChannelSearchTask searchTask;
	/**
	 * Token for the next page from the last response; null or empty means there are no further
	 * pages, which stops the scroll listener from fetching.
	 */
	private String nextPageToken;
	private ChannelSearchAdapter adapter;
	public ImageLoader imageLoader;
	private String searchStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			setContentView(R.layout.channel_search_result);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			listView = (ListView) findViewById(R.id.chanelList);
			searchBtn = (Button) findViewById(R.id.searchbtn);
			searchEt = (EditText) findViewById(R.id.searchet);

			// The keyboard's search key takes the same path as the search button.
			searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {

					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {

						searchAction(searchBtn);
						handled = true;
					}

					return handled;
				}

			});

			imageLoader = new ImageLoader(
					ChannelSearchResultActivity.this);

			// After recreation the search text, the rows and the page token are restored, so the
			// list and its paging go on where they were.
			if (savedInstanceState != null) {

				searchStr = savedInstanceState.getString("channelname");
				chanelList = (ArrayList<Channel>) savedInstanceState.getSerializable("channels");
				nextPageToken = savedInstanceState.getString("nextPageToken");

			} else {

				if (getIntent() != null && getIntent().getExtras() != null) {

					chanelList = (ArrayList<Channel>) getIntent()
							.getSerializableExtra("channels");
					nextPageToken = getIntent().getStringExtra("nextPageToken");
					searchStr = getIntent().getStringExtra("channelname");
				}

			}

			searchEt.setText(searchStr);

			lazyLoadPbl = (LinearLayout) findViewById(R.id.lazyloadPbl);

			adapter = new ChannelSearchAdapter(
					ChannelSearchResultActivity.this,
					R.layout.chanel_search_result_row, chanelList);
			listView.setAdapter(adapter);
			// A page is fetched only once the user scrolls near the end of the list, so the first
			// page comes from the intent or saved state.
			listView.setOnScrollListener(new EndlessScrollListener());

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// The tapped row's channel goes back to the starting activity as the
						// result, and this screen closes.
						Channel c = chanelList.get(position);
						Intent in = new Intent();
						in.putExtra("channel", c);
						setResult(RESULT_OK, in);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Builds the channel search URL: first=true asks for the first page, otherwise the stored
	 * nextPageToken is added as pageToken. Each page asks for at most 50 channels, with only the
	 * id, title and default thumbnail of each, plus the total count.
	 */
	private String getChannelsUrl(boolean first) {

		String url = "https://www.googleapis.com/youtube/v3/search?q="
				+ Uri.encode(searchStr)
				+ "&part=snippet&fields=nextPageToken,pageInfo(totalResults),items(snippet(channelId,title,thumbnails(default)))&type=channel&maxResults=50&key=YOUR_API_KEY";

		try {

			if (!first) {

				url = "https://www.googleapis.com/youtube/v3/search?q="
						+ Uri.encode(searchStr)
						+ "&part=snippet&fields=nextPageToken,pageInfo(totalResults),items(snippet(channelId,title,thumbnails(default)))&type=channel&maxResults=50&key=YOUR_API_KEY"
						+ "&pageToken="+nextPageToken;
			}

			// The search text is encoded above, so "&", "#" or "=" in it stay part of q
			url = new URL(url).toURI().toURL().toString();

		} catch (Exception e) {

			e.printStackTrace();
			// A URL that fails to parse gives an empty string instead of an exception.
			url = "";
		}

		return url;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("channelname", searchStr);
		// A copy, since onDestroy clears the list itself.
		outState.putSerializable("channels", new ArrayList<Channel>(chanelList));
		outState.putString("nextPageToken", nextPageToken);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Frees the images cached by the loader and the rows when the screen is destroyed.
		try {

			if (imageLoader != null) {

				imageLoader.clearCache();
			}

			if (chanelList != null) {

				chanelList.clear();
			}
			
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Inflates a row only when no recycled view is given, then fills in the name, the video and
	 * subscriber counts, and the logo through the shared imageLoader.
	 */
	private class ChannelSearchAdapter extends ArrayAdapter<Channel> {

		private LayoutInflater inflater = null;
		private ArrayList<Channel> channelsList;

		public ChannelSearchAdapter(Context context, int textViewResourceId,
				ArrayList<Channel> objects) {
			super(context, textViewResourceId, objects);

			channelsList = objects;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View v = convertView;
			try {
				if (convertView == null) {
					v = inflater.inflate(R.layout.chanel_search_result_row,
							parent, false);
				}

				Channel c = channelsList.get(position);

				TextView name = (TextView) v.findViewById(R.id.chnameid);
				// Titles are parsed as HTML, so entities in them such as &amp; show as their
				// characters.
				name.setText(Html.fromHtml(c.getName()));

				TextView stats = (TextView) v.findViewById(R.id.stats);
				stats.setText("Videos: " + c.getVideosCount() + "   "
						+ "Subscribers:" + c.getSubsribers());

				ImageView logoimg = (ImageView) v.findViewById(R.id.chlogo);

				imageLoader.DisplayImage(c.getLogo_url(), logoimg);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}
	}

	/**
	 * Fetches one page of results off the main thread and applies it on the main thread; success
	 * and msg carry the outcome from doInBackground to onPostExecute. The scroll listener sets
	 * islazyPbVisible so the footer bar is hidden when the task ends.
	 */
	private class ChannelSearchTask extends
			AsyncTask<String, Void, ChannelSearchResults> {
		private ProgressDialog dialog;
		private final String TAG = ChannelSearchTask.class.getSimpleName();
		private boolean success = false;
		private String msg = "";
		public boolean islazyPbVisible = false;

		@Override
		protected ChannelSearchResults doInBackground(String... params) {
			BufferedReader in = null;
			ChannelSearchResults csr = null;
			try {
				HttpClient client = MangoSingleton.getInstance().getHttpClient();
				HttpGet request = Util.createHttpGet();
				request.setURI(new URI(params[0]));
				if (Constants.IS_DEV) {
					Log.i(TAG, "######Channle search Request URL IS:" + params[0]);
				}
				HttpResponse response = client.execute(request);
				in = Util.getBufferedReader(response);

				// The whole body is read before the status is checked, so in dev builds it is
				// logged even for an error response.
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}

				String page = sb.toString();

				if (Constants.IS_DEV) {
					Log.i(TAG, "Channel Search Response is:" + page);
				}

				// A non-200 status gives a generic message and a null result; a 200 body is parsed
				// and then passed through Util.getChannelStatistics before it is returned.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					success = false;
					msg = "Unknown error occured. Please try again.";
				} else {
					success = true;
					csr = JsonParsingHelper.parseChannelSearchResults(page);
					csr = Util.getChannelStatistics(csr);
				}
			} catch (Exception e) {

				e.printStackTrace();
				success = false;

				// Any exception, from the network or from parsing, ends here; the message depends
				// on whether the device is online at that moment.
				if (!Util.isInternetOn(ChannelSearchResultActivity.this)) {

					msg = "You do not have internet connection at the moment. Please try again.";
				} else {

					msg = "Server is not responding. Please try again later.";
				}

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return csr;
		}

		@Override
		protected void onPreExecute() {
			try {
				// Only a new search shows the modal spinner; paging uses the footer bar instead.
				if (requiredPb) {
					dialog = new ProgressDialog(
							ChannelSearchResultActivity.this);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage("Please wait...");
					dialog.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(ChannelSearchResults csr) {

			try {

				super.onPostExecute(csr);

				if (requiredPb) {
					dialog.dismiss();

				}

				if (success) {
					// Rows are appended, not replaced, so after two pages of 50 the list holds 100
					// rows; the new token replaces the old one.
					if (csr != null && csr.getChannels() != null
							&& csr.getTotalResults() > 0
							&& listView != null) {

						chanelList.addAll(csr.getChannels());
						nextPageToken = csr.getNextPageToken();

						if (Constants.IS_DEV) {
							Log.i(TAG,
									"List size is:"
											+ chanelList.size());
						}
						adapter.notifyDataSetChanged();
					} else if (csr.getTotalResults() == 0) {

						Toast.makeText(ChannelSearchResultActivity.this,
								"No Channels found for '" + searchStr + "'.",
								Toast.LENGTH_LONG).show();
					}
				} else {

					Toast.makeText(ChannelSearchResultActivity.this, msg,
							Toast.LENGTH_LONG).show();

				}

				// Hides the footer bar that the scroll listener showed before starting this task.
				if (islazyPbVisible) {

					lazyLoadPbl.setVisibility(View.GONE);
				}
				
				
				

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * A dropped task closes what it showed, as onPostExecute would have.
		 */
		@Override
		protected void onCancelled() {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (islazyPbVisible) {
				lazyLoadPbl.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Requests the next page when the user scrolls within visibleThreshold rows of the end.
	 * loading starts true and turns false only once the row count grows past previousTotal, so at
	 * most one request is made for each growth of the list. searchChannels sets a fresh listener
	 * for each search, so this state starts over.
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
				// While loading, wait for rows to arrive: with previousTotal 0 and 50 rows loaded,
				// loading ends and previousTotal becomes 50.
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}
			// Example: 50 rows, 10 visible, first visible row 35 gives 50 - 10 = 40 <= 35 + 5 =
			// 40, so the next page is requested.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

				// Set before the checks below, so if the request is skipped (task still running,
				// no token, or offline), nothing more is requested until the row count grows.
				loading = true;

				String url = getChannelsUrl(false);

				if (Util.isInternetOn(ChannelSearchResultActivity.this)) {

					if (searchTask != null
							&& searchTask.getStatus() != AsyncTask.Status.FINISHED) {

						if (Constants.IS_DEV) {
							Log.i(getClass().getSimpleName(),
									"Previous Channel request is not yet complete @@@@@@@@@@@");
						}

					} else {
						
						// A null or empty token means the last page was reached.
						if (nextPageToken != null && ! nextPageToken.isEmpty()) {
							
							lazyLoadPbl.setVisibility(View.VISIBLE);
							// Cleared so this paging task uses the footer bar and not the dialog.
							requiredPb = false;
							searchTask = new ChannelSearchTask();
							searchTask.islazyPbVisible = true;
							searchTask.execute(url);
							if (Constants.IS_DEV) {
								Log.i(getClass().getSimpleName(),
										"New SearchChannels request started");
							}
						}else {
							
							if (Constants.IS_DEV) {
								Log.i(getClass().getSimpleName(),
										"PageToken is empty. End of Search Channels reached");
							}
						}
						

					}
				} else {

					Toast.makeText(
							ChannelSearchResultActivity.this,
							"You do not have internet connection at the moment. Please try again.",
							Toast.LENGTH_LONG).show();

				}

			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}

	private void searchChannels(String channelName) {

		try {
			// Text made only of spaces counts as empty and only shows a toast.
			if (channelName.trim().length() == 0) {

				Toast.makeText(ChannelSearchResultActivity.this,
						"Please enter a valid channel name.", Toast.LENGTH_LONG)
						.show();

			} else {

				searchStr = channelName;
				// The rows are cleared at once, so the list is empty until the first page arrives.
				chanelList.clear();
				adapter.notifyDataSetChanged();
				requiredPb = true;
				
				// A new listener resets loading and previousTotal; the old previousTotal would be
				// larger than the emptied list's row count.
				listView.setOnScrollListener(new EndlessScrollListener());

				// A search or page still running is dropped, so its rows do not join the new ones.
				if (searchTask != null) {
					searchTask.cancel(true);
				}
				searchTask = new ChannelSearchTask();
				searchTask.execute(getChannelsUrl(true));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Called by the keyboard's search action with the search button; hides the keyboard, then
	 * searches for the trimmed text.
	 */
	public void searchAction(View v) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);

			String str = searchEt.getText().toString().trim();

			searchChannels(str);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
