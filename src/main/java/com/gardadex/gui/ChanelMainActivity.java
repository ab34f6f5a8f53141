/*
 * Shows the user's saved channels and lets them search for new ones, open one, delete one by long
 * press, rate the app, or share it through a Facebook feed dialog. On launch,
 * LoadChannelsFromDBTask reads the channels from the database. It also looks up missing channel
 * ids over HTTP, then fills channelList, which the adapter displays. A search runs
 * SearchChannelsTask, which fetches and parses results off the UI thread and opens
 * ChannelSearchResultActivity for a result. The chosen channel returns through onActivityResult,
 * where it is saved with PersistManager and appended to channelList. ChannelUpdateReceiver patches
 * playlist ids on channels already in that same list.
 */
package com.gardadex.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardadex.core.MangoSingleton;
import com.gardadex.model.Channel;
import com.gardadex.model.ChannelSearchResults;
import com.gardadex.persist.PersistManager;
import com.gardadex.util.ChangeLog;
import com.gardadex.util.Constants;
import com.gardadex.util.JsonParsingHelper;
import com.gardadex.util.Util;
import com.crashlytics.android.Crashlytics;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solmetia.mychannels.R;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Implements the share listener so ShareDialogFragment can report which share option was picked to
 * onShareActionChosen.
 */
public class ChanelMainActivity extends BaseAdActivity implements ShareDialogFragment.OnShareActionListner{
	
	private final static String TAG = ChanelMainActivity.class.getSimpleName();
	 
	/**
	 * Request code that links the startActivityForResult call in SearchChannelsTask.onPostExecute
	 * to the check in onActivityResult; both sides must use this same value.
	 */
	private final static int SEARCH_CODE = 11;
	
	private String[] channels;	
	private String[] channelNames;
	/**
	 * The one list behind the adapter: ChannelAdapter is built on this exact object, so adding to
	 * or removing from it, followed by notifyDataSetChanged, is what updates the screen.
	 */
	private ArrayList<Channel> channelList = new ArrayList<Channel>();
	
	private ChannelAdapter channelAdapter;
	private ListView channelListView;
	private EditText searchEt;
	/**
	 * Kept so a running search can be cancelled and its progress dialog closed, both when a new
	 * search starts and in onDestroy.
	 */
	private SearchChannelsTask searchTask;
	private LoadChannelsFromDBTask loadTask;
	
	private final String ADBUDDIZ_ID = "YOUR_ADBUDDIZ_PUBLISHER_KEY";
	
	/**
	 * Registered in onCreate and unregistered in onDestroy under the package name plus ".chupdate"
	 * action.
	 */
	private ChannelUpdateReceiver channelUpdateReceiver = new ChannelUpdateReceiver();
	private InterstitialAd interstitial;
	
	//Facebook data members and constants
	private Facebook facebook;
	private static final String KEY = "facebook-credentials";
	/**
	 * Preference key for the stored Facebook token; saveCredentials writes it and
	 * restoreCredentials reads it, both in the default shared preferences.
	 */
	private static final String TOKEN = "access_token";
	/**
	 * Preference key for the token's expiry time, written and read alongside TOKEN.
	 */
	private static final String EXPIRES = "expires_in";
	/**
	 * Static and reassigned by fbShareAction from the release or debug string resource before each
	 * Facebook object is created.
	 */
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String[] PERMISSIONS =  new String[] {"publish_stream"};
	private String messageToPost = "Check out this app...";
	private String marketLink = "";
	
	/**
	 * Row position of the last long-pressed list item, set when the context menu is built.
	 */
	private int longpressId = -1;
	/**
	 * Each entry becomes a context menu item whose id is its index; onContextItemSelected matches
	 * on the title text, so the string here and the check there must stay identical.
	 */
	private String[] menuItems = { "Delete"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The whole setup is wrapped in one try, so a failure at any step skips every later step,
		// including the receiver registration, and is only printed.
		try{
			super.onCreate(savedInstanceState);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			Crashlytics.start(this);
			setContentView(R.layout.main);
			getSupportActionBar().setTitle("CHANNELS");
		
		// Global debug switch read from resources; most of the verbose logging in this class is
		// gated on it.
		Constants.IS_DEV = getResources().getBoolean(R.bool.isDev);
		// Activity-private preferences, a separate store from the default preferences that hold
		// the Facebook credentials.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean v10Display = prefs.getBoolean("donotshowagain", false);
		// The rate prompt is skipped for good once the user taps Rate or "No, thanks", which set
		// donotshowagain.
		if (!v10Display) {
			long now = System.currentTimeMillis();
			// When no start time is stored, the default is now, so diff is 0 and the current time
			// is saved as the start of the waiting period.
			long rateFirstDay = prefs.getLong("reateUsDay", now);
			long diff = now - rateFirstDay;

			if (diff == 0) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("reateUsDay", System.currentTimeMillis());
				editor.commit();
			}
			
			// Days are converted to milliseconds as a long because an int would overflow past
			// about 24 days: 2,147,483,647 / 86,400,000 ≈ 24.8. With a count of 3, for example,
			// the threshold is 259,200,000 ms.
			long rateDisplayCount_inMs = (getResources().getInteger(R.integer.show_rateus_dialog_count)) *(24 * 60 * 60 * 1000L);
			
			// Once the period has passed, the dialog shows and the start time is reset, so "Remind
			// me later" simply waits out another full period.
			if (diff >= rateDisplayCount_inMs ) {
				showRateUsDialog();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("reateUsDay", System.currentTimeMillis());
				editor.commit();
			}
		}
					
		//Showing google analytics disclaimer alert dialog
		boolean isShowGaDialog = prefs.getBoolean("gadialog", true);
		// The flag is cleared before the dialog is shown, so the disclaimer appears at most once
		// even if showing it throws.
		if(isShowGaDialog){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("gadialog", false);
			editor.commit();
			
			try {
				FragmentManager fm = getSupportFragmentManager();
				GADisclaimerDialogFragment disclaimerDialog = new GADisclaimerDialogFragment();
				disclaimerDialog.show(fm, "gadialog");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		
		channelListView = (ListView) findViewById(R.id.chanelList);
		
		searchEt = (EditText) findViewById(R.id.searchet);
		searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// Only the keyboard's search action triggers a search. Returning false for other
				// actions lets the system handle them normally.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				{
					String et = searchEt.getText().toString().trim();
					searchChannels(et);
					handled = true;
				}
				return handled;
			}
		});	
		
		channelAdapter = new ChannelAdapter(this, R.layout.channel_row, channelList);
		channelListView.setAdapter(channelAdapter);
		// Registering the list view enables the long-press menu handled by onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(channelListView);
		
		channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				
				// The channel key and the whole serializable Channel object are both passed to the
				// content screen.
				Intent intent = new Intent(ChanelMainActivity.this, ChannelContentActivity.class);
				intent.putExtra("channel", channelList.get(pos).getChannelKey());
				intent.putExtra("channelobj", channelList.get(pos));
				startActivity(intent);
			}
		});	
		
		loadTask = new LoadChannelsFromDBTask();
		// On Honeycomb and later, execute() uses a single serial thread, so running this
		// network-heavy load on the thread pool keeps searches started with execute() from queuing
		// behind it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		else 
			loadTask.execute((Void[])null);
		
		ChangeLog cl = new ChangeLog(this);
		if (cl.firstRun()) cl.getLogDialog().show();
		
		AdBuddiz.setPublisherKey(ADBUDDIZ_ID);
		AdBuddiz.cacheAds(this);

		// The interstitial is requested now but is only shown on back press, and only if it has
		// finished loading by then.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(R.string.admob_addunitid));
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded(){
				// Only logs; a failed load is also just logged, so the back button never waits on
				// an ad.
				Log.e(TAG,"###### Intersitital onAdLoaded");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				try{
				String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
				Log.e(TAG, "###### Intersitital "+ message);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
		
		// Diagnostic logging only; nothing uses the measured values.
		displayScreenMeasurements();
		
		// Anything that broadcasts channel updates must use this exact action, the package name
		// followed by ".chupdate", and send it through LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).registerReceiver(channelUpdateReceiver, new IntentFilter(getPackageName()+".chupdate"));
			
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Logs the screen size bucket and density. The size bucket is found by masking screenLayout
	 * with SCREENLAYOUT_SIZE_MASK, because that field also packs other configuration bits.
	 */
	private void displayScreenMeasurements() {
		try{
			int screenLayout = getResources().getConfiguration().screenLayout;           

			if ( (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			    // on a large screen device ....

				Log.i(TAG, "Large screen");
			} else if((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			                == Configuration.SCREENLAYOUT_SIZE_NORMAL){
				Log.i(TAG, "Normal sized screen");
			} else if((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			                == Configuration.SCREENLAYOUT_SIZE_SMALL){
				Log.i(TAG, "Small sized screen");
			} else if((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
			                == Configuration.SCREENLAYOUT_SIZE_XLARGE){
				Log.i(TAG, "Extra large sized screen");
			}else {
				Log.i(TAG, "Screen size is neither large, normal or small");
			}
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int density = metrics.densityDpi;
			Log.i(TAG, "Screen size in pixels. Width: "+metrics.widthPixels + "   Height: " + metrics.heightPixels);
			// The density is compared for exact equality, so any value other than the three named
			// constants, such as 320, falls into the final else branch.
			if (density==DisplayMetrics.DENSITY_HIGH) {
				Log.i(TAG, "DENSITY_HIGH... Density is " + String.valueOf(density));
			}
			else if (density==DisplayMetrics.DENSITY_MEDIUM) {
				Log.i(TAG, "DENSITY_MEDIUM... Density is " + String.valueOf(density));
			}
			else if (density==DisplayMetrics.DENSITY_LOW) {
				Log.i(TAG, "DENSITY_LOW... Density is " + String.valueOf(density));
			}
			else {
				Log.i(TAG, "Density is neither HIGH, MEDIUM OR LOW.  Density is " + String.valueOf(density));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the known ad error codes to text. Any other code returns the empty string, so the log
	 * reads "onAdFailedToLoad ()".
	 */
	private String getErrorReason(int errorCode) throws Exception{
		String errorReason = "";
		switch(errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}

	
	public void displayInterstitial(){
		try{
			// Showing is skipped silently when the ad hasn't loaded yet.
			if (interstitial.isLoaded()) {
				interstitial.show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	

	@Override
	public void onBackPressed() {
		try{
		// The ad is shown first, then the default back handling finishes the activity.
		displayInterstitial();
		super.onBackPressed();
		}catch(Exception e){
			e.printStackTrace();	
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menuoptions, menu);
		return true;
	}
	
	/**
	 * Rate and "No, thanks" both set donotshowagain so the prompt never returns. "Remind me later"
	 * only dismisses, leaving the timer in onCreate to decide the next showing.
	 */
	private void showRateUsDialog(){
		try{
			final String packageName = getPackageName();
	
		      AlertDialog.Builder builder = new AlertDialog.Builder(this);
		      builder.setTitle(getResources().getString(R.string.app_name));
		      builder.setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!");
		      builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		          	try{
		          		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		          		//set do not show again to true
		          		SharedPreferences.Editor editor = prefs.edit();
		          		editor.putBoolean("donotshowagain", true);
		          		editor.commit();

		          		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));		          		
		          	}catch(Exception e){
		          		e.printStackTrace();
		          	}
		          }
		      });
		      
		      
		      builder.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		        	  dialog.dismiss();
		          }
		      });
		      
		      builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		          	try{
		          		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		          		//set do not show again to true
		          		SharedPreferences.Editor editor = prefs.edit();
		          		editor.putBoolean("donotshowagain", true);
		          		editor.commit();		          		
		          	}catch(Exception e){
		          		e.printStackTrace();
		          	}
		            
		          }
		      });

		      AlertDialog dialog = builder.create();
		      dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		try{
			super.onDestroy();
			// The tasks are cancelled with interruption so they stop working on the list after the
			// activity is gone, and their progress dialogs are closed with it. The unregister
			// matches the registration in onCreate.
			channelList.clear();
			if(searchTask != null){
				try{
					searchTask.cancel(true);
					searchTask.dialog.cancel();
				}catch(Exception e){}
			}

			if(loadTask != null){
				loadTask.cancel(true);
				loadTask.dialog.cancel();
			}
			LocalBroadcastManager.getInstance(this).unregisterReceiver(channelUpdateReceiver);		
						
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try{
			super.onSaveInstanceState(outState);
			if(Constants.IS_DEV)
				Log.i(TAG, "onSaveInstanceState() called");
			// Names go under "channels" and keys under "channelkeys", which is easy to swap when
			// reading them back.
			outState.putStringArray("channels", channelNames);
			outState.putStringArray("channelkeys", channels);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes a View so it can act as a click handler. It sends a plain-text share intent through
	 * the system chooser.
	 */
	public void shareAction(View v){
		try{
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
			shareIntent.setType("text/plain"); 

			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sample......." ); 
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Sample 123");

			startActivity(Intent.createChooser(shareIntent, "Share"));
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(Constants.IS_DEV)
		Log.i(TAG, "COnfig changed *********************");
	}
	
	
	
	/**
	 * Stores the current Facebook token and expiry in the default shared preferences. It returns
	 * commit's result, which is false when the write failed.
	 */
	public boolean saveCredentials(Facebook facebook) {
		  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		  editor.putString(TOKEN, facebook.getAccessToken());
		  editor.putLong(EXPIRES, facebook.getAccessExpires());
		  return editor.commit();
	}
	
	/**
	 * When nothing is stored, the token is null and the expiry is 0. isSessionValid then returns
	 * false, and fbShareAction falls back to a login.
	 */
	public boolean restoreCredentials(Facebook facebook) {
		  SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		  facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
		  facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
		 return facebook.isSessionValid();
	}
	
	 public void loginAndPostToWall() {
		  // Does nothing until fbShareAction has created the Facebook object.
		  if(facebook!=null)
			  facebook.authorize(this, PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
	}
	
	
	public void fbShareAction(View v){
		try{
			
			// The app id depends on the isreleasemode string resource being exactly "yes"; any
			// other value picks the debug id.
			if(getResources().getString(R.string.isreleasemode).equals("yes"))
				APP_ID = getResources().getString(R.string.release_fb_appid); 
			else
				APP_ID = getResources().getString(R.string.debug_fb_appid);    
			
			// A new Facebook object is built on every share, so an existing session can only come
			// from the stored credentials.
			facebook = new Facebook(APP_ID);
			
			// With valid stored credentials, the feed dialog opens directly; otherwise the user
			// logs in first and LoginDialogListener posts afterwards.
			if (restoreCredentials(facebook)) {
				postToWall(messageToPost);
		    } else {
		    	loginAndPostToWall(); 
		    } 
			
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	public void postToWall(String message) {
		try{
			// The link points at this app's store page, built from the package name.
			marketLink = "https://play.google.com/store/apps/details?id="+getPackageName();
		  
		  Bundle parameters = new Bundle();
		  parameters.putString("message", message);
		  parameters.putString("link", marketLink);
		  parameters.putString("picture", "https://lh5.ggpht.com/3ELPEL7FHUrFEAXdU_rsprSXTOs2H_OKsY7D9XAN3PCpAOH_GdqBuGQpxmZHv-tpMA=w124");
		 
		  // Opens the interactive feed dialog; the result is reported to PostDialogListener.
		  facebook.dialog(this, "feed", parameters, new PostDialogListener());
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	 
	 
	/**
	 * Handles the outcome of the login started by loginAndPostToWall. On success it saves the new
	 * token first, so the next share can skip the login, then opens the feed dialog.
	 */
	class LoginDialogListener implements Facebook.DialogListener {
	    public void onComplete(Bundle values) {
	      saveCredentials(facebook);
	      if (messageToPost != null){
	        postToWall(messageToPost);
	      }
	    }

	    public void onFacebookError(FacebookError error) {
	      showToast("Authentication with Facebook failed!");
	    }
	    public void onError(DialogError error) {
	      showToast("Authentication with Facebook failed!");
	    }
	    public void onCancel() {
	    	showToast("Authentication with Facebook cancelled!");
	    }
	}
	 
	/**
	 * Default feed-dialog handlers: errors are only printed and a cancel does nothing, so only
	 * onComplete in a subclass ever shows a toast.
	 */
	public abstract class BaseDialogListener implements Facebook.DialogListener {
		  public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		  }
		  public void onError(DialogError e) {
			e.printStackTrace();  
		  }
		  public void onCancel() {}

	}
	 
	public class PostDialogListener extends BaseDialogListener {
	  public void onComplete(Bundle values) {
	    final String postId = values.getString("post_id");
	    // The presence of post_id in the completion bundle is the only success test. A completion
	    // without it gets the failure toast.
	    if (postId != null) {
	      showToast("Message posted to your facebook wall.");
	    } else {
	      showToast("Failed to post to wall.");
	       } 
	    }
	}
	private void showToast(String message) {
	    // Uses the application context, so the toast does not depend on this activity's window.
	    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows a dialog with a text field whose Search button runs the same searchChannels path as
	 * the search box.
	 */
	public void addChanelAction(View v){
		
		try{
			
			LayoutInflater li = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = li.inflate(R.layout.adddialog, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

	        // The dialog is created before the view is attached, so that setView can be given zero
	        // spacing on all four sides.
	        final AlertDialog alertDialog = builder.create();

	        alertDialog.setView(layout, 0, 0, 0, 0);
	        alertDialog.setTitle(getResources().getString(R.string.app_name));
	        
	        alertDialog.setCancelable(true);
	        alertDialog.setButton("Search", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	dialog.dismiss();
	            	try{
	            		// The input is looked up through the dialog, which owns the inflated
	            		// layout; dismiss has already run, but its views can still be read.
	            		EditText input = (EditText)alertDialog.findViewById(R.id.smsinput);
		            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);     	
		            	imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		            	String channelName =  input.getText().toString().trim();
		            	if(Constants.IS_DEV)
		            		Log.i(TAG, "#### entered text:"+channelName);
		            	searchChannels(channelName);
	            	}catch(Exception e){
	            		e.printStackTrace();
	            	}

	            }
	        });

	    // setButton3 fills the third (neutral) slot; Cancel only hides the keyboard, and the
	    // button dismisses the dialog.
	    alertDialog.setButton3("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);     
	        	EditText input = (EditText)alertDialog.findViewById(R.id.smsinput);
	       	imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	        }
	        });

	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        // The params start as a copy of the current window attributes, so only width and
	        // height change when they are applied.
	        lp.copyFrom(alertDialog.getWindow().getAttributes());
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        
	        alertDialog.show();
	        alertDialog.getWindow().setAttributes(lp); //set layout parameters after show	        
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	private void searchChannels(String channel){
		try{
			// Blank or whitespace-only text shows a toast and sends no request.
			if (channel.trim().length() == 0) {
				Toast.makeText(this, "Please enter a valid channel name.", Toast.LENGTH_LONG).show();
			} 
			else {
				// Uri.encode percent-encodes the query text, for example "my news" becomes
				// "my%20news". The fields filter limits the response to the next page token, the
				// total count, and each item's channel id, title and default thumbnail, with up to
				// 50 channels.
				URL searchUrl = new URL("https://www.googleapis.com/youtube/v3/search?q=" + Uri.encode(channel)
						+ "&part=snippet&fields=nextPageToken,pageInfo(totalResults),items(snippet(channelId,title,thumbnails(default)))&type=channel&maxResults=50&key=YOUR_YOUTUBE_API_KEY");
				// Any earlier search is cancelled and its dialog closed first, so only one search
				// and one progress dialog are active at a time.
				if(searchTask != null){
					try{
						searchTask.cancel(true);
						searchTask.dialog.cancel();
					}catch(Exception e){}
				}
				searchTask = new SearchChannelsTask();
				// Parameter 0 is the request URL; parameter 1 is the raw text, used in the result
				// screen and in the no-results toast.
				searchTask.execute(searchUrl.toString(), channel);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data){
		// A Facebook login started by loginAndPostToWall reports to LoginDialogListener from here.
		if(facebook != null)
			facebook.authorizeCallback(reqCode, resCode, data);
		// Other request codes and cancelled results still reach the Facebook callback above but
		// are otherwise ignored.
		if(reqCode == SEARCH_CODE && resCode == RESULT_OK && data != null){
			try{
				Channel ch = (Channel) data.getSerializableExtra("channel");
				// Removes bold tags from the name; for example "<b>News</b> Daily" becomes "News
				// Daily".
				String chname = ch.getName().replaceAll("<b>", "").replaceAll("</b>","");
				ch.setName(chname);
				
				PersistManager pm = new PersistManager(this);
				// The channel is saved to the database before it is appended, so the list only
				// shows channels that were stored.
				pm.insertChannel(ch);
				pm.closeDB();
				
				if(channelList != null){
					channelList.add(ch);
					channelAdapter.notifyDataSetChanged();
				}				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
     public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		try{
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
         // The pressed row position is remembered before the menu is built.
         longpressId = info.position;

         menu.setHeaderTitle("Choose");
         for (int i = 0; i<menuItems.length; i++) {
             menu.add(Menu.NONE, i, i, menuItems[i]);
         }
		}catch(Exception e){
			e.printStackTrace();
		}
     }
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
		 try{
	        // Share starts the Facebook flow with a null view, and settings opens the settings
	        // screen. Any other item goes to the default handler. An exception still reports the
	        // item as handled.
	        switch (item.getItemId()) {	       
	        case R.id.share:
	        	fbShareAction(null);
	            break;
	        case R.id.settings:
	        	startActivity(new Intent(this, SettingsActivity.class));
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	       
	        return true;
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 return true;
	    }
	  
	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	    	try{
		         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		         // Matched by title text rather than item id. For an ArrayAdapter, info.id equals
		         // the row position.
		         if (item.getTitle().equals("Delete")) {
		             Log.i(TAG, "Delete clicked on" +info.id);
		             PersistManager pm = new PersistManager(this);
		             // The row is removed from the database first, then from the adapter.
		             // ArrayAdapter.remove edits the same list object as channelList, so one
		             // removal updates both.
		             pm.deleteChannel(channelAdapter.getItem((int)info.id));
		             pm.closeDB();
		             channelAdapter.remove(channelAdapter.getItem((int) info.id));
		             channelAdapter.notifyDataSetChanged();
		         }
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}

             return true;
   	}

	
	/**
	 * Button counterpart of the keyboard search action; it also hides the keyboard before
	 * searching.
	 */
	public void searchAction(View v){
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);     
	 		imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
	 		String str = searchEt.getText().toString().trim();
	 		searchChannels(str);
	 		
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onShareActionChosen(int position) {
		try{
			// Positions 0 to 2 stand for SMS, Email and Facebook. Only Facebook goes beyond a
			// toast, and other positions are ignored.
			if(position==0){
				Toast.makeText(this, "SMS", Toast.LENGTH_LONG).show();
			}else if(position==1){
				Toast.makeText(this, "Email", Toast.LENGTH_LONG).show();
			}else if(position==2){
				Toast.makeText(this, "Facebook", Toast.LENGTH_LONG).show();
				fbShareAction(null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives local broadcasts that carry a channel's database id and its uploads playlist id.
	 * LocalBroadcastManager delivers them on the main thread, so updating channel objects here
	 * does not race the UI.
	 */
	private class ChannelUpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if(channelList != null){
					Bundle b = intent.getExtras();
					if(b != null){
						int chid = intent.getIntExtra("chid", -1);
						String plid = intent.getStringExtra("plid");
						// A broadcast missing either extra is ignored. Every channel whose getId
						// matches gets the new playlist id.
						if(chid == -1 || plid == null) return;
						for(Channel ch: channelList){
							if(ch.getId() == chid){
								ch.setUploadsPlaylistId(plid);
								Log.i(TAG, "Channel playlist upload id updated. id:"+plid);
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		
	}
	
	/**
	 * Runs one channel search off the UI thread. success and msg are written in the background and
	 * read in onPostExecute, which AsyncTask runs after doInBackground finishes.
	 */
	private class SearchChannelsTask extends AsyncTask<String, Void, ChannelSearchResults>{

		private final String TAG = SearchChannelsTask.class.getSimpleName();
		
		private boolean success = false; // Used to check if the call is successful.
		private String msg = "";  // Shows the reason for failure.
		private String searchText;

		private ProgressDialog dialog;

		/**
		 * The dialog is created in the constructor so that searchChannels and onDestroy can cancel
		 * it even before onPreExecute runs.
		 */
		private SearchChannelsTask() {
			dialog = new ProgressDialog(ChanelMainActivity.this);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				dialog.setMessage("Please wait...");
				dialog.show();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		protected ChannelSearchResults doInBackground(String... urls) {

			BufferedReader in = null;
			try {
				HttpClient client = MangoSingleton.getInstance().getHttpClient();
				HttpGet request = Util.createHttpGet();
				// The search text is already encoded; quoting the URL again would garble it.
				URI website = new URI(urls[0]);
				request.setURI(website);

				searchText = urls[1];

				if(Constants.IS_DEV)
					Log.i(TAG, "######Channel search Request URL IS:"+website.toString());

				// The whole body is read before the status is checked, so error responses are also
				// logged in debug builds.
				HttpResponse response = client.execute(request);
				in = Util.getBufferedReader(response);
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}

				String page = sb.toString();
				
				if(Constants.IS_DEV)
					Log.i(TAG, "Channel Search Response is:" + page);

				// Only a 200 response is parsed. The parsed results are then passed through
				// Util.getChannelStatistics before being returned. Other statuses set a generic
				// message and return null.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					success = true;
					ChannelSearchResults csr = JsonParsingHelper.parseChannelSearchResults(page);
					csr = Util.getChannelStatistics(csr);
					return csr;
				}
				else{
					//desplay loading failed.
					success = false;
					msg = "Unknown error occured. Please try again.";
				}
			} 
			catch (Exception e) {
				//display loading failed
				e.printStackTrace();
				success = false;
				// The failure message depends on connectivity at the time of the error: no
				// connection, or server not responding.
				if(!Util.isInternetOn(ChanelMainActivity.this)){
					msg = "You do not have internet connection at the moment. Please try again.";
				}
				else{
					msg = "Server is not responding. Please try again later.";
				}
			} 
			finally {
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

		/**
		 * Runs only for tasks that were not cancelled, since AsyncTask calls onCancelled instead.
		 * A replaced search therefore never opens a result screen.
		 */
		protected void onPostExecute(ChannelSearchResults csr) {
			try{
				super.onPostExecute(csr);
				dialog.cancel();

				if (success) {
					if (csr != null && csr.getChannels() != null) {	
						// A non-empty result opens the result screen for a result. An empty one
						// shows a toast that quotes the searched text.
						if(csr.getChannels().size() > 0){		
							Intent in = new Intent(ChanelMainActivity.this, ChannelSearchResultActivity.class);
							in.putExtra("channels", csr.getChannels());
							in.putExtra("nextPageToken", csr.getNextPageToken());
							in.putExtra("totalResults", csr.getTotalResults());
							in.putExtra("channelname", searchText);
							startActivityForResult(in, SEARCH_CODE);
						}else{
							Toast.makeText(ChanelMainActivity.this, "No Channels found for '"+searchText+"'.", Toast.LENGTH_LONG).show();
						}
						if(Constants.IS_DEV)
							Log.i(TAG, "List size is:"+csr.getChannels().size());

					} else if (csr == null || csr.getChannels() == null) {
						Toast.makeText(ChanelMainActivity.this, "Unbale to load videos at the moment. Please try again later", Toast.LENGTH_LONG).show();
					}
				}
				else{
					Toast.makeText(ChanelMainActivity.this, msg, Toast.LENGTH_LONG).show();	
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Loads the saved channels once per activity creation and fills in missing channel ids before
	 * handing the list to the UI.
	 */
	private class LoadChannelsFromDBTask extends AsyncTask<Void , Void, Void>{

		private ProgressDialog dialog;
		/**
		 * Holds the rows loaded in the background until onPostExecute adds them to channelList.
		 */
		private ArrayList<Channel> clist;
		
		public LoadChannelsFromDBTask() {
			dialog = new ProgressDialog(ChanelMainActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				dialog.setMessage("Loading channels...");
				dialog.show();	
			}catch(Exception e){
				e.printStackTrace();
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				PersistManager pm = new PersistManager(ChanelMainActivity.this);
				clist = pm.getChannels();
				// Channels are appended to the list the adapter displays only in onPostExecute, on
				// the UI thread, once the id lookups below have finished.

				// Looping through all the channels and fetching the channel id for those that have none.
				for(Channel ch: clist){
					if(Constants.IS_DEV)
						Log.i(TAG, "##### Channel Title:"+ch.getName() + "      " + "Channel Key:"+ch.getChannelKey() +"    Channel Id:"+ch.getChannelId());
					
					// Only channels with no id are looked up, by user name. On success, both
					// channelId and channelKey become the fetched id and the row is updated, so
					// later launches skip the lookup.
					if(ch.getChannelId() == null){
						try{
							HttpClient client = MangoSingleton.getInstance().getHttpClient();
							HttpGet request = Util.createHttpGet();
							URI website = Util.getEncodedUrl("https://www.googleapis.com/youtube/v3/channels?forUsername="+ch.getChannelKey()+
									"&part=id"+
									"&key=YOUR_YOUTUBE_API_KEY"
									);
							request.setURI(website);

							if(Constants.IS_DEV)
								Log.i(TAG, "###### Get channel Id Request URL IS:"+website.toString());

							BufferedReader in = null;
							try{
								HttpResponse response = client.execute(request);
								in = Util.getBufferedReader(response);
								StringBuffer sb = new StringBuffer("");
								String line = "";
								String NL = System.getProperty("line.separator");
								while ((line = in.readLine()) != null) {
									sb.append(line + NL);
								}

								String page = sb.toString();

								if(Constants.IS_DEV)
									Log.i(TAG, "Get channel Id Response is:" + page);

								if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
									String channelId = JsonParsingHelper.parseChannelIdFromUserName(page);
									if(channelId != null){
										if(Constants.IS_DEV)
											Log.i(TAG, "Fetched Channel name:"+ch.getName()+"    Channel id:"+channelId);
										ch.setChannelId(channelId);
										ch.setChannelKey(channelId);
										pm.updateChannel(ch);
									}
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
							finally {
								if (in != null) {
									in.close();
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				pm.closeDB();

			}catch(Exception e){
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				if(dialog != null ) dialog.cancel();
				// A null clist, left when loading failed, adds nothing, and the list stays as it
				// was.
				if(clist != null) channelList.addAll(clist);
				channelAdapter.notifyDataSetChanged();
			}catch(Exception e){
				e.printStackTrace();
			}

		}
	}
	
	
	
	
	/////// ChannelAdapter class /////////
	
	private class ChannelAdapter extends ArrayAdapter<Channel>{

		private ArrayList<Channel> channelsList;
		private LayoutInflater inflater = null;
		
		/**
		 * The base ArrayAdapter keeps the given list, which is channelList itself, so its add and
		 * remove calls change the activity's list.
		 */
		public ChannelAdapter(Context context, int textViewResourceId, ArrayList<Channel> objects) {
			super(context, textViewResourceId, objects);
			channelsList = objects;
			inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try{
				
				// A row view is inflated only when there is no recycled view. In both cases the
				// name text is reset for the current position, read from channelList.
				if (convertView == null) 
					v = inflater.inflate(R.layout.channel_row, parent, false);	
				TextView name = (TextView) v.findViewById(R.id.chnameid);
				name.setText(channelList.get(position).getName());
			}catch(Exception e){
				e.printStackTrace();
			}

			return v;
		}
	}
	
	
	/**
	 * Posts a message to the user's feed directly through Graph requests instead of a dialog, and
	 * returns a status string.
	 */
	private class FacebookPoster extends AsyncTask<String, Void, String> {
	   
	    @Override
	    protected String doInBackground(String... message) {
	        Bundle parameters = new Bundle();
	        parameters.putString("message", message[0]);
	        parameters.putString("description", "topic share");
	        String response = null;
	        
	        try {
	               // These requests block, which is why they run in doInBackground. The first call
	               // fetches the user's profile before the feed post.
	               facebook.request("me");
	               response = facebook.request("me/feed",parameters,"POST");
	               Log.d("Tests", "got response: " + response);
	             // A null, empty or "false" response counts as a failed post and returns "Blank
	             // response." instead of the success text.
	             if (response == null || response.equals("") ||
	                     response.equals("false")) {
	                   return ("Blank response.");
	             }
	        }
	        catch(Exception e){
	               // Any exception returns the failure text. The exception message is logged under
	               // its own tag.
	               Log.d("ShareOnFacebook", e.getMessage());
	               return("Failed to post to wall.");
	        } 
	         return ("Message posted to your facebook wall.");
	         }
	}

}
