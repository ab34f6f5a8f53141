/*
 * Shows one channel's screen. The channel key and a serialized Channel come from restored state or
 * from the launching intent's extras, and the Channel's name becomes the action bar title.
 * FetchChannelInfoAsyncTask then runs getChannelInfo off the UI thread to query two remote JSON
 * feeds, and copies the fetched fields into that same channel object, which the info dialog reads
 * later. The search box starts SearchResultActivity with the name, key and query, and activity
 * results are passed on to the videos and playlists fragments.
 */
package com.gardadex.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardadex.lazyload.ImageLoader;
import com.gardadex.model.Channel;
import com.gardadex.util.Constants;
import com.gardadex.util.JsonParsingHelper;
import com.gardadex.util.Util;
import com.solmetia.mychannels.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ChannelContentActivity extends BaseAdActivity {

	private static final String TAG = ChannelContentActivity.class
			.getSimpleName();

	/**
	 * Key put into both feed queries and into search; it is saved across recreation together with
	 * the channel.
	 */
	private String channelKey;
	private Channel channel;
	public ImageLoader imageLoader;

	private MenuItem searchMenuItem;
	private DownloadImageTask imageTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			imageLoader = new ImageLoader(getApplicationContext());
			setContentView(R.layout.channel_content);
			// Saved state is read before the intent, so a recreated activity uses the values
			// written in onSaveInstanceState rather than the launch extras.
			if (savedInstanceState != null) {
				channelKey = savedInstanceState.getString("channel");
				channel = (Channel) savedInstanceState.getSerializable("channelobj");
			} else {
				if (getIntent() != null) {
					channelKey = getIntent().getStringExtra("channel");
					channel = (Channel) getIntent().getSerializableExtra("channelobj");
				}
			}
			// When no Channel object arrived, the title is left unset here.
			if(channel != null) {
				getSupportActionBar().setTitle(channel.getName());
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// The fetch runs on every creation, including recreation after saved state, and shows
			// a spinner until it finishes.
			new FetchChannelInfoAsyncTask().execute();
			Log.i(TAG, "#### Channel Key:" + channelKey + "       Channel object:" + channel);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Used by the query listener to collapse the search item after a submit.
	 */
	public MenuItem getSearchMenuItem() {
		return searchMenuItem;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.chanelcontent_menuoptions, menu);
			// The search item's action view must be a support SearchView, because the listener
			// below is attached to it.
			searchMenuItem = menu.findItem(R.id.search);
			SearchView searchView = (SearchView) MenuItemCompat
					.getActionView(searchMenuItem);
			searchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

						@Override
						public boolean onQueryTextSubmit(String query) {
							Log.i(TAG, "Search Query is:" + query);
							// Without a connection only a toast is shown, and the search view
							// stays open with the query still in it.
							if (Util
									.isInternetOn(ChannelContentActivity.this)) {
								Intent in = new Intent(
										ChannelContentActivity.this,
										SearchResultActivity.class);
								in.putExtra("name", channel.getName());
								in.putExtra("channelname", channelKey);
								in.putExtra("query", query);
								startActivity(in);
								// After the launch, the search view is collapsed and its text
								// cleared, so coming back shows an empty, closed box.
								MenuItem searchItem = getSearchMenuItem();
								if (searchItem != null) {
									MenuItemCompat.collapseActionView(searchItem);
									((SearchView) MenuItemCompat
											.getActionView(searchItem))
											.setQuery("", false);
								}
							} else {
								Toast.makeText(
										ChannelContentActivity.this,
										"You do not have internet connection at the moment. Please try again.",
										Toast.LENGTH_LONG).show();
							}
							// Returning false leaves the SearchView's default submit handling in
							// place.
							return false;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							return false;
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public Channel getChannel() {
		return channel;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			// Only logs the key and object read from getIntent(); the activity's own fields are
			// not changed here.
			if (getIntent() != null) {
				String channelKey = getIntent().getStringExtra("channel");
				Channel channel = (Channel) getIntent().getSerializableExtra("channelobj");
				Log.e(TAG, "####onNewIntent called. Channel Key:" + channelKey + "       Channel object:" + channel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class FetchChannelInfoAsyncTask extends AsyncTask<Void, Void, Channel> {
		/**
		 * Bound to the activity when the task object is built, before execute is called.
		 */
		private ProgressDialog dialog = new ProgressDialog(ChannelContentActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				super.onPreExecute();
				dialog.setMessage("Please wait...");
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Channel c) {
			try {
				super.onPostExecute(c);
				dialog.cancel();
				// Values are copied into the existing object rather than replacing it, so any
				// holder of that reference sees them; if the activity had no channel, the fetched
				// result is dropped.
				if (channel != null) {
					channel.setDesCription(c.getDesCription());
					channel.setSubsribers(c.getSubsribers());
					channel.setVideoViews(c.getVideoViews());
					channel.setVideosCount(c.getVideosCount());
					channel.setLogo_url(c.getLogo_url());
					channel.setName(c.getName());

					imageLoader.DisplayImage(channel.getLogo_url(), null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Channel doInBackground(Void... params) {
			// A failure in the fetch leaves null as the task result.
			Channel c = null;
			try {
				c = getChannelInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return c;
		}
	}

	/**
	 * Makes two blocking GET requests on one client. The first searches channels for channelKey,
	 * limited to one entry with selected fields, and is parsed into a Channel. The second asks the
	 * videos feed for only the total result count for that author. Returns null if any step
	 * throws, including building a URI from a key that holds characters not allowed in a URI.
	 */
	private Channel getChannelInfo() {
		Channel channel = null;
		BufferedReader reader = null, countBuffer = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI(
					"https://gdata.youtube.com/feeds/api/channels?q="
							+ channelKey
							+ "&start-index=1&max-results=1&v=2&alt=json"
							+ "&fields=entry(title,summary,yt:channelId,yt:channelStatistics,author,media:thumbnail(@url),gd:feedLink(@countHint))"));

			HttpResponse response = client.execute(request);
			 reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));

			StringBuffer sb = new StringBuffer("");
			String line = "";
			// readLine strips line endings, so each line is rejoined with the platform separator
			// before parsing.
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line + NL);
			}

			String page = sb.toString();
			// Raw responses are logged only when Constants.IS_DEV is set.
			if(Constants.IS_DEV) Log.i(TAG, "Response is:" + page);
			channel = JsonParsingHelper.parseChannel(page);

			request = new HttpGet();
			request.setURI(new URI(
					"https://gdata.youtube.com/feeds/api/videos?author="
							+ channelKey
							+ "&start-index=1&max-results=1&v=2&alt=json&fields=openSearch:totalResults"));

			response = client.execute(request);
			countBuffer = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));

			StringBuffer countsb = new StringBuffer("");
			String countline = "";
			NL = System.getProperty("line.separator");
			while ((countline = countBuffer.readLine()) != null) {
				countsb.append(countline + NL);
			}

			String countpage = countsb.toString();
			if(Constants.IS_DEV) Log.i(TAG, "Response is:" + countpage);
			int count = JsonParsingHelper.retrieveVideoCount(countpage);
			// The count from the second request replaces whatever video count the first response
			// gave.
			channel.setVideosCount(count);
			if(Constants.IS_DEV) Log.i(TAG, "Channel:" + channel);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			// close the reader of the latest request
			BufferedReader current = countBuffer != null ? countBuffer : reader;
			if (null != current) {
				try {
					current.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return channel;
	}

	/**
	 * A Facebook login that a share in a grid started comes back to this
	 * activity; each grid hands it on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both fragments must be present in the layout. The result goes to the videos fragment
		// first, then to the playlists fragment.
		super.onActivityResult(requestCode, resultCode, data);
		getSupportFragmentManager().findFragmentById(R.id.videos_fragment)
				.onActivityResult(requestCode, resultCode, data);
		getSupportFragmentManager().findFragmentById(R.id.playlists_fragment)
				.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// A running image task is cancelled with interruption allowed, and the loader's cache
			// is cleared as the activity is destroyed.
			if (imageTask != null
					&& imageTask.getStatus() == AsyncTask.Status.RUNNING) {
				imageTask.cancel(true);
			}
			if (imageLoader != null) {
				imageLoader.clearCache();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(Constants.IS_DEV) Log.i(TAG, "onSaveInstanceState() called");
		// Written under the same keys that onCreate reads from saved state, so on recreation the
		// intent is not consulted.
		savedInstanceState.putSerializable("channelobj", channel);
		savedInstanceState.putString("channel", channelKey);
	}

	public void backBtnClicked(View v) {
		try {
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills channel_info_dialog from the current channel, so what it shows depends on timing.
	 * After the fetch it shows the refreshed details; before that, only what the intent carried.
	 * Name and description are rendered as HTML, and the logo is loaded into the dialog's image
	 * view.
	 */
	public void infoBtnClicked(View v) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			final View view=inflater.inflate(R.layout.channel_info_dialog, null);
			final ImageView logoImgView = (ImageView)view.findViewById(R.id.logoImg);
			TextView titleTv = (TextView)view.findViewById(R.id.chtitle);
			TextView descTv = (TextView)view.findViewById(R.id.chdesc);
			TextView subCntTv = (TextView) view.findViewById(R.id.subid);
			TextView viewsTv = (TextView)view.findViewById(R.id.viewsid);
			TextView videosTv = (TextView)view.findViewById(R.id.videosid);
			
			titleTv.setText(Html.fromHtml(channel.getName()));
			descTv.setText(Html.fromHtml(channel.getDesCription()));
			subCntTv.setText(channel.getSubsribers()+"");
			viewsTv.setText(channel.getVideoViews()+"");
			videosTv.setText(channel.getVideosCount()+"");
			if (Constants.IS_DEV) Log.i(TAG,"Logo image URL: "+channel.getLogo_url());
			imageLoader.DisplayImage(channel.getLogo_url(), logoImgView);
			builder.setView(view)
			// Add action buttons
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
