// Plain stand-in for the YouTube Android Player API, which is not served by any registry here.
// A support-library Fragment showing a black box. Once it is started and initialize was
// called, it calls onInitializationSuccess with its own StandInPlayer (see getPlayer), once per
// initialize.
package com.google.android.youtube.player;

import android.support.v4.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private final StandInPlayer player = new StandInPlayer();
	private YouTubePlayer.OnInitializedListener pending;
	private boolean started;

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		pending = listener;
		if (started) {
			deliver();
		}
	}

	public StandInPlayer getPlayer() {
		return player;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.BLACK);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
		deliver();
	}

	@Override
	public void onStop() {
		started = false;
		super.onStop();
	}

	private void deliver() {
		YouTubePlayer.OnInitializedListener listener = pending;
		pending = null;
		if (listener != null) {
			listener.onInitializationSuccess(this, player, false);
		}
	}
}
