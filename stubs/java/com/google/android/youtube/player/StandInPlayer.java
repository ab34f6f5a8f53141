// Plain stand-in for the YouTube Android Player API, which is not served by any registry here.
// A player that plays nothing: it records every id it is asked to load (read them with getLoaded)
// and, on each load, calls its state listener's onLoading() then onLoaded(first id) at once.
package com.google.android.youtube.player;

import java.util.ArrayList;
import java.util.List;

public class StandInPlayer implements YouTubePlayer {

	private final List<String> loaded = new ArrayList<String>();
	private PlayerStateChangeListener stateListener;
	private PlaybackEventListener playbackListener;

	/** Video ids and playlist ids loaded so far, in order. */
	public List<String> getLoaded() {
		return loaded;
	}

	@Override
	public void loadVideo(String videoId) {
		load(videoId);
	}

	@Override
	public void loadVideo(String videoId, int timeMillis) {
		load(videoId);
	}

	@Override
	public void loadPlaylist(String playlistId) {
		load(playlistId);
	}

	@Override
	public void loadVideos(List<String> videoIds) {
		loaded.addAll(videoIds);
		notifyLoaded(videoIds.isEmpty() ? null : videoIds.get(0));
	}

	@Override
	public void play() {
	}

	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		stateListener = listener;
	}

	@Override
	public void setPlaybackEventListener(PlaybackEventListener listener) {
		playbackListener = listener;
	}

	private void load(String id) {
		loaded.add(id);
		notifyLoaded(id);
	}

	private void notifyLoaded(String id) {
		if (stateListener != null) {
			stateListener.onLoading();
			stateListener.onLoaded(id);
		}
	}
}
