/*
 * Holds application-wide settings and session state in static fields, read and written through
 * static getters and setters, so every caller in the process shares one copy. The preferences
 * screen copies user toggles in here as they change. The feed list is replaced as a whole and then
 * searched by feed id, scanning in order and stopping at the first match. getLocaleFromConstant
 * turns an underscore-separated language constant into a Locale, which the playback service uses
 * to pick the speech language.
 */
package au.beldelix;

import android.os.Bundle;

import au.obritor.Feed;
import au.obritor.Language;

import java.util.ArrayList;
import java.util.Locale;

public class Features {

    // application-wide settings and shared state
	
		private static Boolean mark_as_read;
		/**
		 * These flags are Boolean objects, not primitives, so each getter returns null until its
		 * setter has run; unboxing that result into a boolean before then throws.
		 */
		private static Boolean play_auto;
		private static Boolean read_full;
		private static float play_back_vel;				// playback velocity for the text-to-speech player
		private static String currentUser;				// the currently logged user
		private static String auth;						// auth token for the currently logged user
		private static String feed_id;					// the current feed being displayed
		/**
		 * Starts as "d" and only changes through setDateOrder.
		 */
		private static String date_order = "d";
		private static Boolean order_date;
		private static Boolean limit_load;
		private static Boolean load_images;
		/**
		 * Captured once when the class loads, so a later change of the device locale is not seen
		 * here.
		 */
		private static Locale defLocale = Locale.getDefault();	// stores the default locale for this device
		private static ArrayList<Language> languages;
		private static ArrayList<String> names = new ArrayList<String>();
		private static ArrayList<String> urls = new ArrayList<String>();
		private static ArrayList<Feed> feeds = new ArrayList<Feed>();
		/**
		 * Both lists are public and null until some caller assigns them.
		 */
		public static ArrayList<Bundle> unmatched_unread;
		public static ArrayList<String> unmatched_feeds;
		
		// configuration constants
		public static final int _MAX_RETRIEVABLE_FEEDS = 200;
		public static final int _RETRIEVABLE_FEEDS_THRESHOLD = 50;
		public static final int _RETRIEVABLE_FEEDS_PARTIAL = 80;
		public static final int _FULL_READING_MAX = 100;
		public static final int _FULL_READING_MAX_THRESHOLD = 30;
		public static final int _FULL_READING_MAX_PARTIAL = 50;

		public static Locale getDefLocale() {
			return defLocale;
		}
		
		public static ArrayList<Language> getLanguages() {
			return languages;
		}

		public static void setLanguages(ArrayList<Language> languages) {
			Features.languages = languages;
		}

		/**
		 * Unlike the lookup methods below, this one tolerates a null feed list and reports 0 for
		 * it.
		 */
		public static int feedsSize() {
			int size = 0;
			if (feeds != null) size = feeds.size();
			return size;
		}
		
		public static ArrayList<Feed> getFeeds() {
			return feeds;
		}

		public static void setFeeds(ArrayList<Feed> feeds) {
			Features.feeds = feeds;
		}
		
		/**
		 * Updates the first feed whose id equals feed_id, storing lastUpdate divided by 1,000,000
		 * (for example 5,000,000 becomes 5). If no id matches but feed_id contains "reading-list",
		 * entry 0 is updated instead, so that fallback relies on the list holding at least one
		 * feed.
		 */
		public static void setUnreadCount(String feed_id, int count, long lastUpdate) {
			int l = feeds.size();
			Boolean changed = false;
			
			for (int i=0;i<l;i++) {
				if (feeds.get(i).getFeedId().equals(feed_id)) {
					feeds.get(i).setUnread(count);
					feeds.get(i).setLastUpdate(lastUpdate/1000000, true);
					changed = true;
					break;
				}
			}
			// if we ran out of list iterations without having changed the unread count
			if (!changed && feed_id.indexOf("reading-list")>-1) {
				// the Reading List feed is kept in position 0 of the Feeds list
				feeds.get(0).setUnread(count);
				feeds.get(0).setLastUpdate(lastUpdate/1000000, true);
			}
		}
		
		/**
		 * Returns the first matching feed's title, or "" when no feed has this id.
		 */
		public static String getFeedTitle(String feed_id) {
			int l = feeds.size();
			String res = "";
			for (int i=0;i<l;i++) {
				if (feeds.get(i).getFeedId().equals(feed_id)) {
					res = feeds.get(i).getFeedTitle();
					break;
				}
			}
			return res;
		}
		
		/**
		 * Returns false when no feed has this id, so callers cannot tell a missing feed from one
		 * without an icon.
		 */
		public static Boolean getFeedHasIcon(String feed_id) {
			int l = feeds.size();
			Boolean res = false;
			for (int i=0;i<l;i++) {
				if (feeds.get(i).getFeedId().equals(feed_id)) {
					res = feeds.get(i).getHasIcon();
					break;
				}
			}
			return res;
		}

		public static ArrayList<String> getNames() {
			return names;
		}

		public static void setNames(ArrayList<String> names) {
			Features.names = names;
		}
		
		public static Boolean getLimitLoad() {
			return limit_load;
		}

		public static void setLimitLoad(Boolean limit) {
			limit_load = limit;
		}
		
		public static Boolean getLoadImages() {
			return load_images;
		}

		public static void setLoadImages(Boolean load) {
			load_images = load;
		}

		public static Boolean getOrderDate() {
			return order_date;
		}

		public static void setOrderDate(Boolean order) {
			order_date = order;
		}

		public static void addName(String name) {
			names.add(name);
		}
		
		public static ArrayList<String> getUrls() {
			return urls;
		}

		public static void setUrls(ArrayList<String> url) {
			Features.urls = url;
		}
		
		public static void addUrl(String url) {
			urls.add(url);
		}
		
		public static String getDateOrder() {
			return date_order;
		}

		public static void setDateOrder(String order) {
			date_order = order;
		}
		
		public static String getCurrentFeedId() {
			return feed_id;
		}

		public static void setCurrentFeedId(String _feed) {
			feed_id = _feed;
		}
		
		public static String getCurrentUser() {
			return currentUser;
		}

		public static void setCurrentUser(String user) {
			currentUser = user;
		}
		
		public static void setAuth(String _auth) {
			auth = _auth;
		}
		
		public static String getAuth() {
			return auth;
		}
		
		public static Boolean getMarkRead() {
			return mark_as_read;
		}

		public static void setMarkRead(Boolean mark) {
			mark_as_read = mark;
		}
				
		public static Boolean getPlayAuto() {
			return play_auto;
		}

		public static void setPlayAuto(Boolean play) {
			play_auto = play;
		}
		
		public static Boolean getReadFull() {
			return read_full;
		}

		public static void setReadFull(Boolean read) {
			read_full = read;
		}
		
		public static float getPlayBackVel() {
			return play_back_vel;
		}

		public static void setPlayBackVel(float _play_back_vel) {
			play_back_vel = _play_back_vel;
		}
		
		/**
		 * Returns a Locale object from an underscore-separated
		 * language constant passed as param
		 * @param constant The constant for a Locale, as language[_country[_variant]]
		 * @return The appropriate Locale for this String constant
		 */
		public static Locale getLocaleFromConstant( String constant ) {
			// The number of parts after splitting on "_" picks the constructor. "en_US" gives
			// Locale("en", "US") and "en_US_POSIX" uses all three parts. "en" or any constant with
			// four or more parts falls to the default and keeps only the language. Trailing empty
			// parts are dropped, so "en_" also counts as one part.
			Locale l;
			String split_regex = "_";
			String[] lang_data;
			lang_data = constant.split(split_regex);
			switch(lang_data.length) {
				case 2:
					l = new Locale( lang_data[0], lang_data[1] );
					break;
				case 3:
					l = new Locale( lang_data[0], lang_data[1], lang_data[2] );
					break;
				default:
					l = new Locale( lang_data[0] );
					break;
			}
			return l;
		}
		
		
}
