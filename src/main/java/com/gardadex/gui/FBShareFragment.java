/*
 * Shares a link and a picture to the user's Facebook feed through the Facebook SDK's feed dialog.
 * fbShareAction picks the app id from resources, builds a Facebook instance and loads a token
 * saved in the default shared preferences. With a valid session it opens the feed dialog at once;
 * otherwise it starts login, and LoginDialogListener saves the new token and then posts. The
 * hosting activity must pass its results to onActivityResult so that login can finish.
 */
package com.gardadex.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.solmetia.mychannels.R;

public class FBShareFragment extends Fragment {

	private static String APP_ID = "YOUR_FB_APP_ID";

	// Instance of Facebook Class
	private Facebook facebook;

	private final static String KEY = "facebook-credentials";
	private final static String TOKEN = "access_token";
	private final static String EXPIRES = "expires_in";

	private String ytUrl;
	private String imgUrl;
	private String messageToPost = "Check out this app...";

	private static final String[] PERMISSIONS = new String[] { "publish_stream" };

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

	public void fbShareAction(String yt,String img) {

		try {

			this.ytUrl = yt;
			this.imgUrl = img;

			// The string resource isreleasemode picks the app id, and the facebook field is
			// rebuilt on each call.
			if (getResources().getString(R.string.isreleasemode).equals("yes")) {

				APP_ID = getResources().getString(R.string.release_fb_appid);

			} else {
				APP_ID = getResources().getString(R.string.debug_fb_appid);

			}
			facebook = new Facebook(APP_ID);
			if (!restoreCredentials(facebook)) {

				loginAndPostToWall();

			} else {

				postToWall(messageToPost,yt,img);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	public void postToWall(String message,String yt,String img) {

		try {

			Bundle parameters = new Bundle();

			parameters.putString("message", message);
			parameters.putString("link", yt);
			parameters.putString("picture", img);

			// The feed dialog shows the message, link and picture for the user to confirm;
			// PostDialogListener reports the outcome.
			facebook.dialog(getActivity(), "feed", parameters, new PostDialogListener());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the token and its expiry under fixed keys, so a later share can skip login while the
	 * session stays valid.
	 */
	public boolean saveCredentials(Facebook facebook) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());

		return editor.commit();
	}

	/**
	 * Loads the saved token into the given instance, using null and 0 when nothing is saved, and
	 * lets isSessionValid decide whether login is needed.
	 */
	public boolean restoreCredentials(Facebook facebook) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		facebook.setAccessToken(prefs.getString(TOKEN, null));
		facebook.setAccessExpires(prefs.getLong(EXPIRES, 0));

		return facebook.isSessionValid();
	}

	public void loginAndPostToWall() {

		if (facebook != null) {

			// Asks for the publish permission; LoginDialogListener carries on with the post once
			// login completes.
			facebook.authorize(getActivity(), PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());

		}
	}

	/**
	 * The login was started from the activity, so the hosting activity hands its result on here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (facebook != null)
			facebook.authorizeCallback(requestCode, resultCode, data);
	}

	class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {

			saveCredentials(facebook);
			if (messageToPost != null) {

				// The link and picture come from the fields that fbShareAction set, since the
				// login callback gets no other access to them.
				postToWall(messageToPost,ytUrl,imgUrl);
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
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A post_id in the returned values counts as a posted message; its absence shows a failure
	 * toast.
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

}
