// Plain stand-in for the YouTube Android Player API, which is not served by any registry here.
// Builds a plain ACTION_VIEW intent for a playlist web page.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {

	private YouTubeIntents() {
	}

	public static Intent createPlayPlaylistIntent(Context context, String playlistId) {
		return new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.youtube.com/playlist?list=" + playlistId));
	}
}
