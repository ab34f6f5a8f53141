/*
 * For each stored channel with its new-videos check on, looks for an upload newer than the one
 * last recorded and posts a notification for it. Channels are read once; each enabled channel's
 * uploads playlist is queried for a single item. A newer publish time is saved to the channel
 * before a CreateNotificationTask is launched. When offline, nothing is fetched and "rechek" is
 * set so that NetworkReceiver reruns the service on reconnect. A failure for one channel is
 * printed and the loop moves on.
 */
package com.gardadex.core;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardadex.lazyload.CreateNotificationTask;
import com.gardadex.model.Channel;
import com.gardadex.model.VideoInfo;
import com.gardadex.model.VideoPageResults;
import com.gardadex.persist.PersistManager;
import com.gardadex.util.Constants;
import com.gardadex.util.ISO8601;
import com.gardadex.util.JsonParsingHelper;
import com.gardadex.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * FETCHES THE LAST UPLOADED VIDEOS. ONLY CHANNELS THAT HAVE THE NEW VIDEOS
 * CHECK SET TO ON ARE CHECKED.
 */
public class PullNotificationService extends IntentService {
	private static final String TAG = PullNotificationService.class
			.getSimpleName();

	public PullNotificationService(String name) {
		super(name);

	}

	/**
	 * No-argument constructor the system uses to create the service from an intent; the name only
	 * labels the worker thread.
	 */
	public PullNotificationService() {
		super("PushNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Declared outside the loop so the per-channel finally block can close a reader left open
		// by a failure.
		BufferedReader in = null;
		try {
			boolean isConnected = Util.isInternetOn(this);
			if (isConnected) {
				PersistManager pm = new PersistManager(this);
				ArrayList<Channel> channels = pm.getChannels();
				// The database is closed right after reading; each changed channel later opens a
				// fresh PersistManager to save its update.
				pm.closeDB();
				// Each notification posted in this run takes the next id from this base, so
				// several can be shown at once.
				int notificationId = (int) System.currentTimeMillis() / 1000;
				if (channels != null && channels.size() > 0) {
					for (Channel channel : channels) {
						if(channel.isLatestVideosCheckOn()){
							try {
								HttpClient client = MangoSingleton.getInstance()
										.getHttpClient();
								HttpGet get = Util.createHttpGet();
								StringBuilder builder = new StringBuilder("https://www.googleapis.com/youtube/v3/");
								builder.append("playlistItems?");
								builder.append("&part=snippet&fields=nextPageToken,pageInfo(totalResults),items(snippet(title,description,thumbnails(medium(url)),publishedAt,resourceId(videoId)))");
								builder.append("&maxResults=1");
								builder.append("&playlistId=");
								builder.append(channel.getUploadsPlaylistId());
								builder.append("&key=");
								builder.append("YOUR_YOUTUBE_API_KEY");
								URI uri = Util.getEncodedUrl(builder.toString());
								get.setURI(uri);
								// The query holds the API key, so it is left out of the log
								if (Constants.IS_DEV)
									Log.i(TAG, "######Videos Request URL IS:" + uri.getScheme() + "://" + uri.getHost() + uri.getPath());
								HttpResponse response = client.execute(get);
								in = Util.getBufferedReader(response);
								StringBuffer buffer = new StringBuffer("");
								String line = "";
								String NL = System.getProperty("line.separator");
								while ((line = in.readLine()) != null) {
									buffer.append(line + NL);
								}
								in.close();
								in = null;
								String page = buffer.toString();
								if (Constants.IS_DEV) {
									Log.i(TAG, "Video Response is:" + page);
								}
								// The body is read in full before the status is checked, so an
								// error reply is still consumed and can be logged in dev builds.
								int httpStatus = response.getStatusLine().getStatusCode();
								if (httpStatus == HttpStatus.SC_OK) {
									VideoPageResults videos = JsonParsingHelper.parseVideosV3(page);
									ArrayList<VideoInfo> vids = videos.getVidoes();
									if (vids != null) {
										if (Constants.IS_DEV)
											Log.i(TAG, "Fetched channel vidoes for "
													+ channel.getName() + "    Count:"
													+ vids.size() + "   key:"
													+ channel.getChannelKey());
	
										
										long prevTime = channel.getLastVideoTs();
										// An empty item list makes get(0) throw; the catch below
										// prints the exception and the loop goes on to the next
										// channel.
										long curTime = ISO8601.toLongTime(vids.get(0).getPublishTime());
										if (Constants.IS_DEV)
											Log.i(TAG, "Prev. Time is:" + prevTime
													+ "    Current Time:"
													+ curTime);
										// Equal or older times post nothing, so a run with no new
										// upload changes nothing. Example: stored 1000, fetched
										// 1000 gives no notification; fetched 1500 stores 1500 and
										// notifies once.
										if (curTime > prevTime) {
											// update the channel's last video ts
											channel.setLastVideoTs(curTime);
											pm = new PersistManager(this);
											pm.updateChannel(channel);
											pm.closeDB();
		
											CreateNotificationTask task = new CreateNotificationTask();
											task.setParams(vids.get(0),
													notificationId, this, channel);
											// From Honeycomb on, plain execute runs tasks one at a
											// time; the thread pool lets each channel's
											// notification task run alongside the others.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
											    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
											else
											    task.execute((Void[])null);
											notificationId++;
											// Blocks this worker thread for two seconds before the
											// next channel is checked.
											Thread.sleep(2000);
										}
	
									}
								} else {
									if(Constants.IS_DEV)
										Log.e(TAG, "Fetching videos failed for "+ channel.getChannelKey()+".  HTTP Error code is:"+httpStatus);
								}
	
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								try {
									if (in != null) {
										in.close();
										in = null;
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						else{
							if(Constants.IS_DEV)
								Log.i(TAG, "New videos check for "+channel.getName() +" is disabled.");
						}
					}
				}
			} else {
				if (Constants.IS_DEV) {
					Log.i(TAG,"Internt is not present, So shcedule the check to next when internet is connected");
				}
				//Set it to true
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            	SharedPreferences.Editor editor = pref.edit();
            	// NetworkReceiver reads and clears this flag, starting this service again once
            	// connectivity returns.
            	editor.putBoolean("rechek", true);
            	editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

}
