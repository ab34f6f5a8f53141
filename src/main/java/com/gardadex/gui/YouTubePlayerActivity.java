/*
 * Plays a single YouTube video, a playlist or a list of video ids, chosen from the intent extras
 * "pl", "yt$videoid", "vinfo" and "vlist", and adds an info dialog, a Facebook share button and a
 * banner ad. onCreate reads the extras and starts player initialization, and
 * onInitializationSuccess attaches the listeners and loads the content. Sharing runs
 * fbShareAction, then restoreCredentials, then either postToWall at once or a login whose result
 * comes back through onActivityResult to LoginDialogListener. The ytUrl and imgUrl fields carry
 * the links across that login round trip. Some player errors are broadcast locally under the
 * action "yt" and close the activity, and exiting takes two back presses within three seconds.
 */
package com.gardadex.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardadex.model.VideoInfo;
import com.gardadex.util.Constants;
import com.gardadex.util.Util;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.solmetia.mychannels.R;

import java.util.ArrayList;

/**
 * Youtube vide player - creates either single or play list video view.
 */
public class YouTubePlayerActivity extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener, View.OnTouchListener {

	private final String TAG = YouTubePlayerActivity.class.getSimpleName();

	private AdView adView;

	private MyPlaybackEventListener myPlaybackEventListener;

	private String imgUrl;
	private String ytUrl;

	/**
	 * Holds a playlist id when isPlayList is set and a video id otherwise; the error broadcast
	 * also sends it.
	 */
	public String VIDEO_ID;

	public static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

	private MyPlayerStateChangeListener myPlayerStateChangeListener;
	private YouTubePlayer youTubePlayer;
	private YouTubePlayerFragment youTubePlayerFragment;
	/**
	 * Request code handed to the recoverable-error dialog.
	 */
	private static final int RQS_ErrorDialog = 1;
	private LinearLayout topLayout;

	private ArrayList<String> videosList;
	private VideoInfo vinfo = null;

	/**
	 * Grows with every player event for the life of the activity, and each event logs the whole
	 * accumulated text.
	 */
	String log = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_layout);

		if (getIntent().getExtras() != null) {
			// "pl" decides how "yt$videoid" is read. With no extras at all, VIDEO_ID, vinfo and
			// videosList stay null, isPlayList stays false, and the player loads nothing.
			isPlayList = getIntent().getBooleanExtra("pl", false);

			if (isPlayList) {
				VIDEO_ID = getIntent().getStringExtra("yt$videoid");

				topLayout = (LinearLayout) findViewById(R.id.top);
				topLayout.setVisibility(View.GONE);
			} else {
				VIDEO_ID = getIntent().getStringExtra("yt$videoid");
				vinfo = (VideoInfo) getIntent().getSerializableExtra("vinfo");
				videosList = getIntent().getStringArrayListExtra("vlist");

				// The top bar is hidden for playlists and video lists; it stays visible only when
				// no "vlist" extra was passed.
				if (videosList != null) {
					topLayout = (LinearLayout) findViewById(R.id.top);
					topLayout.setVisibility(View.GONE);
				}

			}

		}

		youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager()
				.findFragmentById(R.id.youtubeplayerfragment);
		// Initialization finishes later, through onInitializationSuccess or
		// onInitializationFailure on this activity.
		youTubePlayerFragment.initialize(YouTubePlayerActivity.API_KEY, this);

		myPlayerStateChangeListener = new MyPlayerStateChangeListener();
		myPlaybackEventListener = new MyPlaybackEventListener();

		ImageView infoBtn = (ImageView) findViewById(R.id.info);
		infoBtn.setOnTouchListener(this);
		// Without a VideoInfo the share button is hidden, since sharing needs its URLs.
		ImageView shareBtn = (ImageView) findViewById(R.id.fbShareBtn);
		shareBtn.setOnTouchListener(this);

		if (vinfo != null) {
			// The title comes from the VideoInfo extra, so it appears only for launches that
			// passed one.
			TextViewPlus tv = (TextViewPlus) findViewById(R.id.vtitle);
			tv.setText(vinfo.getTitle());
		} else {
			shareBtn.setVisibility(View.GONE);
		}

		// Adview
		AdRequest adRequest = new AdRequest.Builder().build();

		// This first load uses a plain request; onResume makes a second, styled request on its
		// first run.
		adView = (AdView) findViewById(R.id.adview);

		if (adView != null) {
			adView.loadAd(adRequest);
		}

	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult result) {
		// Only user-recoverable failures show a dialog; any other failure leaves the player empty
		// and reports nothing.
		if (result.isUserRecoverableError()) {
			result.getErrorDialog(this, RQS_ErrorDialog).show();
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		youTubePlayer = player;
		youTubePlayer.setPlayerStateChangeListener(myPlayerStateChangeListener);
		youTubePlayer.setPlaybackEventListener(myPlaybackEventListener);
		youTubePlayer.play();

		// When the player restored its own state it keeps its previous content, so nothing is
		// reloaded. Otherwise a playlist id wins, then a single video id, then a non-empty list;
		// with none of them nothing loads.
		if (!wasRestored) {
			if (isPlayList) {
				player.loadPlaylist(VIDEO_ID);
			} else {

				if (VIDEO_ID != null) {
					player.loadVideo(VIDEO_ID);
				} else if (videosList != null && videosList.size() > 0) {
					player.loadVideos(videosList);
				}

			}
		}

	}

	/**
	 * Limits the styled ad request in onResume to the first resume of this instance.
	 */
	private boolean isFirstTime = true;

	@Override
	protected void onResume() {

		try {
			super.onResume();

			if (Constants.IS_DEV) {
				Log.i(TAG, "####onResume()");
			}

			if (isFirstTime) {

				// Adview

				Bundle bundle = new Bundle();
				// Network extras ask for a black background and white text; the listener shows the
				// banner only after an ad has loaded.
				bundle.putString("color_bg", "#000000");
				bundle.putString("color_text", "#FFFFFF");
				AdMobExtras extras = new AdMobExtras(bundle);

				AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(
						extras).build();

				adView = (AdView) findViewById(R.id.adview);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						adView.setVisibility(View.VISIBLE);
					}
				});

				if (adView != null) {
					adView.loadAd(adRequest);
				}

				isFirstTime = false;
			}

			// The banner follows the activity lifecycle: resumed here, paused in onPause,
			// destroyed in onDestroy.
			if (adView != null) {

				adView.resume();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {

		try {
			if (Constants.IS_DEV) {
				Log.i(TAG, "####OnPause()");
			}

			if (adView != null) {

				adView.pause();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();

	}

	private Facebook facebook;
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-credentials";
	private static final String[] PERMISSIONS = new String[] { "publish_stream" };

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		try {
			// Only ACTION_DOWN does anything. The info dialog needs vinfo, so without it a touch
			// on info does nothing.
			if (view.getId() == R.id.info && event.getAction() == MotionEvent.ACTION_DOWN) {

				if (vinfo != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Get the layout inflater
					LayoutInflater inflater = getLayoutInflater();
					// Inflate and set the layout for the dialog
					// Pass null as the parent view because its going in the
					// dialog
					// layout
					View dlgView = inflater.inflate(
							R.layout.video_info_dialog, null);

					TextView titleTv = (TextView) dlgView
							.findViewById(R.id.chtitle);
					TextView descTv = (TextView) dlgView
							.findViewById(R.id.chdesc);
					TextView publishTimeTv = (TextView) dlgView
							.findViewById(R.id.publishtimeid);

					// Title and description are parsed as HTML, so markup in the VideoInfo text is
					// rendered rather than shown raw.
					titleTv.setText(Html.fromHtml(vinfo.getTitle()));
					descTv.setText(Html.fromHtml(vinfo.getDescription()));
					publishTimeTv.setText(Util.getPublishedDate(vinfo
							.getPublishTime()));

					builder.setView(dlgView)

							// Add action buttons
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					AlertDialog dialog = builder.create();
					dialog.show();

				}

			} else if (view.getId() == R.id.fbShareBtn && event.getAction() == MotionEvent.ACTION_DOWN) {

				if (vinfo != null) {

					fbShareAction(vinfo.getVideoUrl(), vinfo.getLogoUrl());

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returning false leaves the touch unconsumed for the view's own handling.
		return false;
	}

	/**
	 * Fb sharing...
	 * 
	 * @param ytUrl
	 * @param imgUrl
	 */
	public void fbShareAction(String ytUrl, String imgUrl) {

		try {
			this.ytUrl = ytUrl;
			this.imgUrl = imgUrl;

			// Picks the Facebook app id by whether the isreleasemode string is "yes". APP_ID is
			// static, so the choice outlives this instance, and a new Facebook object is built on
			// every share.
			if (getResources().getString(R.string.isreleasemode).equals("yes")) {
				APP_ID = getResources().getString(R.string.release_fb_appid);
			} else {
				APP_ID = getResources().getString(R.string.debug_fb_appid);
			}

			facebook = new Facebook(APP_ID);

			// A stored, still-valid session posts at once; otherwise login runs first and
			// LoginDialogListener posts afterwards using the saved ytUrl and imgUrl.
			if (!restoreCredentials(facebook)) {
				loginAndPostToWall();
			} else {
				postToWall(messageToPost, ytUrl, imgUrl);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Fixed text sent as the "message" parameter of every post.
	 */
	private String messageToPost = "Check out this app...";

	/**
	 * Post to wall (facebook application)
	 * 
	 * @param msg
	 */
	public void postToWall(String msg, String ytUrl, String imgUrl) {
		try {
			Bundle parameters = new Bundle();
			parameters.putString("message", msg);
			parameters.putString("link", ytUrl);
			parameters.putString("picture", imgUrl);
			// Opens the feed dialog prefilled with message, link and picture; PostDialogListener
			// reports the outcome.
			facebook.dialog(YouTubePlayerActivity.this, "feed", parameters,
					new PostDialogListener());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean saveCredentials(Facebook facebook) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();

		// Token and expiry go to the default shared preferences under "access_token" and
		// "expires_in", and restoreCredentials reads them back.
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());

		return editor.commit();
	}

	public boolean restoreCredentials(Facebook facebook) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// With nothing stored, the token is null and the expiry 0, and isSessionValid then decides
		// whether login is needed.
		facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
		facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));

		return facebook.isSessionValid();
	}

	public void loginAndPostToWall() {
		if (facebook != null) {
			// Requests the publish_stream permission; success reaches
			// LoginDialogListener.onComplete.
			facebook.authorize(YouTubePlayerActivity.this, PERMISSIONS,
					Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
		}
	}

	/**
	 * The login screen's result goes to the SDK, which then calls LoginDialogListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// facebook is null until a share has started, and the result is then left to the
		// superclass alone.
		if (facebook != null)
			facebook.authorizeCallback(requestCode, resultCode, data);
	}

	class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Credentials are saved before posting so the next share can skip the login.
			saveCredentials(facebook);
			if (messageToPost != null){
				postToWall(messageToPost, ytUrl, imgUrl);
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

	private void showToast(String message) {
		Toast.makeText(YouTubePlayerActivity.this, message, Toast.LENGTH_SHORT)
				.show();
	}

	public class PostDialogListener extends BaseDialogListener {
		@Override
		public void onComplete(Bundle values) {
			// The presence of post_id is taken as success; without it the user sees the failure
			// toast.
			final String postId = values.getString("post_id");
			if (postId != null) {
				showToast("Message posted to your facebook wall.");
			} else {
				showToast("Failed to post to wall.");
			}
		}
	}

	/**
	 * Default handlers: errors are printed and cancel is ignored, so subclasses only supply
	 * onComplete.
	 */
	public abstract class BaseDialogListener implements Facebook.DialogListener {

		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}

		public void onError(DialogError e) {
			e.printStackTrace();
		}

		public void onCancel() {
		}

	}

	boolean isBackPressed = false;

	@Override
	public void onBackPressed() {
		try {

			// A second press within 3000 ms exits. The delayed Runnable clears the flag
			// afterwards, so a later press starts the count again.
			if (isBackPressed) {
				super.onBackPressed();
			} else {
				Toast.makeText(this, "Press back again to exit.",
						Toast.LENGTH_SHORT).show();
				isBackPressed = true;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						isBackPressed = false;
					}
				}, 3000);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean isPlayList = false;

	private final class MyPlaybackEventListener implements
			YouTubePlayer.PlaybackEventListener {

		@Override
		public void onBuffering(boolean isBuffering) {
			updateLog("onBuffering(): " + isBuffering);
		}

		@Override
		public void onPaused() {
			updateLog("onPaused()");
		}

		@Override
		public void onPlaying() {
			updateLog("onPlaying()");
		}

		@Override
		public void onSeekTo(int newPositionMillis) {
			updateLog("onSeekTo(): " + newPositionMillis);
		}

		@Override
		public void onStopped() {
			updateLog("onStopped()");
		}

		private void updateLog(String prompt) {
			// Appends to the shared log field, so output grows with every event.
			log += "MyPlaybackEventListener" + "\n-" + prompt + "\n\n=====";
			Log.i(TAG, log);
		}

	}

	private final class MyPlayerStateChangeListener implements
			YouTubePlayer.PlayerStateChangeListener {

		@Override
		public void onAdStarted() {
			updateLog("onAdStarted()");
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason errorReason) {
			updateLog("onError(): " + errorReason.toString());

			// Handle youtube error and send broadcast
			if (errorReason == YouTubePlayer.ErrorReason.BLOCKED_FOR_APP
					|| errorReason == YouTubePlayer.ErrorReason.EMBEDDING_DISABLED
					|| errorReason == YouTubePlayer.ErrorReason.USER_DECLINED_RESTRICTED_CONTENT
					|| errorReason == YouTubePlayer.ErrorReason.UNKNOWN) {

				// Send local broadcast to be read by listeners
				Intent in = new Intent("yt");
				// Listeners get err=true and the id. VIDEO_ID can be null when a list of videos
				// was played.
				in.putExtra("err", true);
				in.putExtra("yt$videoid", VIDEO_ID);
				LocalBroadcastManager.getInstance(YouTubePlayerActivity.this)
						.sendBroadcast(in);

				// Closes the player after the broadcast, so the user goes back to the previous
				// screen.
				YouTubePlayerActivity.this.finish();
			}

		}

		@Override
		public void onLoaded(String videoId) {
			updateLog("onLoaded(): " + videoId);
		}

		@Override
		public void onLoading() {
			updateLog("onLoading()");
		}

		@Override
		public void onVideoEnded() {

			updateLog("onVideoEnded()");
		}

		@Override
		public void onVideoStarted() {
			updateLog("onVideoStarted()");
		}

		private void updateLog(String prompt) {
			log += "MyPlayerStateChangeListener" + "\n" + prompt + "\n\n=====";
			Log.i(TAG, log);
		}

	}
}
