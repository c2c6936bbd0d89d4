package tenx.common.utils.datetime;

import org.joda.time.DateTime;

/**
 * The current time, as a Joda DateTime or formatted with a Joda pattern.
 */
public class DateTimeUtilities {

	private DateTimeUtilities() {
	}

	public static String GetNowAsString(String pattern) {
		// The pattern is Joda's, e.g. "yyyy-MM-dd"; an invalid pattern throws
		// IllegalArgumentException.
		return GetNowAsDateTime().toString(pattern);
	}

	public static DateTime GetNowAsDateTime() {
		// Uses the default time zone.
		return DateTime.now();
	}
}
