/*
 * Asks the YouTube Data API v3 for the snippet of one fixed video. It only logs the HTTP status
 * and body, and always returns null.
 */
package com.gardadex.core;

import android.os.AsyncTask;
import android.util.Log;

import com.gardadex.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class YoutubeV3Task extends AsyncTask<Void, Void, Void>{

	private static final String TAG = YoutubeV3Task.class.getSimpleName();
	
	@Override
	protected Void doInBackground(Void... params) {
		BufferedReader in = null;
		try {
			// Uses the client from MangoSingleton, the same source PullNotificationService uses
			// for its requests.
			HttpClient client = MangoSingleton.getInstance().getHttpClient();
			HttpGet get = new HttpGet();
			StringBuilder builder = new StringBuilder("https://www.googleapis.com/youtube/v3/videos?part=snippet");
			builder.append("&id=A0HdkYMmlDg");
			builder.append("&key=");
			builder.append("YOUR_YOUTUBE_API_KEY");
			// As in PullNotificationService, the assembled string goes through Util.getEncodedUrl
			// before becoming the request URI.
			URI uri = Util.getEncodedUrl(builder.toString());
			get.setURI(uri);
			// The query holds the API key, so it is left out of the log
			Log.i(TAG, "######Videos Request URL IS:" + uri.getScheme() + "://" + uri.getHost() + uri.getPath());
			HttpResponse response = client.execute(get);
			in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			  StringBuffer buffer = new StringBuffer("");
	          String line = "";
	          // Each line gets the platform separator back, because readLine strips line endings.
	          String NL = System.getProperty("line.separator");
	          while ((line = in.readLine()) != null) {
	              buffer.append(line + NL);
	          }

	          String page = buffer.toString();
	         
	          // The status is read only after the body, and a non-200 reply is logged the same way
	          // as a success.
	          int httpStatus = response.getStatusLine().getStatusCode();
	          Log.i(TAG, "Status code is:"+httpStatus);
	          Log.i(TAG, "Video Response is:" + page);
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
