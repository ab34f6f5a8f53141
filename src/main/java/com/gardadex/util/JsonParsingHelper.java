package com.gardadex.util;

import com.gardadex.model.Channel;
import com.gardadex.model.ChannelSearchResults;
import com.gardadex.model.PlayList;
import com.gardadex.model.PlaylistPageResults;
import com.gardadex.model.VideoInfo;
import com.gardadex.model.VideoPageResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the JSON responses of the YouTube Data API (v3, and the older gdata v2 feeds for channel
 * details) into model objects.
 *
 * Every method takes the whole response body. A body that is not JSON throws JSONException; the
 * callers catch it. Missing parts are tolerated: a missing "items" array gives an empty page, a
 * missing text gives "", a missing URL, id, time or page token gives null, and a missing count
 * gives 0. An item without the id it is keyed on is skipped, since it can be neither opened nor
 * looked up.
 */
public final class JsonParsingHelper {

	/**
	 * An ISO 8601 duration as the videos endpoint sends it, e.g. PT1H2M5S, PT45S or P1DT2H.
	 * Groups: weeks, days, hours, minutes, seconds (a fraction of a second is dropped).
	 */
	private static final Pattern DURATION = Pattern.compile(
			"P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:[.,]\\d+)?S)?)?");

	private JsonParsingHelper() {
	}

	/**
	 * Parses a playlistItems page: items[].snippet{title, description, thumbnails.medium.url,
	 * publishedAt, resourceId.videoId}, nextPageToken and pageInfo.totalResults.
	 */
	public static VideoPageResults parseVideosV3(String page) throws JSONException {
		JSONObject root = new JSONObject(page);
		VideoPageResults results = new VideoPageResults();
		ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
		JSONArray items = root.optJSONArray(Constants.ITEMS);
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item == null) {
					continue;
				}
				JSONObject snippet = item.optJSONObject(Constants.SNIPPET);
				String videoId = getString(snippet == null ? null : snippet.optJSONObject(Constants.RESOURCE_ID), Constants.V3_VIDEO_ID);
				if (videoId == null) {
					continue;
				}
				videos.add(createVideo(videoId, snippet));
			}
		}
		results.setVidoes(videos);
		results.setNextPageToken(getString(root, Constants.NEXTPAGETOKEN));
		results.setTotalResults(getTotalResults(root, videos.size()));
		return results;
	}

	/**
	 * A playlist's content comes from the same playlistItems endpoint as a channel's uploads, so
	 * the page has the same shape as for parseVideosV3.
	 */
	public static VideoPageResults parsePlayListInfo(String page) throws JSONException {
		return parseVideosV3(page);
	}

	/**
	 * Parses a video search page: items[]{id{videoId}, snippet{title, description,
	 * thumbnails.medium.url, publishedAt}}, nextPageToken and pageInfo.totalResults. Results that
	 * are not videos carry no videoId and are skipped.
	 */
	public static VideoPageResults parseSearchResults(String page) throws JSONException {
		JSONObject root = new JSONObject(page);
		VideoPageResults results = new VideoPageResults();
		ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
		JSONArray items = root.optJSONArray(Constants.ITEMS);
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item == null) {
					continue;
				}
				String videoId = getString(item.optJSONObject(Constants.V3_ID), Constants.V3_VIDEO_ID);
				if (videoId == null) {
					continue;
				}
				videos.add(createVideo(videoId, item.optJSONObject(Constants.SNIPPET)));
			}
		}
		results.setVidoes(videos);
		results.setNextPageToken(getString(root, Constants.NEXTPAGETOKEN));
		results.setTotalResults(getTotalResults(root, videos.size()));
		return results;
	}

	/**
	 * Parses a playlists page: items[]{id, contentDetails.itemCount, snippet{title, description,
	 * thumbnails.medium.url, publishedAt}} and nextPageToken.
	 */
	public static PlaylistPageResults parsePlayLists(String page) throws JSONException {
		JSONObject root = new JSONObject(page);
		PlaylistPageResults results = new PlaylistPageResults();
		ArrayList<PlayList> playLists = new ArrayList<PlayList>();
		JSONArray items = root.optJSONArray(Constants.ITEMS);
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item == null) {
					continue;
				}
				String playlistId = getString(item, Constants.V3_ID);
				if (playlistId == null) {
					continue;
				}
				JSONObject snippet = item.optJSONObject(Constants.SNIPPET);
				PlayList playList = new PlayList();
				playList.setPlaylistId(playlistId);
				playList.setTitle(getText(snippet, Constants.TITLE));
				playList.setDescription(getText(snippet, Constants.DESCRIPTION));
				playList.setPublishTime(getString(snippet, Constants.V3_PUBLISHED));
				playList.setLogoUrl(getThumbnailUrl(snippet, Constants.MEDIUM));
				playList.setVideoCount(getLong(item.optJSONObject(Constants.CONTENTDETAILS), Constants.V3_ITEMCOUNT));
				playLists.add(playList);
			}
		}
		results.setPlayLists(playLists);
		results.setNextPageToken(getString(root, Constants.NEXTPAGETOKEN));
		return results;
	}

	/**
	 * Parses a channel search page: items[].snippet{channelId, title, thumbnails.default.url},
	 * nextPageToken and pageInfo.totalResults. The channelId is set both as channel id and as
	 * channel key, since the key is what the app passes to the v3 API as the channel id.
	 */
	public static ChannelSearchResults parseChannelSearchResults(String page) throws JSONException {
		JSONObject root = new JSONObject(page);
		ChannelSearchResults results = new ChannelSearchResults();
		ArrayList<Channel> channels = new ArrayList<Channel>();
		JSONArray items = root.optJSONArray(Constants.ITEMS);
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				JSONObject snippet = item == null ? null : item.optJSONObject(Constants.SNIPPET);
				String channelId = getString(snippet, Constants.CHANNELID);
				if (channelId == null) {
					continue;
				}
				Channel channel = new Channel();
				channel.setChannelId(channelId);
				channel.setChannelKey(channelId);
				channel.setName(getText(snippet, Constants.TITLE));
				channel.setDesCription(getText(snippet, Constants.DESCRIPTION));
				channel.setLogo_url(getThumbnailUrl(snippet, Constants.DEFAULT));
				channels.add(channel);
			}
		}
		results.setChannels(channels);
		results.setNextPageToken(getString(root, Constants.NEXTPAGETOKEN));
		results.setTotalResults(getTotalResults(root, channels.size()));
		return results;
	}

	/**
	 * Parses a channels?part=statistics page: items[]{id, statistics{videoCount,
	 * subscriberCount}}. Maps each channel id to [videoCount, subscriberCount]; a count that is
	 * missing (a hidden subscriber count, for one) is 0. The counts arrive as JSON strings.
	 */
	public static Map<String, ArrayList<Long>> parseChannelStatistics(String page) throws JSONException {
		JSONObject root = new JSONObject(page);
		Map<String, ArrayList<Long>> stats = new HashMap<String, ArrayList<Long>>();
		JSONArray items = root.optJSONArray(Constants.ITEMS);
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				String id = getString(item, Constants.V3_ID);
				if (id == null) {
					continue;
				}
				JSONObject statistics = item.optJSONObject(Constants.V3_STATISTICS);
				ArrayList<Long> counts = new ArrayList<Long>();
				counts.add(getLong(statistics, Constants.V3_VIDEO_COUNT));
				counts.add(getLong(statistics, Constants.V3_SUBSCRIBER_COUNT));
				stats.put(id, counts);
			}
		}
		return stats;
	}

	/**
	 * Parses a channels?forUsername= page and returns the first item's id, or null when the user
	 * name matched no channel.
	 */
	public static String parseChannelIdFromUserName(String page) throws JSONException {
		JSONObject root = new JSONObject(page);
		JSONArray items = root.optJSONArray(Constants.ITEMS);
		if (items == null || items.length() == 0) {
			return null;
		}
		return getString(items.optJSONObject(0), Constants.V3_ID);
	}

	/**
	 * Parses a videos?part=contentDetails page: items[]{id, contentDetails.duration}. Maps each
	 * video id to its duration as the grid shows it, e.g. PT1H2M5S gives "01:02:05" and PT2M5S
	 * gives "02:05". A video whose duration is missing or malformed is left out of the map, so
	 * its duration stays null and the grid hides it; the other videos are not affected.
	 */
	public static Map<String, String> parseVideosDurations(String page) throws JSONException {
		JSONObject root = new JSONObject(page);
		Map<String, String> durations = new HashMap<String, String>();
		JSONArray items = root.optJSONArray(Constants.ITEMS);
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				String id = getString(item, Constants.V3_ID);
				if (id == null) {
					continue;
				}
				long seconds = toSeconds(getString(item.optJSONObject(Constants.CONTENTDETAILS), Constants.V3_DURATION));
				if (seconds >= 0) {
					durations.put(id, Util.timeStr(seconds));
				}
			}
		}
		return durations;
	}

	/**
	 * Parses a gdata v2 channel feed and returns its first entry: title as name, summary as
	 * description, yt$channelId, the subscriber and view counts of yt$channelStatistics, the
	 * media$thumbnail URL as logo and the countHint of gd$feedLink as video count. A feed without
	 * entries gives null.
	 */
	public static Channel parseChannel(String page) throws JSONException {
		JSONObject feed = new JSONObject(page).getJSONObject(Constants.FEED);
		JSONArray entries = feed.optJSONArray(Constants.ENTRY);
		if (entries == null || entries.length() == 0) {
			return null;
		}
		JSONObject entry = entries.getJSONObject(0);
		Channel channel = new Channel();
		channel.setName(getText(entry.optJSONObject(Constants.TITLE), Constants.$T));
		channel.setDesCription(getText(entry.optJSONObject(Constants.SUMMARY), Constants.$T));
		channel.setChannelId(getString(entry.optJSONObject(Constants.CHANNEL_ID), Constants.$T));
		JSONObject stats = entry.optJSONObject(Constants.CHANNEL_STATS);
		channel.setSubsribers(getLong(stats, Constants.SUBSCRIBE_COUNT));
		channel.setVideoViews(getLong(stats, Constants.VIEW_COUNT));
		channel.setLogo_url(getString(entry.optJSONObject(Constants.MEDIA_THUMBNAIL), Constants.URL));
		JSONArray feedLinks = entry.optJSONArray(Constants.GD_FEEDLINK);
		if (feedLinks != null) {
			for (int i = 0; i < feedLinks.length(); i++) {
				JSONObject link = feedLinks.optJSONObject(i);
				if (link != null && link.has(Constants.COUNT_HINT)) {
					channel.setVideosCount(getLong(link, Constants.COUNT_HINT));
					break;
				}
			}
		}
		return channel;
	}

	/**
	 * Reads feed.openSearch$totalResults.$t of a gdata v2 feed. Throws JSONException when it is
	 * missing, so a count that could not be read is not taken for 0.
	 */
	public static int retrieveVideoCount(String page) throws JSONException {
		return new JSONObject(page).getJSONObject(Constants.FEED)
				.getJSONObject(Constants.TOTAL_VIDEOS_COUNT).getInt(Constants.$T);
	}

	private static VideoInfo createVideo(String videoId, JSONObject snippet) {
		VideoInfo video = new VideoInfo();
		video.setVideoId(videoId);
		video.setTitle(getText(snippet, Constants.TITLE));
		video.setDescription(getText(snippet, Constants.DESCRIPTION));
		video.setPublishTime(getString(snippet, Constants.V3_PUBLISHED));
		video.setLogoUrl(getThumbnailUrl(snippet, Constants.MEDIUM));
		return video;
	}

	/**
	 * snippet.thumbnails.SIZE.url, or null.
	 */
	private static String getThumbnailUrl(JSONObject snippet, String size) {
		if (snippet == null) {
			return null;
		}
		JSONObject thumbnails = snippet.optJSONObject(Constants.THUMBNAILS);
		return getString(thumbnails == null ? null : thumbnails.optJSONObject(size), Constants.URL);
	}

	/**
	 * pageInfo.totalResults, or the number of items read when the page does not report it.
	 */
	private static int getTotalResults(JSONObject root, int itemCount) {
		JSONObject pageInfo = root.optJSONObject(Constants.PAGEINFO);
		if (pageInfo == null || pageInfo.isNull(Constants.TOTAL_RESULTS)) {
			return itemCount;
		}
		return pageInfo.optInt(Constants.TOTAL_RESULTS, itemCount);
	}

	/**
	 * The value as a string, or null when the object or the key is missing or the value is JSON
	 * null.
	 */
	private static String getString(JSONObject obj, String key) {
		if (obj == null || obj.isNull(key)) {
			return null;
		}
		return obj.optString(key, null);
	}

	/**
	 * Like getString, but "" instead of null, for text that is shown.
	 */
	private static String getText(JSONObject obj, String key) {
		String str = getString(obj, key);
		return str == null ? "" : str;
	}

	/**
	 * A count sent as a number or as a string of digits; 0 when it is missing or not a number.
	 */
	private static long getLong(JSONObject obj, String key) {
		String str = getString(obj, key);
		if (str == null) {
			return 0;
		}
		try {
			return Long.parseLong(str.trim());
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(str.trim());
			} catch (NumberFormatException ex) {
				return 0;
			}
		}
	}

	/**
	 * An ISO 8601 duration in seconds, or -1 when it is missing or malformed. "P" alone and a "T"
	 * with nothing after it are malformed; "P0D" (a live broadcast) is 0.
	 */
	private static long toSeconds(String duration) {
		if (duration == null) {
			return -1;
		}
		String str = duration.trim().toUpperCase(Locale.US);
		Matcher m = DURATION.matcher(str);
		if (!m.matches() || str.equals("P") || str.endsWith("T")) {
			return -1;
		}
		long[] unitSeconds = {7 * 24 * 3600L, 24 * 3600L, 3600L, 60L, 1L};
		long seconds = 0;
		try {
			for (int i = 0; i < unitSeconds.length; i++) {
				String group = m.group(i + 1);
				if (group != null) {
					seconds += Long.parseLong(group) * unitSeconds[i];
				}
			}
		} catch (NumberFormatException e) {
			// Too many digits for a long.
			return -1;
		}
		return seconds;
	}

}
