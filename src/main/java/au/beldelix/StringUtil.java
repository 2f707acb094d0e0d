package au.beldelix;

import java.util.Date;

/**
 * String and time helpers shared by the feed list, the player and the icon loader.
 */
public class StringUtil {

	/**
	 * Returns the root of a site's address with its trailing slash, e.g.
	 * "http://example.com/blog/" gives "http://example.com/". An address without a scheme is
	 * returned as it is.
	 */
	public static String getRootURL(String url) {
		int host = url.indexOf("://");
		if (host == -1)
			return url;
		int path = url.indexOf('/', host + 3);
		return path == -1 ? url + "/" : url.substring(0, path + 1);
	}

	/**
	 * Turns a feed id into a file name: every character other than a letter, a digit, '.', '-'
	 * or '_' becomes '_'.
	 */
	public static String fixFeedIdChars(String feed_id) {
		return feed_id.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Returns the seconds elapsed since the given time, itself in seconds since the epoch.
	 */
	public static long getDiffSeconds(long last_update) {
		return new Date().getTime() / 1000 - last_update;
	}
}
