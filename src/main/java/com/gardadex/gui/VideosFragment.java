/*
 * Shows a YouTube channel's uploaded videos page by page, on top of BaseVideosFragment, which
 * holds the list, adapter, page token and progress and refresh views. onCreateView reads the
 * channel key and Channel before delegating to the base view; getVideosUrl builds the
 * playlistItems request and createNewFetchTask supplies FetchChannelVideosTask. When the uploads
 * playlist id is still unknown, that task first asks the channels endpoint for it, stores it on
 * the Channel, saves the Channel through PersistManager and broadcasts the change, then fetches
 * and parses the page. onPostExecute appends the page to the shared list, keeps the next page
 * token and switches the progress, refresh and retry views.
 */
package com.gardadex.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gardadex.core.FetchTask;
import com.gardadex.core.MangoSingleton;
import com.gardadex.model.Channel;
import com.gardadex.model.VideoPageResults;
import com.gardadex.persist.PersistManager;
import com.gardadex.util.Constants;
import com.gardadex.util.ISO8601;
import com.gardadex.util.JsonParsingHelper;
import com.gardadex.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class VideosFragment extends BaseVideosFragment{
	
	private static final String TAG = VideosFragment.class.getSimpleName();
	
	private Channel channel;
	private String channelKey;
	
	/**
	 * This is the uploads playlistId for the channel
	 */
	private String uploadsPlaylistId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		try{
			Bundle b = getArguments();
			// The arguments bundle is read only when the activity has no intent.
			if(getActivity().getIntent() != null){
				channelKey =  getActivity().getIntent().getStringExtra("channel");
				channel = (Channel) getActivity().getIntent().getSerializableExtra("channelobj");
			}else if(b!=null){
				channelKey =  b.getString("channel");
				channel = (Channel) b.getSerializable("channelobj");
			} 
			// onPostExecute checks this type before saving the channel's last video time.
			fragmentType = FTYPE.VIDEO;
			// Leaving the id null makes the fetch task look it up from channelKey before loading
			// videos.
			if(channel != null)
				uploadsPlaylistId = channel.getUploadsPlaylistId();
			return super.onCreateView(inflater, container, savedInstanceState);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try{
			super.onSaveInstanceState(outState);
			if(Constants.IS_DEV)
				Log.i(TAG, "onSaveInstanceState() called");
			// Stored under the same keys that onCreateView reads from the arguments bundle.
			outState.putSerializable("channel", channelKey);
			outState.putSerializable("channelobj", channel);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public String getVideosUrl() {
		// The first page has no pageToken; later requests append the token from the previous
		// response. The fields parameter limits the response to the next token, the total count,
		// and each item's title, description, medium thumbnail, publish time and video id.
		if(pageToken == null){
			return
		 "https://www.googleapis.com/youtube/v3/playlistItems?&part=snippet&fields=nextPageToken,pageInfo(totalResults),items(snippet(title,description,thumbnails(medium(url)),publishedAt,resourceId(videoId)))&maxResults="+maxResultsPerReq+"&playlistId="+uploadsPlaylistId+"&key=YOUR_YOUTUBE_API_KEY";

		}else{
            return
		 "https://www.googleapis.com/youtube/v3/playlistItems?&part=snippet&fields=nextPageToken,pageInfo(totalResults),items(snippet(title,description,thumbnails(medium(url)),publishedAt,resourceId(videoId)))&maxResults="+maxResultsPerReq+"&playlistId="+uploadsPlaylistId+"&key=YOUR_YOUTUBE_API_KEY&pageToken="+pageToken;			
		}
	}
	
	@Override
	public void createNewFetchTask(){
		try{
			// Each call stores a fresh task in the base class's videosTask field.
			videosTask = new FetchChannelVideosTask();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * This is a child class of FetchTask, which is used to fetch the channel videos from server
	 *
	 */
	private class FetchChannelVideosTask extends FetchTask{
		
		 private final String TAG = FetchChannelVideosTask.class.getSimpleName();
		 /**
		  * success and msg carry the outcome from doInBackground to onPostExecute, where msg
		  * becomes the toast text on failure.
		  */
		 private boolean success=false;
		 private String msg = "";
		 
		@Override
		protected VideoPageResults doInBackground(String... urls) {
			BufferedReader in = null;
			try {
				// Checked first so the user gets the no-connection message without a network
				// attempt.
				if(!Util.isInternetOn(getActivity())){
					success = false;
					msg = "You do not have internet connection at the moment. Please try again.";
					return null;
				}
				// The channel lookup runs only while the id is unknown; once it has been found and
				// saved on the Channel, later pages skip it.
				if(uploadsPlaylistId == null){
					//Get playlist id
					HttpClient client = MangoSingleton.getInstance().getHttpClient();
					HttpGet request = Util.createHttpGet(); 
					URI uri = Util.getEncodedUrl("https://www.googleapis.com/youtube/v3/channels?part=contentDetails&id="+channelKey+"&key=YOUR_YOUTUBE_API_KEY");
					request.setURI(uri);
					if(Constants.IS_DEV)
						Log.i(TAG, "######Videos playlistid Request URL IS:"+uri.toString());
					// A failure here is only logged; the videos request below still runs if the id is known
					try{
						HttpResponse response = client.execute(request);
						in = Util.getBufferedReader(response);
						StringBuffer sb = new StringBuffer("");
						String l = "";
						String nl = System.getProperty("line.separator");
						// The whole body is read line by line before the status code is checked.
						while ((l = in.readLine()) != null) {
							sb.append(l + nl);
						}
						String page = sb.toString();
						if(Constants.IS_DEV)
							Log.i(TAG, "Videos playlistid Response is:" + page);
						int statusCode = response.getStatusLine().getStatusCode();
						// success is set before parsing; if parsing then throws, the inner catch
						// only prints it, and with the id still null the method falls through to
						// return null while success stays true.
						if (statusCode == HttpStatus.SC_OK) {
							success = true;
							JSONObject jg = new JSONObject(page);
							JSONArray ja = jg.getJSONArray("items");
							// Only the first item is used, which is the channel matching
							// channelKey; an empty items array throws into the inner catch.
							JSONObject channel = ja.getJSONObject(0);
							// Read from contentDetails.relatedPlaylists.uploads, then copied onto
							// the Channel so that it is saved with it and later fetches skip this
							// lookup.
							uploadsPlaylistId = channel.getJSONObject("contentDetails").getJSONObject("relatedPlaylists").optString("uploads");
							VideosFragment.this.channel.setUploadsPlaylistId(uploadsPlaylistId);
							PersistManager pm = new PersistManager(getActivity());
							pm.updateChannel(VideosFragment.this.channel);
							pm.closeDB();
							// The action is the package name plus ".chupdate"; the extras carry
							// the channel id and its new playlist id.
							Intent i = new Intent(getActivity().getPackageName()+".chupdate");
							i.putExtra("chid", VideosFragment.this.channel.getId());
							i.putExtra("plid", VideosFragment.this.channel.getUploadsPlaylistId());
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
							// The URL passed in was built without a playlist id, so it is rebuilt
							// now that uploadsPlaylistId is set.
							urls[0] = getVideosUrl();
						}else{
							success = false;
							msg = "Unknown error occured. Please try again.";
							return null;
						}
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						if(in != null)
							in.close();
					}
				}
				
				// Still null only when the lookup failed inside the inner catch, in which case the
				// method returns null from its last line.
				if(uploadsPlaylistId != null){
					HttpClient client = MangoSingleton.getInstance().getHttpClient();
					HttpGet request = Util.createHttpGet(); 
					URI uri = Util.getEncodedUrl(urls[0]);
					request.setURI(uri);
					if(Constants.IS_DEV)
						Log.i(TAG, "######Videos Request URL IS:"+uri.toString());
					HttpResponse response = client.execute(request);
					in = Util.getBufferedReader(response);
					StringBuffer sb = new StringBuffer("");
					String l = "";
					String nl = System.getProperty("line.separator");
					while ((l = in.readLine()) != null) {
						sb.append(l + nl);
					}
					String page = sb.toString();
					if(Constants.IS_DEV)
						Log.i(TAG, "Video Response is:" + page);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						success = true;
						// The parsed page then goes through getVideoDurations before it is
						// returned.
						VideoPageResults vpr = JsonParsingHelper.parseVideosV3(page);
						vpr = getVideoDurations(vpr);
						return vpr;
					}else{
						success = false;
						msg = "Unknown error occured. Please try again.";
						return null;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				success = false;
				// Connectivity is checked again to choose between the no-connection and the server
				// message.
				if(!Util.isInternetOn(getActivity()))
					msg = "You do not have internet connection at the moment. Please try again.";
				else
					msg = "Server is not responding. Please try again later.";
				return null;
			}finally {
				// The reader is closed on every return path, including the early returns inside
				// the try.
				if(in != null){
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
				// The progress bar is hidden for every outcome.
				pb.setVisibility(View.GONE);
				if(success){
					if(result!=null && result.getVidoes()!=null && videosGridView!=null){
						if(result.getVidoes().size() > 0){
							refreshBtn.setVisibility(View.GONE);
							// Only on the first page of this fragment type is the first item's ISO
							// 8601 publish time saved as the channel's last video timestamp.
							if(videosStartIndex==0 && fragmentType == FTYPE.VIDEO){
								Channel tc = ((ChannelContentActivity)getActivity()).getChannel();
								if(tc != null){
									tc.setLastVideoTs(ISO8601.toLongTime(result.getVidoes().get(0).getPublishTime()));
									PersistManager pm = new PersistManager(getActivity());
									pm.updateChannel(tc);
									pm.closeDB();
								}
							}
						}else{
							// An empty page shows the refresh button only when nothing has been
							// loaded yet.
							if(videosStartIndex == 0)
								refreshBtn.setVisibility(View.VISIBLE);
						}
						pb.setVisibility(View.GONE);
						// Results are appended to the list the adapter reads, and the stored token
						// drives getVideosUrl; a null token makes the next request build the
						// first-page URL.
						videosList.addAll(result.getVidoes());
						pageToken = result.getNextPageToken();
						if(Constants.IS_DEV)
							Log.i(TAG, "List size is:"+videosList.size());
						videosAdapter.notifyDataSetChanged();
					}else if(result == null && videosStartIndex == 0){
						refreshBtn.setVisibility(View.VISIBLE);
						Toast.makeText(getActivity(), "Unbale to load videos at the moment. Please try again later", Toast.LENGTH_LONG).show();
					}
				}else{
					// On failure the first page shows the full refresh button, while later pages
					// show the bottom retry button and hide the lazy-load spinner.
					if(videosStartIndex==0){
						refreshBtn.setVisibility(View.VISIBLE);
					}else{
						bottomRefreshBtn.setVisibility(View.VISIBLE);
						lazyLoadPbl.setVisibility(View.GONE);
					}
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
					
				}
				// The lazy-load spinner is hidden for every outcome whenever the base class has
				// marked it visible.
				if(islazyPbVisible)
					lazyLoadPbl.setVisibility(View.GONE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
