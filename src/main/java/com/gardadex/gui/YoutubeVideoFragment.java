/*
 * Embeds a YouTube player as a support fragment for one video, a playlist or a list of video ids.
 * Each factory stores its choice in the arguments bundle and starts initialization at once. On
 * success the callback reads the arguments back and loads the content from the start unless the
 * player restored itself, then attaches a state listener. For four error reasons, and only when a
 * video id is known, it sends a local "yt" broadcast with err=true. Both factories return null if
 * building the fragment throws.
 */
package com.gardadex.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.util.ArrayList;

/**
 * To show a video, a playlist or a list of videos
 */
public class YoutubeVideoFragment extends YouTubePlayerSupportFragment {

	public static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

	private static final String TAG = YoutubeVideoFragment.class
			.getSimpleName();

	private YouTubePlayer activePlayer;

	private MyPlaybackEventListener myPlaybackEventListener;

	private MyPlayerStateChangeListener myPlayerStateChangeListener;

	/**
	 * url is read as a playlist id when isPlayList is true and as a video id otherwise; both are
	 * stored under the keys the init callback reads.
	 */
	public static YoutubeVideoFragment newInstance(String url, boolean isPlayList) {

		YoutubeVideoFragment fragment = null;
		try {
			fragment = new YoutubeVideoFragment();

			Bundle bundle = new Bundle();
			bundle.putString("yt$videoid", url);
			bundle.putBoolean("pl", isPlayList);
			fragment.setArguments(bundle);
			// setArguments comes first because the success callback reads the arguments bundle.
			fragment.init();

		} catch (Exception e) {
			// Any failure yields null, so callers get either a fully set-up fragment or nothing.
			fragment = null;
			e.printStackTrace();
		}

		return fragment;
	}

	public static YoutubeVideoFragment newInstance(ArrayList<String> vlist) {

		YoutubeVideoFragment fragment = null;
		try {
			fragment = new YoutubeVideoFragment();

			Bundle bundle = new Bundle();
			// Only "vlist" is stored, so "pl" reads as false and "yt$videoid" as null, and the
			// callback takes the list branch.
			bundle.putStringArrayList("vlist", vlist);
			fragment.setArguments(bundle);
			fragment.init();

		} catch (Exception e) {
			fragment = null;
			e.printStackTrace();
		}

		return fragment;
	}

	/**
	 * Set only on a fresh initialization; it stays null for video lists, which stops the error
	 * broadcast.
	 */
	private String vid;

	private void init() {

		try {

			initialize(API_KEY, new YouTubePlayer.OnInitializedListener() {

				public void onInitializationFailure(YouTubePlayer.Provider provider,
						YouTubeInitializationResult result) {
					Log.e(TAG, "####### Youtube player intialization failed.");

				}

				@Override
				public void onInitializationSuccess(YouTubePlayer.Provider provider,
						YouTubePlayer player, boolean wasRestored) {

					try {
						Log.i(TAG, "#####Youtube player intialization success.");
						activePlayer = player;
						boolean isPlayList = false;
						// A restored player keeps its content, so neither vid nor the arguments
						// are read again.
						if (!wasRestored) {
							isPlayList = getArguments().getBoolean("pl", false);
							vid = getArguments().getString("yt$videoid");
							ArrayList<String> vlist = getArguments()
									.getStringArrayList("vlist");

							if (isPlayList) {
								activePlayer.loadPlaylist(vid);
							} else {

								if (vid != null) {
									// Start position 0 plays the video from the beginning.
									activePlayer.loadVideo(vid, 0);
								} else if (vlist != null && vlist.size() > 0) {
									activePlayer.loadVideos(vlist);
								}

							}

						}

						myPlayerStateChangeListener = new MyPlayerStateChangeListener();
						activePlayer
								.setPlayerStateChangeListener(myPlayerStateChangeListener);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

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
			// Each event logs only its own line.
			String log = "MyPlaybackEventListener" + "\n-" + prompt + "\n\n=====";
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
				if (vid != null) {
					Intent in = new Intent("yt");
					in.putExtra("err", true);
					in.putExtra("yt$videoid", vid);
					LocalBroadcastManager.getInstance(getActivity())
							.sendBroadcast(in);

				}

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

			try {
				updateLog("onVideoEnded()");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onVideoStarted() {
			updateLog("onVideoStarted()");
		}

		private void updateLog(String prompt) {
			String log = "MyPlayerStateChangeListener" + "\n" + prompt + "\n\n=====";
			Log.i(TAG, log);
		}

	}

}
