package com.gardadex.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the RFC 3339 times the YouTube Data API sends, such as "2014-05-01T12:30:00.000Z".
 */
public final class ISO8601 {

	/**
	 * Date, 'T', time, optional fraction of a second, then 'Z' or a numeric offset with or without
	 * the colon. The letters may be lower case, as RFC 3339 allows.
	 */
	private static final Pattern RFC3339 = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})[Tt](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?([Zz]|([+-])(\\d{2}):?(\\d{2}))");

	private ISO8601() {
	}

	/**
	 * Returns the time in milliseconds since the epoch (UTC). The milliseconds are kept and any
	 * further digits of the fraction are dropped; an offset is taken away, so
	 * "2014-05-01T14:30:00+02:00" gives the same value as "2014-05-01T12:30:00Z". Null, empty or
	 * malformed input, or a field out of range (month 13, hour 24), throws ParseException.
	 */
	public static long toLongTime(String iso8601string) throws ParseException {
		if (iso8601string == null) {
			throw new ParseException("No time given", 0);
		}
		String str = iso8601string.trim();
		Matcher m = RFC3339.matcher(str);
		if (!m.matches()) {
			throw new ParseException("Not an RFC 3339 time: " + iso8601string, 0);
		}
		try {
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.clear();
			// Strict, so 2014-02-30 is refused rather than rolled into March.
			cal.setLenient(false);
			cal.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
			cal.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
			cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
			cal.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
			int millis = 0;
			String fraction = m.group(7);
			if (fraction != null) {
				// ".5" is 500 ms and ".123456" is 123 ms.
				String ms = (fraction + "00").substring(0, 3);
				millis = Integer.parseInt(ms);
			}
			cal.set(Calendar.MILLISECOND, millis);
			long time = cal.getTimeInMillis();
			if (m.group(9) != null) {
				int offHours = Integer.parseInt(m.group(10));
				int offMinutes = Integer.parseInt(m.group(11));
				if (offHours > 23 || offMinutes > 59) {
					throw new ParseException("Bad offset in " + iso8601string, m.start(8));
				}
				long offset = (offHours * 60L + offMinutes) * 60000L;
				// Local time minus a positive offset is UTC.
				time = "+".equals(m.group(9)) ? time - offset : time + offset;
			}
			return time;
		} catch (IllegalArgumentException e) {
			// The strict calendar refuses fields out of range here.
			throw new ParseException("Field out of range in " + iso8601string, 0);
		}
	}

}
