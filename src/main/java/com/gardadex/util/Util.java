/*
 * Static helpers for the rest of the app. They check installed packages and network state, open a
 * video, format durations and server timestamps, schedule the repeating pull-notification service,
 * and make gzip-aware HTTP requests. createHttpGet, getEncodedUrl and getBufferedReader are used
 * together: a request asks for gzip, its URL is encoded, and the response is read through a reader
 * that decompresses only when the server says it used gzip. getChannelStatistics chains all three
 * to fill video and subscriber counts into channel objects in place. Most methods catch their own
 * exceptions and return a default rather than throw.
 */
package com.gardadex.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardadex.core.MangoSingleton;
import com.gardadex.core.PullNotificationService;
import com.gardadex.model.Channel;
import com.gardadex.model.ChannelSearchResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class Util
{
	private static final String TAG = Util.class.getSimpleName();
	/**
	 * The formatters are shared static instances used by getPublishedDate; dateformatter prints in
	 * the device's default zone.
	 */
	private static DateFormat strformatter = new SimpleDateFormat("yyyy-MM-dd");
	private static DateFormat dateformatter = new SimpleDateFormat("HH:mm MMM dd, yyyy");
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		// The server's times are UTC; dateformatter shows them in the device's own zone.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Returns true when getPackageInfo finds the package. The only failure handled is
	 * NameNotFoundException, which means not installed.
	 */
	public static boolean isAppInstalled(String appToCheckPackage, Context context)
	{
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try
		{
			pm.getPackageInfo(appToCheckPackage, PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}

		return installed;
	}

	/**
	 * Returns true only if the package is installed and its versionName is at least "4.2.16". A
	 * missing package gives false, but a versionName with a non-numeric part makes compareVersion
	 * throw, and that exception passes to the caller.
	 */
	public static boolean checkSupportedYoutubeAppExists(String appToCheckPackage, Context context) throws Exception
	{
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try
		{
			PackageInfo pinfo = pm.getPackageInfo(appToCheckPackage, PackageManager.GET_ACTIVITIES);

			String currentVersionName = pinfo.versionName;
			// compareVersion returns -1 when the threshold is lower, so -1 or 0 means the
			// installed version is at or above it. For "4.3.0" the second parts 2 and 3 differ,
			// giving -1 and therefore true.
			int compError = compareVersion("4.2.16", currentVersionName);
			installed =  compError == -1 || compError == 0 ;
			Log.i(Util.class.getSimpleName(), "Youtube app version:" + currentVersionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}

		return installed;
	}

	/**
	 * Returns -1, 0 or 1 as version1 is lower than, equal to or higher than version2. It compares
	 * dot-separated parts from the left and decides at the first part that differs. Example:
	 * "4.2.16" against "4.2.9" decides at 16 versus 9 and gives 1. A differing part that is not an
	 * integer makes Integer.valueOf throw NumberFormatException.
	 */
	public static int compareVersion(String version1, String version2) throws Exception {
		// vnum stores each numeric part of version
		int retVal = -1;
		int nRetVal1 = -2;
		String[] vnum1 = version1.split("\\.");
		String[] vnum2 = version2.split("\\.");
		int i=0;
		// skip the leading parts that are equal in both versions
		while(i < vnum1.length && i < vnum2.length && vnum1[i].equals(vnum2[i])){
			i++;
		}
		if (i < vnum1.length && i < vnum2.length) {
			nRetVal1 = Integer.valueOf(vnum1[i]).compareTo(Integer.valueOf(vnum2[i]));
			if(nRetVal1 >= 0) {
				retVal = nRetVal1 == 0 ? 0 : 1;
			}
		}
		else {
			// All shared parts are equal, so the longer version counts as higher. Example: "4.2"
			// against "4.2.1" keeps retVal at -1.
			if(vnum1.length >= vnum2.length) {
				retVal = vnum1.length == vnum2.length ? 0 : 1; 
			}
		}
		return retVal;
	}
	
	/**
	 * First tries the vnd.youtube: scheme, which an installed YouTube app handles. If no activity
	 * accepts it, the same id is opened as a web watch URL; if that also finds no activity, the
	 * exception reaches the caller.
	 */
	public static void watchYoutubeVideo(Context context, String id, boolean isYoutubeAppExists){
	    try {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
	        context.startActivity(intent);
	    } catch (ActivityNotFoundException ex) {
	        Intent intent = new Intent(Intent.ACTION_VIEW,
	                Uri.parse("http://www.youtube.com/watch?v=" + id));
	        context.startActivity(intent);
	    }
	}


	/**
	 * Formats a number of seconds as "MM:SS", or as "HH:MM:SS" when there is at least one hour,
	 * zero-padding each part. Example: 3725 gives hrs 1 and remainder 125, so min 2 and sec 5, and
	 * the result is "01:02:05"; 65 gives "01:05".
	 */
	public static String timeStr(long timeInSecs){
		int hrs, min, sec;
		String str = "";
		try
		{
			hrs = (int) (timeInSecs / 3600);
			int remTime = (int) (timeInSecs % 3600);
			min = remTime / 60;
			sec = remTime % 60;

			String secStr = sec < 10? "0"+sec : sec+"";
			String minStr = min < 10? "0"+min : min+"";
			if(hrs > 0){
				String hrStr = hrs < 10? "0"+hrs : hrs+"";
				str = hrStr + ":"+minStr+":"+secStr;
			}else{
				str = minStr + ":"+secStr;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Copies until read returns -1, 1024 bytes at a time. Any exception ends the copy silently,
	 * and neither stream is closed, so the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
		try
		{			
			final int buffer_size = 1024;
			byte[] bytes = new byte[buffer_size];
			for (;;)
			{
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Parses a UTC timestamp such as yyyy-MM-ddTHH:mm:ss.SSSZ with df and reformats it in the
	 * "HH:mm MMM dd, yyyy" pattern in local time. An empty input, a null input (the parse throws
	 * and is caught) or a parse failure all give "".
	 */
	public static String getPublishedDate(String str){
		String strDate = "";
		try
		{
			if(!"".equals(str)){
				Date date = df.parse(str);
				strDate = dateformatter.format(date);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strDate ;
	}

	/**
	 * False when there is no active network, when it is not connected, or when the connectivity
	 * lookup throws.
	 */
	public static boolean isInternetOn(Context context) {
		boolean internetOn = false;

		try{
			ConnectivityManager connectivityManager 
			= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
				internetOn = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return internetOn;
	}

	/**
	 * The multi-argument URI constructor percent-quotes characters that are illegal in each part,
	 * such as a space in the query. If URL parsing fails, the single-argument constructor is tried
	 * instead, and it throws URISyntaxException for the same characters.
	 */
	public static URI getEncodedUrl(String originalUrlStr) throws URISyntaxException{
		URI uri;
		try{
			URL url = new URL(originalUrlStr);
			uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		}catch(Exception e){
			e.printStackTrace();
			uri = new URI(originalUrlStr);
		}
		return uri;
	}

	/**
	 * The first run is at the current time and later runs follow at the stored interval. Request
	 * code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling this again replaces the
	 * existing alarm rather than adding a second one.
	 */
	public static void setPullNotificationAlarmEvent(Context context){
		try
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			long checkTime = preferences.getLong(Constants.KEY_CHECKTIME, AlarmManager.INTERVAL_DAY);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = PendingIntent.getService(context, 0 ,new Intent(context, PullNotificationService.class),PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), checkTime, pi);
			Log.i(TAG, "#####Alarm set");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Decodes gzip as UTF-8 only when the response's Content-Encoding says gzip; any other body is
	 * read with the platform default charset. The caller must close the returned reader, which
	 * also closes the entity stream.
	 */
	public static BufferedReader getBufferedReader(HttpResponse response) throws IllegalStateException, IOException{
		BufferedReader reader;
		InputStream nonEntityStream = response.getEntity().getContent();
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())){
			reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(nonEntityStream),"UTF-8"));
		}else{
			reader = new BufferedReader(new InputStreamReader(nonEntityStream));
		}
		return reader;
	}
	
	/**
	 * The gzip Accept-Encoding header pairs with getBufferedReader, which decompresses such
	 * replies.
	 */
	public static HttpGet createHttpGet(){
		HttpGet request = new HttpGet();
		request.addHeader("Accept-Encoding", "gzip");
		request.addHeader("User-Agent", "mychannels (gzip)");
		return request;
	}
	
	/**
	 * Sends a single v3 channels request for all ids in the results and writes the video and
	 * subscriber counts into each Channel in place, then returns the same object. On a non-200
	 * status, a null parse result or any exception, the counts stay as they were. With an empty
	 * channel list, deleteCharAt fails, and the outer catch returns the results unchanged.
	 */
	public static ChannelSearchResults getChannelStatistics(ChannelSearchResults searchResults){
				try{
					StringBuffer idBuffer = new StringBuffer();
					List<Channel> channels = searchResults.getChannels();
					for(Channel channel : channels){
						String str = channel.getChannelId();
						idBuffer.append(str).append(",");
					}
					
					// Removes the trailing comma, so ids a and b become "a,b" in the id parameter.
					idBuffer.deleteCharAt(idBuffer.length()-1);
					
					HttpClient client = MangoSingleton.getInstance().getHttpClient();
					HttpGet request = Util.createHttpGet();
					String url = "https://www.googleapis.com/youtube/v3/channels?" +
							"part=statistics&fields=items(id,statistics(videoCount,subscriberCount))" +
							"&id="+idBuffer.toString() + 
							Constants.YOUTUBE_V3_APIKEY;
							
					
					URI uri = Util.getEncodedUrl(url);
					request.setURI(uri);
					if(Constants.IS_DEV){
						Log.i(TAG, "######Channel statistics Request URL IS:" + uri.toString().replace(Constants.YOUTUBE_V3_APIKEY, ""));
					}
					HttpResponse response;
					BufferedReader reader = null;
					try {
						response = client.execute(request);
						reader = Util.getBufferedReader(response);
						StringBuffer buffer = new StringBuffer("");
						String line = "";
						// Lines are rejoined with the system separator because readLine strips
						// line endings.
						String NL = System.getProperty("line.separator");
						while ((line = reader.readLine()) != null) {
							buffer.append(line + NL);
						}
						String page = buffer.toString();
						
						
						if(Constants.IS_DEV){
							Log.i(TAG, "Channel statistics Response is:" + page);
						}
						
						// The status is checked only after the whole body is read, so error bodies
						// are still logged while IS_DEV is set.
						int statusCode = response.getStatusLine().getStatusCode();
						if(statusCode == HttpStatus.SC_OK){
							Map<String, ArrayList<Long>> stats = JsonParsingHelper.parseChannelStatistics(page);
							if(stats != null){
								for(Channel channel : channels){
									ArrayList<Long> statsLst = stats.get(channel.getChannelId());
									// Index 0 is set as the video count and index 1 as the
									// subscriber count. A channel with no entry in stats is left
									// unset, and the loop goes on with the next one.
									if(statsLst == null)
										continue;
									channel.setVideosCount(statsLst.get(0));
									channel.setSubsribers(statsLst.get(1));
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally{
						if(reader != null){
							try{
								reader.close();
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			return searchResults;
	}

}
