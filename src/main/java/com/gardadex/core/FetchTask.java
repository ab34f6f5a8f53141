/*
 * Declares a string-keyed AsyncTask yielding VideoPageResults, but its background step always
 * returns null.
 */
package com.gardadex.core;

import android.os.AsyncTask;

import com.gardadex.model.VideoPageResults;

public class FetchTask extends AsyncTask<String, Void, VideoPageResults>{
    public boolean islazyPbVisible=false;

	@Override
	protected VideoPageResults doInBackground(String... key) {
		return null;
	}

}
