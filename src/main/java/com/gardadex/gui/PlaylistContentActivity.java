package com.gardadex.gui;

import android.content.Intent;
import android.os.Bundle;

import com.gardadex.model.PlayList;
import com.solmetia.mychannels.R;

/**
 * Shows one playlist's videos. PlaylistContentFragment reads the "playlist" extra itself.
 */
public class PlaylistContentActivity extends BaseAdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_content);
		PlayList playList = (PlayList) getIntent().getSerializableExtra("playlist");
		if (playList != null) {
			getSupportActionBar().setTitle(playList.getTitle());
		}
	}

	/**
	 * A Facebook login that a share in the videos started comes back to this
	 * activity; the fragment hands it on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getSupportFragmentManager().findFragmentById(R.id.playlistcontent_fragment)
				.onActivityResult(requestCode, resultCode, data);
	}
}
