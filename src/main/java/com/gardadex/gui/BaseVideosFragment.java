/*
 * Shows a grid of videos that are fetched page by page, for subclasses that supply the fetch task
 * through createNewFetchTask and the request URL through getVideosUrl. An AsyncTask can run only
 * once, so every fetch here first calls createNewFetchTask and then executes videosTask.
 * onCreateView starts the first fetch, and EndlessScrollListener starts later ones while pageToken
 * is non-empty. A tap either toggles selection in contextual mode or opens playback. A long press
 * starts an action mode when the supported YouTube app is found, and registers a context menu
 * otherwise. getVideoDurations fills in durations for one page with a single extra HTTP request.
 */
package com.gardadex.gui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gardadex.core.FetchTask;
import com.gardadex.core.MangoSingleton;
import com.gardadex.lazyload.ImageLoader;
import com.gardadex.model.VideoInfo;
import com.gardadex.model.VideoPageResults;
import com.gardadex.util.Constants;
import com.gardadex.util.JsonParsingHelper;
import com.gardadex.util.Util;
import com.solmetia.mychannels.R;

import java.io.BufferedReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public abstract class BaseVideosFragment extends FBShareFragment implements View.OnClickListener,VideoAdapter.PopupOptionsListner{
	
	private static final String TAG=BaseVideosFragment.class.getSimpleName();
	/**
	 * Shared by reference with videosAdapter, so grid positions index this list directly.
	 */
	protected ArrayList<VideoInfo> videosList=new ArrayList<VideoInfo>();
	protected GridView videosGridView;
	protected VideoAdapter videosAdapter;
	protected Button refreshBtn,bottomRefreshBtn;
	/**
	 * Advanced once for each page the scroll listener asks for, even when no request is then sent;
	 * this class never resets or reads it.
	 */
	protected int videosStartIndex=0;
	/**
	 * The default of 50 is overwritten in onCreateView by the videosperrequest integer resource.
	 */
	protected int maxResultsPerReq=50;
	protected ProgressBar pb;
	/**
	 * Read here only: the scroll listener treats null or empty as the end of the available pages.
	 */
	protected String pageToken;
	protected FetchTask videosTask;
	/**
	 * Created on first use in onPopupOptionSelected, then cancelled and set to null in onStop, so
	 * a new one is built after the fragment is stopped.
	 */
	private ProgressDialog pbDialog;
	protected LinearLayout lazyLoadPbl;
	private ImageLoader imageLoader;
	/**
	 * Non-null only while the contextual selection mode is active; onDestroyActionMode sets it
	 * back to null.
	 */
	private ActionMode mActionMode;
	/*Checking for supported youtube player existance*/
	protected boolean isSupportedYoutubeAppExists;
	/**
	 * Each entry's index becomes its menu item id, but onContextItemSelected matches by title
	 * text, so these strings and those comparisons must change together.
	 */
	private String[] menuItems={"Video Information","Share on Facebook"};
	/**
	 * Grid position recorded when the context menu is built; it stays -1 until the first context
	 * menu.
	 */
	private int longpressId=-1;
	
	public enum FTYPE {
		NONE,
		VIDEO,
		PLAYLIST,
		SEARCH,
	}
	
	/**
	 * Starts as NONE; this class never reads or changes it.
	 */
	protected FTYPE fragmentType=FTYPE.NONE;
	
	public abstract void createNewFetchTask();
	public abstract String getVideosUrl();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=null;
		try{
			v=inflater.inflate(R.layout.videos_layout, container,false);	
			maxResultsPerReq=getActivity().getResources().getInteger(R.integer.videosperrequest);
			// Must run before videosTask is used below.
			createNewFetchTask();
			String videoUrl=getVideosUrl();
			refreshBtn=(Button)v.findViewById(R.id.refreshBtn);
			refreshBtn.setOnClickListener(this);
			bottomRefreshBtn=(Button)v.findViewById(R.id.refreshBtn1);
			bottomRefreshBtn.setOnClickListener(this);
			lazyLoadPbl=(LinearLayout)v.findViewById(R.id.lazyloadPbl);
			pb=(ProgressBar)v.findViewById(R.id.pb);
			// When the view is recreated and the list already holds videos, the spinner is hidden
			// and no new request is made.
			if(videosList.size()>0){
				pb.setVisibility(View.GONE);
			}
			if(Util.isInternetOn(getActivity())){
				if(videosList.size()<=0){
					videosTask.execute(videoUrl);
				}
			}else{
				// While offline, the top refresh button is the only way to retry the first fetch.
				Toast.makeText(getActivity(), "You do not have internet connection at the moment. Please try again.", Toast.LENGTH_LONG).show();
				refreshBtn.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);
			}	
			
			videosGridView=(GridView)v.findViewById(R.id.videosGridView);
			imageLoader=new ImageLoader(getActivity());
			// The adapter gets this fragment as its popup listener, which routes popup choices to
			// onPopupOptionSelected.
			videosAdapter=new VideoAdapter(getActivity(), videosList, imageLoader,this);
			videosGridView.setAdapter(videosAdapter);
			videosGridView.setOnScrollListener(new EndlessScrollListener());
			
			//Checking whether supported youtube app exists or not
			isSupportedYoutubeAppExists=Util.checkSupportedYoutubeAppExists("com.google.android.youtube", getActivity());
			
			videosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
					try{
						if(videosList!=null){
							VideoInfo info=videosList.get(pos);
							// In contextual mode a tap toggles the item's selection and refreshes
							// the count shown in the action bar.
							if(videosAdapter.isContextualModeOn()){
								Log.i(TAG, "List item click listner called");
								if(videosAdapter.isItemSelected(pos)){
									videosAdapter.removeSelPos(pos);
								}else{
									videosAdapter.setItemSelected(pos);
								}
								videosAdapter.notifyDataSetChanged();
								updateActionBarTitle(videosAdapter.getSelectedCount());
							}else{
								if(isSupportedYoutubeAppExists){
									Intent intent=new Intent(getActivity(), NewYouTubePlayerActivity.class);
									intent.putExtra("yt$videoid", info.getVideoId());
									intent.putExtra("vinfo", info);
									startActivity(intent);
								}else{
									Util.watchYoutubeVideo(getActivity(), info.getVideoId(),isSupportedYoutubeAppExists);
								}
							}	
						}
					}catch(Exception e){
						e.printStackTrace();
					}	
				}
			});
			
			if(isSupportedYoutubeAppExists){
				videosGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {   
			        @Override  
			        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {  
			            try{
			            	videosAdapter.setItemSelected(position);  
			            	// A running mode is kept: starting another would end it and clear the selection.
			            	if(mActionMode==null)
			            		mActionMode=((ActionBarActivity)getActivity()).startSupportActionMode(new ActionBarCallBack()); 
			            	else
			            		videosAdapter.notifyDataSetChanged();
				            updateActionBarTitle(videosAdapter.getSelectedCount());
			            }catch(Exception e){
			            	e.printStackTrace();
			            }
			            return true;  
			        }  
				});
			}else{
				// Without the supported app, a long press opens the two-entry context menu from
				// onCreateContextMenu instead of the multi-select mode.
				registerForContextMenu(videosGridView);
			}	
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return v;
	}
	
	/**
	 * Handles the local "yt" broadcast: when its "err" extra is true, the video named by
	 * "yt$videoid" is played through Util.watchYoutubeVideo instead.
	 */
	private BroadcastReceiver mUpdateReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean error=intent.getBooleanExtra("err", false);
			if(error){
				try{
					String vid=intent.getStringExtra("yt$videoid");
					Util.watchYoutubeVideo(getActivity(), vid,isSupportedYoutubeAppExists);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// Paired with the unregisterReceiver call in onDestroy, so the receiver lives for the
			// whole fragment, not just its view.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("yt"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			clearImageLoader();
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		try{
			if(v.getId()==R.id.videosGridView){
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The chosen menu item does not carry the grid position, so onContextItemSelected
				// reads it from here.
				longpressId=info.position;
				menu.setHeaderTitle("Choose");
				for(int i=0;i<menuItems.length;i++){
					menu.add(Menu.NONE,i,i,menuItems[i]);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try{
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if(item.getTitle().equals("Video Information")){
				showVideoInfoDialog(longpressId);
			}else if(item.getTitle().equals("Share on Facebook")){
				VideoInfo vinfo=videosList.get(longpressId);
				fbShareAction(vinfo.getVideoUrl(),vinfo.getLogoUrl());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Passes the VideoInfo as the Serializable argument "vinfo" and shows the dialog with the tag
	 * "vdialog".
	 */
	private void showVideoInfoDialog(int pos){
		try{
			FragmentManager fm = getActivity().getSupportFragmentManager();
			VideoInfoDialogFragment fragment=new VideoInfoDialogFragment();
			VideoInfo info=videosList.get(pos);
			Bundle b=new Bundle();
			b.putSerializable("vinfo", info);
			fragment.setArguments(b);
			fragment.show(fm, "vdialog");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try{
			super.onActivityCreated(savedInstanceState);
			if(Constants.IS_DEV)
				Log.i(TAG, "OnActivity created ********************");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		try{
			 if(v.getId()==R.id.refreshBtn){
				if(Constants.IS_DEV)
					Log.i(TAG, "RefreshClicked called..........");
				if(videosList.size()<=0){
					createNewFetchTask();
					videosTask.execute(getVideosUrl());
					pb.setVisibility(View.VISIBLE);
					refreshBtn.setVisibility(View.GONE);
				}else{
					refreshBtn.setVisibility(View.GONE);
				}	
			}else if(v.getId()==R.id.refreshBtn1){
				if(Constants.IS_DEV)
					Log.i(TAG, "RefreshClicked called..........");
				createNewFetchTask();
				videosTask.execute(getVideosUrl());
				bottomRefreshBtn.setVisibility(View.GONE);
				lazyLoadPbl.setVisibility(View.VISIBLE);
				// Flags the new task that this request was started with the bottom loading bar
				// shown.
				videosTask.islazyPbVisible=true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(Constants.IS_DEV)
			Log.i(TAG, "onSaveInstanceState() called");
	}
	
	/**
	 * Starts a fetch when the grid nears its end, and then waits until the item count grows before
	 * it will start another. Example with threshold 5: total 50, visible 10 and first 35 gives
	 * 50-10=40 <= 35+5, so a load starts. loading begins true and previousTotal at 0, so nothing
	 * is triggered while the grid is still empty.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
        
        //Sets the minimum number of items remaining before we should load more items. 
        private int visibleThreshold = 5;
        //Sets the total item count after the last load.
        private int previousTotal = 0; 
        //This flag for detects when the app is waiting for load to finish.
        private boolean loading = true; 

        public EndlessScrollListener() {
        }
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }
        
        //Handles the scroll event.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
        	//call checks when you reach to the bottom of the list
        	//If it's still loading, we check to see if the dataset count has changed, if so we conclude it has finished loading and update the totalItemCount.
            if (loading && (totalItemCount > previousTotal)) {
                // The grid's item count grew past the last recorded total, which means the
                // previous page has arrived.
                loading = false;
                previousTotal = totalItemCount;
            }
            //If it isn't currently loading, we check to see if we have breached the visibleThreshold and need to reload more data. If we do need to reload some more data,
            //we start a new fetch task for the next page.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            	videosStartIndex++;
            	loading = true;
            	String url=getVideosUrl();
            	if(Util.isInternetOn(getActivity())){	
            		// A running task is never replaced; one left pending by a remade view is. The
            		// scroll that hit the threshold is still used up, because loading stays true
            		// until the item count grows.
            		if(videosTask!=null && videosTask.getStatus()==AsyncTask.Status.RUNNING){
            			if(Constants.IS_DEV)
            				Log.i(this.getClass().getSimpleName(), "Previous Videos request is not yet complete @@@@@@@@@@@");
            		}else{
            			// No further page exists, so nothing is fetched, and the loading flag
            			// blocks further attempts.
            			if(pageToken==null || pageToken.isEmpty()){
            				if(Constants.IS_DEV)
            				Log.i(this.getClass().getSimpleName(), "PageToken is empty. End of videos reached");
            			}else{
            				lazyLoadPbl.setVisibility(View.VISIBLE);
            				createNewFetchTask();
            				videosTask.islazyPbVisible=true;
            				videosTask.execute(url);
            				if(Constants.IS_DEV)
            					Log.i(this.getClass().getSimpleName(), "New FetchVideos request started");
            			}
            		}
            	}else{
            		// The bottom refresh button lets the user retry the page that was skipped
            		// here.
            		Toast.makeText(getActivity(), "You do not have internet connection at the moment. Please try again.", Toast.LENGTH_LONG).show();
            		bottomRefreshBtn.setVisibility(View.VISIBLE);
            	}	
            	
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
	
	/**
	 * Pop up on item click options
	 */
	@Override
	public void onPopupOptionSelected(int pos,String name) {	
		try{
			if(name.equals("Video Information")){
				showVideoInfoDialog(pos);
			}else if(name.equals("Share on Facebook")){
					//Sharing Video on facebook
					VideoInfo vinfo=videosList.get(pos);
					fbShareAction(vinfo.getVideoUrl(),vinfo.getLogoUrl());
			}else if(name.equals("Play on Youtube application")){
					//Playing Video in youtube application
					VideoInfo info=videosList.get(pos);
					if(isSupportedYoutubeAppExists){
						if(pbDialog==null){
							Log.i(TAG, "##### New Progress dialog created.....");
							pbDialog=new ProgressDialog(getActivity());
							pbDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pbDialog.setCancelable(true);
							pbDialog.setMessage("Loading...");
							pbDialog.show();
						}else{
							pbDialog.show();
						}
					}
				    Util.watchYoutubeVideo(getActivity(), info.getVideoId(),isSupportedYoutubeAppExists);
			 }
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Drives multi-select mode: it switches the adapter into contextual mode, plays the selected
	 * videos as a list and clears the selection when the mode ends.
	 */
	class ActionBarCallBack implements ActionMode.Callback{

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			try{
				if(item.getItemId()==R.id.play){
					Intent intent=new Intent(getActivity(), NewYouTubePlayerActivity.class);
					SparseBooleanArray arr=videosAdapter.getSelectedIds();
					ArrayList<String> vids=new ArrayList<String>();
					// Video ids are gathered in grid order, from the adapter's selection flags, to
					// build the playlist sent as "vlist".
					for(int i=0;i<videosAdapter.getCount();i++){
						if(arr.get(i)){
							vids.add(videosList.get(i).getVideoId());
						}
					}
					intent.putExtra("vlist", vids);
					startActivity(intent);
					// Ending the mode triggers onDestroyActionMode, which clears the selection.
					mode.finish();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);
			videosAdapter.setContextualModeOn(true);
			videosAdapter.notifyDataSetChanged();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			videosAdapter.setContextualModeOn(false);
			videosAdapter.removeSelection();
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The title here is replaced by updateActionBarTitle right after the mode starts, and
			// returning false reports that the menu was not changed.
			mode.setTitle("CheckBox is Checked");
			return false;
		}		
	}
	
	
	/**
	 * Updates the title on ActionBar 
	 */
	@Override
	public void updateActionBarTitle(int selItemsCnt){
		try{
			if(mActionMode!=null){
				mActionMode.setTitle(""+selItemsCnt + " selected");
				if(selItemsCnt==0){
					mActionMode.getMenu().findItem(R.id.play).setVisible(false);
				}else{
					mActionMode.getMenu().findItem(R.id.play).setVisible(true);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void clearImageLoader(){
		try{
			if(imageLoader!=null){
				imageLoader.clearCache();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try{
			Log.i(TAG, "############ OnStop called.");
			if(pbDialog!=null){
				pbDialog.cancel();
				pbDialog=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates the given page in place and returns the same object. Ids are joined as "a,b,c" after
	 * the trailing comma is removed. On an empty page, deleteCharAt(-1) throws and the outer catch
	 * returns the page unchanged, as it does for any other failure.
	 */
	protected VideoPageResults getVideoDurations(VideoPageResults videos){
		try{
			StringBuffer sb=new StringBuffer();
			for(VideoInfo vi:videos.getVidoes()){
				sb.append(vi.getVideoId());
				sb.append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			HttpClient client=MangoSingleton.getInstance().getHttpClient();
			HttpGet request=Util.createHttpGet();	
			// Only the ids and contentDetails.duration of the listed videos are requested.
			String url = "https://www.googleapis.com/youtube/v3/videos?&part=contentDetails&fields=items(id,contentDetails(duration))&id="+sb.toString()+"&key=YOUR_API_KEY";
			URI uri=Util.getEncodedUrl(url);
			request.setURI(uri);
			
			if (Constants.IS_DEV)
				Log.i(TAG, "######Videos durations Request URL IS:"+ uri.toString());
			
			BufferedReader in = null;
			try{	
				HttpResponse response = client.execute(request);
				in = Util.getBufferedReader(response);
				StringBuffer sb1=new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");

				// The whole body is read before the status is checked, so error responses are
				// logged as well.
				while ((line = in.readLine()) != null) {
					sb1.append(line + NL);
				}

				String page = sb1.toString();
				if (Constants.IS_DEV)
					Log.i(TAG, "Videos duration Response is:" + page);
				
				int statusCode=response.getStatusLine().getStatusCode();
				// Only a 200 response is parsed. A video whose id is missing from the map gets a
				// null duration.
				if(statusCode==HttpStatus.SC_OK){
					Map<String, String> map=JsonParsingHelper.parseVideosDurations(page);
					if(map!=null){
						for(VideoInfo vi:videos.getVidoes()){
							String dur=map.get(vi.getVideoId());
							vi.setDuration(dur);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(in!=null)
					in.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return videos;
	}
}
