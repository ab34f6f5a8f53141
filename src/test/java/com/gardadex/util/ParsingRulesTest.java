/*
 * Unit tests for the JSON helpers, the ISO 8601 time reader and the version comparison, run
 * through Enclosed as two nested suites: Json under AppTestRunner and Plain under the default
 * JUnit runner. The JSON cases feed small hand-written answers, with single quotes turned into
 * double quotes by j. They check which fields are read, which items are skipped, what empty
 * answers give and which inputs throw JSONException.
 */
package com.gardadex.util;

import static org.junit.Assert.*;

import com.gardadex.model.Channel;
import com.gardadex.model.ChannelSearchResults;
import com.gardadex.model.PlayList;
import com.gardadex.model.VideoInfo;
import com.gardadex.model.VideoPageResults;

import java.text.ParseException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import com.gardadex.AppTestRunner;

@RunWith(Enclosed.class)
public class ParsingRulesTest {

	/** The JSON texts below use ' for ". */
	private static String j(String s) {
		// Replaces every single quote, so no value in these texts can hold an apostrophe.
		return s.replace('\'', '"');
	}

	@RunWith(AppTestRunner.class)
	public static class Json {

		@Test
		public void videoPagesReadTheirFieldsAndSkipItemsWithoutId() throws Exception {
			// The second item has no videoId and is dropped, and the missing description reads as
			// an empty string. The total comes from pageInfo.totalResults, 13, not from the item
			// count.
			VideoPageResults page = JsonParsingHelper.parseVideosV3(j("{'items':[{'snippet':{'title':'Seedlings',"
					+ "'publishedAt':'2023-10-10T12:36:00.000Z','thumbnails':{'medium':{'url':'m.png'}},"
					+ "'resourceId':{'videoId':'CEddszai_7k'}}},{'snippet':{'title':'no id'}}],"
					+ "'nextPageToken':'P2','pageInfo':{'totalResults':13}}"));
			VideoInfo v = page.getVidoes().get(0);
			assertEquals(Arrays.asList("CEddszai_7k", "Seedlings", "", "m.png", "2023-10-10T12:36:00.000Z"),
					Arrays.asList(v.getVideoId(), v.getTitle(), v.getDescription(), v.getLogoUrl(), v.getPublishTime()));
			assertEquals(1, page.getVidoes().size());
			assertEquals("P2", page.getNextPageToken());
			assertEquals(13, page.getTotalResults());

			// An empty object yields an empty list and a null page token rather than an exception.
			page = JsonParsingHelper.parseVideosV3("{}");
			assertTrue(page.getVidoes().isEmpty());
			assertNull(page.getNextPageToken());

			// Search results keep only items whose id carries a videoId. The total reads 1,
			// matching the one kept video, since this answer has no pageInfo.
			page = JsonParsingHelper.parseSearchResults(j("{'items':[{'id':{'kind':'youtube#channel','channelId':'UC1'}},"
					+ "{'id':{'videoId':'gvbRysUiB9o'},'snippet':{'title':'Staking'}}]}"));
			assertEquals(1, page.getVidoes().size());
			assertEquals("Staking", page.getVidoes().get(0).getTitle());
			assertEquals(1, page.getTotalResults());

			// Playlists without an id are skipped, and the video count comes from
			// contentDetails.itemCount.
			List<PlayList> lists = JsonParsingHelper.parsePlayLists(j("{'items':[{'id':'PL1','contentDetails':{'itemCount':3},"
					+ "'snippet':{'title':'Tomato diaries'}},{'snippet':{'title':'no id'}}]}")).getPlayLists();
			assertEquals(1, lists.size());
			assertEquals("Tomato diaries", lists.get(0).getTitle());
			assertEquals(3, lists.get(0).getVideoCount());
		}

		@Test
		public void channelAnswersGiveIdsCountsAndNullWhenNothingMatches() throws Exception {
			// Channel search copies the snippet's channelId into both the id and the key, takes
			// the default thumbnail as the logo, and skips the item without a channelId.
			ChannelSearchResults found = JsonParsingHelper.parseChannelSearchResults(j("{'items':[{'snippet':{'channelId':'UC1',"
					+ "'title':'Tiny Kitchen Lab','thumbnails':{'default':{'url':'d.png'}}}},{'snippet':{'title':'no id'}}],"
					+ "'nextPageToken':'P2','pageInfo':{'totalResults':56}}"));
			Channel c = found.getChannels().get(0);
			assertEquals(Arrays.asList("UC1", "UC1", "Tiny Kitchen Lab", "d.png"),
					Arrays.asList(c.getChannelId(), c.getChannelKey(), c.getName(), c.getLogo_url()));
			assertEquals(1, found.getChannels().size());
			assertEquals(56, found.getTotalResults());

			// Each channel id maps to [videoCount, subscriberCount] as longs parsed from strings,
			// with 0 where the subscriber count is missing.
			Map<String, ?> stats = JsonParsingHelper.parseChannelStatistics(j("{'items':[{'id':'UC1','statistics':"
					+ "{'videoCount':'13','subscriberCount':'1200'}},{'id':'UC2','statistics':{'videoCount':'2'}}]}"));
			assertEquals(Arrays.asList(13L, 1200L), stats.get("UC1"));
			assertEquals(Arrays.asList(2L, 0L), stats.get("UC2"));

			// An empty items array yields null instead of throwing.
			assertEquals("UC1", JsonParsingHelper.parseChannelIdFromUserName(j("{'items':[{'id':'UC1'}]}")));
			assertNull(JsonParsingHelper.parseChannelIdFromUserName(j("{'items':[]}")));

			// In the feed format, values sit under $t. The video count is the countHint found in
			// the gd$feedLink array, here on its second entry, and a feed without entries gives
			// null.
			c = JsonParsingHelper.parseChannel(j("{'feed':{'entry':[{'title':{'$t':'Garden Corner'},'yt$channelId':{'$t':'UC1'},"
					+ "'yt$channelStatistics':{'subscriberCount':'5'},'gd$feedLink':[{'rel':'x'},{'countHint':13}]}]}}"));
			assertEquals(Arrays.asList("Garden Corner", "UC1", 5L, 13L),
					Arrays.asList(c.getName(), c.getChannelId(), c.getSubsribers(), c.getVideosCount()));
			assertNull(JsonParsingHelper.parseChannel(j("{'feed':{}}")));
			assertEquals(13, JsonParsingHelper.retrieveVideoCount(j("{'feed':{'openSearch$totalResults':{'$t':13}}}")));
		}

		@Test
		public void durationsAreShownAsClockTimesAndBadOnesLeftOut() throws Exception {
			// Durations become clock text: PT1H2M5S gives 01:02:05, and without hours PT4M13S
			// gives 04:13. An unparsable duration and an item without contentDetails are left out
			// of the map.
			Map<String, String> d = JsonParsingHelper.parseVideosDurations(j("{'items':[{'id':'a','contentDetails':"
					+ "{'duration':'PT1H2M5S'}},{'id':'b','contentDetails':{'duration':'PT4M13S'}},"
					+ "{'id':'c','contentDetails':{'duration':'4 minutes'}},{'id':'d'}]}"));
			assertEquals("01:02:05", d.get("a"));
			assertEquals("04:13", d.get("b"));
			assertEquals(2, d.size());
		}

		@Test
		public void badJsonAndMissingCountsThrow() {
			// Non-JSON text makes every parser throw instead of returning an empty result.
			// parseChannel also throws on an object without feed, and retrieveVideoCount on a feed
			// without its total.
			String bad = "<html>quota exceeded</html>";
			assertThrows(JSONException.class, () -> JsonParsingHelper.parseVideosV3(bad));
			assertThrows(JSONException.class, () -> JsonParsingHelper.parseSearchResults(bad));
			assertThrows(JSONException.class, () -> JsonParsingHelper.parsePlayLists(bad));
			assertThrows(JSONException.class, () -> JsonParsingHelper.parseChannelSearchResults(bad));
			assertThrows(JSONException.class, () -> JsonParsingHelper.parseChannelStatistics(bad));
			assertThrows(JSONException.class, () -> JsonParsingHelper.parseChannelIdFromUserName(bad));
			assertThrows(JSONException.class, () -> JsonParsingHelper.parseVideosDurations(bad));
			assertThrows(JSONException.class, () -> JsonParsingHelper.parseChannel("{}"));
			assertThrows(JSONException.class, () -> JsonParsingHelper.retrieveVideoCount(j("{'feed':{}}")));
		}
	}

	public static class Plain {

		@Test
		public void timesAreReadInUtcWithOrWithoutMillisAndOffset() throws Exception {
			// Every form is compared against one instant. Fractional seconds add milliseconds (.5
			// gives 500), and offsets are subtracted, so 14:36+02:00 and 07:06-0530 both land on
			// 12:36 UTC.
			long t = Instant.parse("2023-10-10T12:36:00Z").toEpochMilli();
			assertEquals(t, ISO8601.toLongTime("2023-10-10T12:36:00.000Z"));
			assertEquals(t, ISO8601.toLongTime("2023-10-10T12:36:00Z"));
			assertEquals(t + 500, ISO8601.toLongTime("2023-10-10T12:36:00.5Z"));
			assertEquals(t, ISO8601.toLongTime("2023-10-10T14:36:00+02:00"));
			assertEquals(t, ISO8601.toLongTime("2023-10-10T07:06:00-0530"));
		}

		@Test
		public void badTimesThrowParseException() {
			// Null, empty, date-only, words, month 13 and a non-existent 30 February all throw
			// ParseException, so the reader does not roll invalid dates over.
			for (String s : new String[] {null, "", "2023-10-10", "yesterday", "2023-13-01T00:00:00Z", "2014-02-30T10:00:00Z"}) {
				assertThrows(s, ParseException.class, () -> ISO8601.toLongTime(s));
			}
		}

		@Test
		public void youTubeAppVersionsCompareNumerically() throws Exception {
			// Parts compare as numbers, not text, so 2 < 10 and 16 > 9. A version that matches as
			// far as it goes but is shorter is lower, so 4.2 < 4.2.16. Each case here yields
			// exactly -1, 0 or 1.
			assertEquals(0, Util.compareVersion("4.2.16", "4.2.16"));
			assertEquals(-1, Util.compareVersion("4.2.16", "4.10.1"));
			assertEquals(-1, Util.compareVersion("4.2.16", "4.2.100"));
			assertEquals(1, Util.compareVersion("4.2.16", "4.2.9"));
			assertEquals(1, Util.compareVersion("4.2.16", "3.9"));
			assertEquals(-1, Util.compareVersion("4.2", "4.2.16"));
			assertEquals(1, Util.compareVersion("4.2.16", "4.2"));
		}
	}
}
