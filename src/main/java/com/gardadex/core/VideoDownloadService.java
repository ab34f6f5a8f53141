/*
 * Requests video info for one fixed video id, ignoring the intent's contents, and logs the first
 * url= field found in the decoded reply.
 */
package com.gardadex.core;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class VideoDownloadService extends IntentService {

	private static final String TAG = VideoDownloadService.class
			.getSimpleName();

	public VideoDownloadService(String name) {
		super(name);

	}

	public VideoDownloadService() {
		super("VideoDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			URL url = new URL("http://www.youtube.com/get_video_info?video_id=CEddszai_7k");
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			InputStream is = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while((line=br.readLine())!=null){
				sb.append(line);
			}
			br.close();
			String encoded = sb.toString();
			// Decoded twice so that values encoded inside other values also become readable before
			// splitting.
			String decoded = URLDecoder.decode(encoded, "UTF-8");
			decoded = URLDecoder.decode(decoded, "UTF-8");
			Log.i(TAG, "#### response is:"+decoded);
			
			// The -1 limit keeps trailing empty fields instead of dropping them, so params.length
			// counts every separator.
			String[] params = decoded.split("&", -1);
			Log.i(TAG, "response params length:"+params.length);
			for(int i=0;i<params.length;i++){
				if(params[i].startsWith("url=")){
					Log.i(TAG, "#### URL is:"+params[i]);
					// Only the first url= field is logged; returning ends the handler without
					// scanning the remaining fields.
					return;
				}
				
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

}
