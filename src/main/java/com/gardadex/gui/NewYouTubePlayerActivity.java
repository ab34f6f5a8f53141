/*
 * Hosts a YouTube player fragment chosen from the launching intent, offers an info dialog and a
 * Facebook share for a single video, and shows an interstitial ad on exit. onCreate reads the
 * extras, builds the fragment and, on every second creation, starts loading an interstitial.
 * onBackPressed needs two presses within three seconds and shows that ad, if it has loaded, on the
 * second press. Sharing goes through fbShareAction, which either restores a saved token and posts
 * at once or authorizes first, with LoginDialogListener saving the token and posting once login
 * completes.
 */
package com.gardadex.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardadex.model.VideoInfo;
import com.gardadex.util.Util;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solmetia.mychannels.R;

import java.util.ArrayList;

public class NewYouTubePlayerActivity extends BaseAdActivity implements
		View.OnTouchListener {

	private final String TAG = NewYouTubePlayerActivity.class.getSimpleName();

	public String VIDEO_ID;
	private VideoInfo vinfo = null;
	String log = "";

	private YoutubeVideoFragment youTubePlayerFragment;
	private ArrayList<String> videosList;
	private LinearLayout topLayout;
	/**
	 * Set by the first back press and cleared by a delayed task after 3000 ms; only a press made
	 * while it is true leaves the activity.
	 */
	boolean isBackPressed = false;
	private InterstitialAd interstitial;
	/**
	 * Static, so it counts creations of this activity across the process; with the modulo check in
	 * onCreate an ad is requested on the 2nd, 4th and later even creations, while counts 1 and 3
	 * skip it.
	 */
	private static int adShowCnt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception in this block is printed and swallowed, so the activity stays open with
		// whatever was set up before the failing step.
		try {

			if (getSupportActionBar() != null)
				getSupportActionBar().hide();
			setContentView(R.layout.youtube_layout_new);
			// Without extras, isPlayList stays false and VIDEO_ID and videosList stay null, so the
			// single-video branch below is taken with a null id.
			if (getIntent().getExtras() != null) {
				// For a playlist only the id is read and the top layout hidden; vinfo stays null,
				// which later hides the share button and makes the info button do nothing.
				isPlayList = getIntent().getBooleanExtra("pl", false);
				if (isPlayList) {
					VIDEO_ID = getIntent().getStringExtra("yt$videoid");
					topLayout = (LinearLayout) findViewById(R.id.top);
					topLayout.setVisibility(View.GONE);

				} else {
					VIDEO_ID = getIntent().getStringExtra("yt$videoid");
					vinfo = (VideoInfo) getIntent().getSerializableExtra(
							"vinfo");
					videosList = getIntent().getStringArrayListExtra("vlist");
					// A video list hides the top layout just as a playlist does, while vinfo may
					// still be set from the extras.
					if (videosList != null) {
						topLayout = (LinearLayout) findViewById(R.id.top);
						topLayout.setVisibility(View.GONE);
					}
				}
			}

			// Fragment choice: a playlist id comes first, then a video list, then a single video
			// id; isPlayList is passed along with the id in both id cases.
			if (isPlayList) {
				youTubePlayerFragment = YoutubeVideoFragment.newInstance(
						VIDEO_ID, isPlayList);
			} else {
				if (videosList != null) {
					youTubePlayerFragment = YoutubeVideoFragment
							.newInstance(videosList);
				} else {
					youTubePlayerFragment = YoutubeVideoFragment.newInstance(
							VIDEO_ID, isPlayList);
				}
			}
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, youTubePlayerFragment)
					.commit();

			ImageView infoBtn = (ImageView) findViewById(R.id.info);
			// Both buttons share onTouch below, which tells them apart by view id.
			infoBtn.setOnTouchListener(this);
			ImageView shareBtn = (ImageView) findViewById(R.id.fbShareBtn);
			shareBtn.setOnTouchListener(this);
			// The title is set only when VideoInfo exists; without it there is no video or logo
			// URL to share, so the share button is hidden.
			if (vinfo != null) {
				TextViewPlus tv = (TextViewPlus) findViewById(R.id.vtitle);
				tv.setText(vinfo.getTitle());

			} else {
				shareBtn.setVisibility(View.GONE);
			}

			adShowCnt++;
			// The ad is only loaded here; displayInterstitial shows it later on exit, and only if
			// loading has finished by then.
			if (adShowCnt % 2 == 0) {
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(getResources().getString(
						R.string.admob_addunitid));
				interstitial.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						Log.e(TAG, "###### Intersitital onAdLoaded");
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						// getErrorReason is declared to throw, hence the local try around it.
						try {
							String message = String.format(
									"onAdFailedToLoad (%s)",
									getErrorReason(errorCode));
							Log.e(TAG, "###### Intersitital " + message);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts on ACTION_DOWN only and always returns false, so the touch is not consumed. The info
	 * button opens a dialog with the title and description rendered from HTML and a formatted
	 * publish date; the share button calls fbShareAction with the video and logo URLs. Both do
	 * nothing when vinfo is null.
	 */
	@Override
	public boolean onTouch(View v1, MotionEvent event) {
		try {
			if (v1.getId() == R.id.info) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (vinfo != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						View v = this.getLayoutInflater().inflate(
								R.layout.video_info_dialog, null);
						TextView titleTv = (TextView) v
								.findViewById(R.id.chtitle);
						TextView descTv = (TextView) v.findViewById(R.id.chdesc);
						TextView publishTimeTv = (TextView) v
								.findViewById(R.id.publishtimeid);
						titleTv.setText(Html.fromHtml(vinfo.getTitle()));
						descTv.setText(Html.fromHtml(vinfo.getDescription()));
						publishTimeTv.setText(Util.getPublishedDate(vinfo
								.getPublishTime()));

						builder.setView(v)
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog dialog = builder.create();
						dialog.show();
					}

				}
			} else if (v1.getId() == R.id.fbShareBtn) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (vinfo != null) {
						fbShareAction(vinfo.getVideoUrl(), vinfo.getLogoUrl());
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean isPlayList = false;

	/**
	 * Replaced in fbShareAction by the release or debug app id resource, picked by the
	 * isreleasemode string; it is static, so the last value read is shared by all instances.
	 */
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Facebook facebook;
	private String ytUrl;
	private String imgUrl;
	private static final int RQS_ErrorDialog = 1;

	/**
	 * Used as the post text; LoginDialogListener posts only when this is non-null.
	 */
	private String messageToPost = "Check out this app...";
	private static final String KEY = "facebook-credentials";
	/**
	 * Preference keys under which saveCredentials stores and restoreCredentials reads the token
	 * and its expiry in the default shared preferences.
	 */
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	/**
	 * Callback for authorize in loginAndPostToWall: on success it saves the new token and then
	 * posts the pending share using the ytUrl and imgUrl kept by fbShareAction; a failure or a
	 * cancel only shows a toast.
	 */
	class LoginDialogListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			saveCredentials(facebook);

			if (messageToPost != null)
				postToWall(messageToPost, ytUrl, imgUrl);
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

	/** Draw / Post Dialog Listener */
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

	/**
	 * Feed dialog result: a returned post_id means the post was made, otherwise a failure toast is
	 * shown; errors and cancel fall to the base class, which prints or ignores them.
	 */
	public class PostDialogListener extends BaseDialogListener {

		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			if (postId != null) {
				showToast("Message posted to your facebook wall.");
			} else {
				showToast("Failed to post to wall.");
			}
		}
	}

	/**
	 * Opens the SDK feed dialog with message, link and picture; facebook must already have been
	 * created by fbShareAction, or the resulting exception is only printed.
	 */
	public void postToWall(String message, String ytUrl, String imgUrl) {
		try {
			Bundle parameters = new Bundle();
			parameters.putString("message", message);
			parameters.putString("link", ytUrl);
			parameters.putString("picture", imgUrl);

			facebook.dialog(NewYouTubePlayerActivity.this, "feed", parameters,
					new PostDialogListener());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the URLs for the login callback and builds a new Facebook object on each call; it
	 * posts directly when a saved session is still valid, otherwise it authorizes first.
	 */
	public void fbShareAction(String ytUrl, String imgUrl) {
		try {
			this.ytUrl = ytUrl;
			this.imgUrl = imgUrl;
			if (getResources().getString(R.string.isreleasemode).equals("yes")) {
				APP_ID = getResources().getString(R.string.release_fb_appid);
			} else {
				APP_ID = getResources().getString(R.string.debug_fb_appid);
			}
			facebook = new Facebook(APP_ID);
			if (!restoreCredentials(facebook)) {
				loginAndPostToWall();
			} else {
				postToWall(messageToPost, ytUrl, imgUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean saveCredentials(Facebook facebook) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	/**
	 * Loads the saved token and expiry, defaulting to null and 0 when nothing was saved, and lets
	 * the SDK decide whether that session is still valid.
	 */
	public boolean restoreCredentials(Facebook facebook) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
		facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
		return facebook.isSessionValid();
	}

	private static final String[] PERMISSIONS = new String[] {
			"publish_stream" };

	/**
	 * Requests the publish_stream permission with FORCE_DIALOG_AUTH, so the SDK logs in through
	 * its own dialog; without a Facebook object nothing happens.
	 */
	public void loginAndPostToWall() {
		// login and posting will be done in the listener...
		if (facebook != null)
			facebook.authorize(this, PERMISSIONS, Facebook.FORCE_DIALOG_AUTH,
					new LoginDialogListener());
	}

	/**
	 * The login screen's result goes to the SDK, which then calls LoginDialogListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (facebook != null)
			facebook.authorizeCallback(requestCode, resultCode, data);
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		try {
			// Two-press exit: the first press shows a hint and arms isBackPressed for 3 seconds,
			// and a second press within that time shows the interstitial if it is loaded and then
			// finishes normally. For example, presses at 0 s and 4 s both only show the hint.
			if (isBackPressed) {
				displayInterstitial();
				super.onBackPressed();
			} else {
				Toast.makeText(this, "Press back again to exit.",
						Toast.LENGTH_SHORT).show();
				isBackPressed = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isBackPressed = false;
					}
				}, 3000);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Maps AdRequest error codes to short labels; any other code yields an empty string.
	 */
	private String getErrorReason(int errorCode) throws Exception {
		String errorReason = "";
		switch (errorCode) {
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

	/**
	 * Does nothing when no ad was requested during this creation or when it has not finished
	 * loading.
	 */
	public void displayInterstitial() {
		try {
			if (interstitial != null && interstitial.isLoaded()) {
				interstitial.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
