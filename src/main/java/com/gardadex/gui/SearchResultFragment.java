/*
 * Runs a keyword search for videos inside one channel and pages the results into the grid that
 * BaseVideosFragment provides. The channel and query come from the host activity's intent when the
 * view is created, or from refresFragment when a new search replaces the current one. Both paths
 * normalise the query the same way. getVideosUrl builds each request from the shared paging state
 * (pageToken, maxResultsPerReq). A fresh SearchVideosTask fetches and parses each page, then
 * appends it on the UI thread and stores the next page token for the following request.
 */
package com.gardadex.gui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gardadex.core.FetchTask;
import com.gardadex.core.MangoSingleton;
import com.gardadex.model.VideoPageResults;
import com.gardadex.util.Constants;
import com.gardadex.util.JsonParsingHelper;
import com.gardadex.util.Util;
import com.solmetia.mychannels.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class SearchResultFragment extends BaseVideosFragment{
	private static final String TAG=SearchResultFragment.class.getSimpleName();
	private String chname;
	private String searchQuery;
	private String formatedQuery;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try
		{
			Bundle b=getArguments();
			if(getActivity().getIntent()!=null)
			{
				chname=(String)(getActivity().getIntent().getSerializableExtra("channelname"));
				searchQuery=(String)(getActivity().getIntent().getSerializableExtra("query"));
			}
			else if(b!=null)
			{
				chname=(String)(getActivity().getIntent().getSerializableExtra("channelname"));
				searchQuery=(String)(getActivity().getIntent().getSerializableExtra("query"));

			}
			// Normalising the query: "  red  cars " trims to "red  cars". Each run of spaces then
			// becomes one comma, giving "red,cars", and UTF-8 URL encoding yields "red%2Ccars" for
			// the q parameter.
			searchQuery=searchQuery.trim();
			searchQuery=searchQuery.replaceAll(" +", ",");
			formatedQuery=URLEncoder.encode(searchQuery, "utf-8");
			fragmentType= FTYPE.SEARCH;
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Any failure above, including a missing query (trim on null throws), ends here and
		// returns no view.
		return null;
	}
	
	
	/**
	 * Starts a new search in place. The query is normalised as in onCreateView, and the paging
	 * state and shown list are reset to the first page. The first request is sent only when the
	 * device is online; otherwise the full-screen refresh button replaces the progress bar.
	 */
	public void refresFragment(String ch,String query)
	{
		try
		{
			chname=ch;
			searchQuery=query;
			
			searchQuery=searchQuery.trim();
			searchQuery=searchQuery.replaceAll(" +", ",");
			formatedQuery=URLEncoder.encode(searchQuery, "utf-8");
			
			// With videosStartIndex at 0 and pageToken null, getVideosUrl builds a first-page
			// request and onPostExecute treats the reply as the first page.
			videosStartIndex=0;
			pageToken=null;
			maxResultsPerReq=getActivity().getResources().getInteger(R.integer.videosperrequest);
			clearImageLoader();
			if(videosList!=null)
			{
				videosList.clear();
				if(videosAdapter!=null)
					videosAdapter.notifyDataSetChanged();
			}
			videosGridView.setOnScrollListener(new EndlessScrollListener());
			pb.setVisibility(View.VISIBLE);
			refreshBtn.setVisibility(View.GONE);
			// createNewFetchTask runs before every execute, so each request gets its own
			// SearchVideosTask.
			createNewFetchTask();
			String url=getVideosUrl();
			if(Util.isInternetOn(getActivity()))
				videosTask.execute(url);
			else
			{
				Toast.makeText(getActivity(), "You do not have internet connection at the moment. Please try again.", Toast.LENGTH_LONG).show();
				refreshBtn.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public String getVideosUrl() {
		String url=null;
		String urlWithPagetoken=null;
		if(pageToken==null)
			url="https://www.googleapis.com/youtube/v3/search?&part=snippet&order=date&type=video&fields=nextPageToken,pageInfo(totalResults),items(id(videoId),snippet(title,description,thumbnails(medium(url)),publishedAt))&channelId=" +
				 chname + "&maxResults=" + maxResultsPerReq + 
				 "&q=" + formatedQuery+
				 "&key=YOUR_API_KEY";
		else{
			urlWithPagetoken ="https://www.googleapis.com/youtube/v3/search?&part=snippet&order=date&type=video&fields=nextPageToken,pageInfo(totalResults),items(id(videoId),snippet(title,description,thumbnails(medium(url)),publishedAt))&channelId=" +
			 chname + "&maxResults=" + maxResultsPerReq + 
			 "&q=" + formatedQuery+
			 "&key=YOUR_API_KEY"+"&pageToken="+pageToken;		
		}
		url=(pageToken==null)?url:urlWithPagetoken;
		return url;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try{
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveInstanceState() called");
		outState.putSerializable("channelname", chname);
		outState.putSerializable("query", searchQuery);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public void createNewFetchTask() {
		try
		{
			videosTask= new SearchVideosTask();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Fetches one results page. doInBackground records success and a user-facing msg in fields
	 * that onPostExecute reads on the UI thread after it returns.
	 */
	private class SearchVideosTask extends FetchTask{
		private  final String TAG=SearchVideosTask.class.getSimpleName();
		private boolean success=false;
		private String msg="";
		@Override
		protected VideoPageResults doInBackground(String... params) {
			URI url=null;
			BufferedReader reader = null;
			HttpClient httpClient = null;
			VideoPageResults pres=null;
			try
			{
				if(Util.isInternetOn(getActivity()))
				{
				httpClient = MangoSingleton.getInstance().getHttpClient();
				HttpGet get = Util.createHttpGet();
				url = new URI(params[0]);
				get.setURI(url);
				if(Constants.IS_DEV)
					Log.i(TAG, "######Play list Info Request URL IS:" + params[0]);
				HttpResponse response = httpClient.execute(get);
				reader = Util.getBufferedReader(response);
				StringBuffer buffer = new StringBuffer("");
				String line = null;
				String NL = System.getProperty("line.separator");
				// The whole body is read before the status is checked, so it is also logged for
				// failed replies.
				while ((line = reader.readLine()) != null) {
					buffer.append(line + NL);
				}
				String str = buffer.toString();
				if (Constants.IS_DEV)
					Log.i(TAG, "Play list Info Response is:" + str);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {//success
					success=true;
					// On HTTP 200 the raw JSON is stored in the private "myprefs" file under "str"
					// before parsing. parseSearchResults builds the page, and the page that
					// getVideoDurations returns is the one delivered.
					SharedPreferences pref = getActivity().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("str", str); 
					edit.commit();
					
					pres=JsonParsingHelper.parseSearchResults(str);
					
					Log.i(TAG, "@@@@@@ Search result. Next Page token:"+pres.getNextPageToken());
					
					pres=getVideoDurations(pres);
				}
				else
				{
					success=false;
					msg="Unknown error occured. Please try again.";
				}
				}
				else
				{
					success=false;
					msg="You do not have internet connection at the moment. Please try again.";
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				success=false;
				pres=null;
				// The message depends on a fresh connectivity check: offline reports no
				// connection, otherwise the server is reported as not responding.
				if(!Util.isInternetOn(getActivity()))
				msg="You do not have internet connection at the moment. Please try again.";
				else
					msg="Server is not responding. Please try again later.";
			}
			finally{
				// The reader is closed on every path. The client comes from MangoSingleton and is
				// not shut down here.
				if (reader != null){
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			return pres;
		}
		@Override
		protected void onPostExecute(VideoPageResults result) {
			try
			{
				super.onPostExecute(result);
				pb.setVisibility(View.GONE);
				// There are three outcomes. A non-empty page is appended and its next token kept
				// for the next getVideosUrl call. An empty page shows the no-match message only on
				// the first page. A failure shows msg with the full refresh button on the first
				// page, or with the bottom one on later pages.
				if(success)
				{
					if(result!=null && result.getVidoes()!=null && videosGridView!=null)
					{
						if(result.getVidoes().size()>0)
						{
							refreshBtn.setVisibility(View.GONE);
							videosList.addAll(result.getVidoes());
							pageToken=result.getNextPageToken();
							if(Constants.IS_DEV)
								Log.i(TAG, "List size is:"+videosList.size());
							videosAdapter.notifyDataSetChanged();
						}
						else
						{
							if(videosStartIndex==0)
							{
								refreshBtn.setVisibility(View.GONE);
								Toast.makeText(getActivity(), "This channel has no content that matched the search.", Toast.LENGTH_LONG).show();
							}
						}
					}
					else if(result==null && videosStartIndex==0)
					{
						refreshBtn.setVisibility(View.VISIBLE);
						Toast.makeText(getActivity(), "Failed to load the search videos. Please try again later.", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					if(videosStartIndex==0)
						refreshBtn.setVisibility(View.VISIBLE);
					else
					{
						bottomRefreshBtn.setVisibility(View.VISIBLE);
						lazyLoadPbl.setVisibility(View.GONE);
					}
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
				// The lazy-load spinner is hidden whatever the outcome whenever islazyPbVisible is
				// set.
				if(islazyPbVisible)
					lazyLoadPbl.setVisibility(View.GONE);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
