// Plain stand-in for the YouTube Android Player API, which is not served by any registry here.
// Declares the player calls, listeners and error reasons the app uses; StandInPlayer implements it.
package com.google.android.youtube.player;

import java.util.List;

public interface YouTubePlayer {

	void loadVideo(String videoId);

	void loadVideo(String videoId, int timeMillis);

	void loadPlaylist(String playlistId);

	void loadVideos(List<String> videoIds);

	void play();

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	/** Whatever hands out a player; here the two player fragments. */
	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	enum ErrorReason {
		BLOCKED_FOR_APP,
		EMBEDDING_DISABLED,
		USER_DECLINED_RESTRICTED_CONTENT,
		UNKNOWN
	}
}
