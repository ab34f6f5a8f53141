/*
 * Holds shared string and number values: key names for reading YouTube JSON responses,
 * query-string postfixes that pick the fields a request returns, preference keys, and user-facing
 * message and menu texts. The "$"-joined keys match the older GData feeds, which are requested
 * with YOUTUBE_COMMON_PARAM_POSTFIX. Plain camel-case keys such as items, snippet and pageInfo
 * match v3 responses. Util reads YOUTUBE_V3_APIKEY, IS_DEV and KEY_CHECKTIME from here. Because
 * the postfixes are built by concatenation, their values are fixed when the class loads.
 */
package com.gardadex.util;

public final class Constants 
{
	
	/**
	 * Concatenated into YOUTUBE_COMMON_PARAM_POSTFIX, so every GData postfix below carries "&v=2";
	 * changing this number changes all of them.
	 */
	public static final int YOUTUBE_API_VERSION = 2;
	/**
	 * Util appends this as the last parameter of the v3 statistics URL. Its logger then removes
	 * this exact text from the URL before printing it, so the appended text and the removed text
	 * must stay identical.
	 */
	public static final String YOUTUBE_V3_APIKEY = "&key=YOUR_API_KEY";
	
	/**
	 * Evaluates to "&v=2&alt=json&". The trailing "&" lets a following "fields=..." segment join
	 * as a separate query parameter with no extra separator.
	 */
	public static final String YOUTUBE_COMMON_PARAM_POSTFIX = "&v=" + Constants.YOUTUBE_API_VERSION +"&alt=json&";

	/**
	 * Messages meant for direct display to the user; they are plain text with no formatting
	 * placeholders.
	 */
	public static final String INTERNET_OFF = "You do not have internet connection at the moment. Please try again.";
	public static final String UNABLE_TOREACH_PORTAL = "Server is not responding. Please try again later.";
	public static final String UNKNOWNERROR = "Unknown error occured. Please try again.";
	/**
	 * Not final, so other code can change it at run time. While it is true, Util logs each
	 * statistics request URL (without the key) and the full response body.
	 */
	public static boolean IS_DEV = true;
	
	public static final String PLAYLIST = "playlist";
	
	
	/**
	 * Names read from v3 response objects; they have no "$" because v3 JSON uses plain field
	 * names.
	 */
	public static final String V3_ITEMCOUNT = "itemCount";
	public static final String V3_VIDEO_ID = "videoId";
	/**
	 * In the GData JSON the colon of a namespaced element becomes "$": the postfixes below ask for
	 * media:group and the parser reads media$group. A key added here needs its colon form in the
	 * matching fields list, or the response will not contain it.
	 */
	public static final String GD_FEEDLINK = "gd$feedLink";
	public static final String COUNT_HINT = "countHint";
	public static final String TOTAL_RESULTS = "totalResults";
	public static final String MEDIA_GROUP = "media$group";
	public static final String MEDIA_THUMBNAIL = "media$thumbnail";
	public static final String MEDIA_DESCRPTION = "media$description";
	public static final String VIDEO_ID = "yt$videoid";	
	public static final String TOTAL_VIDEOS_COUNT = "openSearch$totalResults";

	public static final String VIDEO_PLAY_URL = "media$player";
	public static final String VIDEO_DURATION = "yt$duration";
	public static final String SECONDS = "seconds";
	public static final String VIDEO_STATS = "yt$statistics";
	public static final String VIEW_COUNT = "viewCount";
	/**
	 * Key names written by the app itself rather than read from any response.
	 */
	public static final String CHANNEL_KEYS_ARR = "channelkeys";
	public static final String CHANNEL_OBJ = "channelobj";
	public static final String ENTRY = "entry";
	public static final String FEED = "feed";

	public static final String CHANNEL_NAMES_ARR = "channels";
	public static final String VIDEO_INFO = "vinfo";
	public static final String IS_PLAYLIST = "pl";
	
	public static final String YT_PLAYLISTID = "yt$playlistId";
	
	public static final String YT_DESCRPTION = "yt$description";
	
	public static final String PUBLISHED = "published";
	public static final String UPDATED = "updated";
	public static final String YT_COUNTHINT = "yt$countHint";
	public static final String CHANNEL_STATS = "yt$channelStatistics";
	public static final String PAGEINFO = "pageInfo";

	
	/**
	 * Preference keys. KEY_CHECKTIME holds the repeat interval in milliseconds that Util passes to
	 * AlarmManager; if it is absent, Util uses one day.
	 */
	public static final String KEY_CHECKTIME = "chktime";
	
	public static final String KEY_ISCHECKON = "ischkon";
	public static final String KEY_CONNET_SERVICE = "rechek";
	
	public static final String REATE_US_DAY = "reateUsDay";
	public static final String DONOTSHOWAGAIN = "donotshowagain";

	public static final String ALLOW_GOOGLEANALYTICS = "allowga";	
	public static final String SHOW_GOOGLEANALYTICS_DIALOG = "gadialog";
	
		
	public static final String CHANNEL_NAME = "channelname";
	public static final String MENU_ITEM_PLAYLISTINFO = "Playlist Information";
	public static final String MENU_ITEM_VIDEOINFO =  "Video Information";
	public static final String MENU_ITEM_PLAY = "Play";
	public static final String MENU_ITEM_PLAYINTYOUTUBE = "Play on Youtube application";
	public static final String MENU_ITEM_FBSHARE = "Share on Facebook";
	
	
	
	public static final String CHANNEL_KEY = "channel";
	public static final String INTENT_ERROR = "err";
	
	public static final String THUMBNAILS = "thumbnails";
	public static final String MEDIUM = "medium";
	
	/**
	 * Values of the fields partial-response parameter: the server returns only the listed
	 * elements. VIDEOS asks for per-entry player, thumbnail URL, duration, id and view count;
	 * PLAYLIST asks for count hint and playlist id instead.
	 */
	public final static String VIDEOS_FIELDS_POSTFIX = YOUTUBE_COMMON_PARAM_POSTFIX +"fields=openSearch:totalResults,entry(title,published,updated,media:group(media:player,media:thumbnail(@url),media:description,yt:duration,yt:videoid),yt:statistics(@viewCount))";
	public final static String PLAYLIST_FIELDS_POSTFIX = YOUTUBE_COMMON_PARAM_POSTFIX +"fields=openSearch:totalResults,entry(title,published,updated,summary,yt:countHint,media:group(media:thumbnail(@url)),yt:playlistId)";
	
	public final static String CHANNEL_INFO_POSTFIX = YOUTUBE_COMMON_PARAM_POSTFIX + "fields=entry(title,summary,yt:channelId,yt:channelStatistics,author,media:thumbnail(@url),gd:feedLink(@countHint))";
	
	/**
	 * The v3 postfixes start with "&part=" and carry no version parameter, so they must follow a
	 * base URL that already has a query. maxResults=50 sets the page size, and nextPageToken is
	 * requested so the next page can be fetched.
	 */
	public final static String CHANNEL_SEARCH_POSTFIX = "&part=snippet&fields=nextPageToken,pageInfo(totalResults),items(snippet(channelId,title,thumbnails(default)))&type=channel&maxResults=50";
	
	public final static String V3_STATISTICS = "statistics";
	public final static String V3_VIDEO_COUNT = "videoCount";
	public final static String V3_SUBSCRIBER_COUNT = "subscriberCount";
	
	
	/**
	 * Every paged v3 postfix asks for nextPageToken and pageInfo(totalResults); these names match
	 * NEXTPAGETOKEN, PAGEINFO and TOTAL_RESULTS.
	 */
	public final static String V3_PLAYLIST_FIELDS_POSTFIX ="&part=snippet,contentDetails&type=video&fields=nextPageToken,pageInfo(totalResults)," +
			"items(id,contentDetails(itemCount),snippet(title,description,thumbnails(medium(url)),publishedAt))";
				
	public final static String V3_VIDEOS_FIELDS_POSTFIX = "&part=snippet&fields=nextPageToken,pageInfo(totalResults)," +
			"items(snippet(title,description,thumbnails(medium(url)),publishedAt,resourceId(videoId)))";
	
	public final static String V3_VIDEO_SEARCH_FIELDS_POSTFIX = "&part=snippet&order=date&type=video&fields=nextPageToken,pageInfo(totalResults)," +
			"items(id(videoId),snippet(title,description,thumbnails(medium(url)),publishedAt))";
	
	/**
	 * Search and playlist-item results carry no durations, so durations are fetched in a separate
	 * call and matched to the earlier results by item id.
	 */
	public final static String V3_VIDEO_DURATIONS_FIELDS_POSTFIX = "&part=contentDetails&fields=items(id,contentDetails(duration))";
	
	/**
	 * Key under which the GData JSON stores an element's text value, for example the string inside
	 * title.
	 */
	public final static String $T = "$t";
	
	public static final String DESCRIPTION = "description";
	
	public static final String NAME = "name";
	public static final String URI = "uri";
	public static final String URL = "url";
	
	public static final String TITLE = "title";
	public static final String SNIPPET = "snippet";

	public static final String CONTENTDETAILS = "contentDetails";
	public static final String ITEMS = "items";
	
	public static final String V3_DURATION = "duration";
	public static final String V3_PUBLISHED = "publishedAt";
	
	public static final String SUMMARY = "summary";
	public static final String AUTHOR = "author";
	public static final String V3_ID = "id";
	public static final String CHANNELID = "channelId";
	/**
	 * Same value as V3_SUBSCRIBER_COUNT; either one reads the subscriber field of a v3 statistics
	 * object.
	 */
	public static final String SUBSCRIBE_COUNT = "subscriberCount";
	public static final String NEXTPAGETOKEN = "nextPageToken";
	public static final String RESOURCE_ID = "resourceId";
	/**
	 * GData form of the channel id, as opposed to CHANNELID for v3.
	 */
	public static final String CHANNEL_ID = "yt$channelId";
	
	public static final String CHANNEL_IMAGE = "image";
	
	public static final String CHANNEL_LINK = "link";
	
	public static final String CHANNEL = "channel";
	
	public static final String QUERY_STR = "query";
	/**
	 * Thumbnail size names under "thumbnails" in v3 snippets. The postfixes request "medium" for
	 * videos and playlists and "default" for channel search.
	 */
	public static final String DEFAULT = "default";
	public static final String HIGH = "high";
}
