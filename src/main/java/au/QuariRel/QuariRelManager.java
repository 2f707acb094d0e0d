/*
 * Acts as a client for a Reader-style HTTP API. It logs in with a username and password, lists
 * subscriptions, fetches unread counts and item streams, and posts star or read edits for single
 * items. Each request uses a new DefaultHttpClient and reads the reply as UTF-8 text through
 * _getResponseBody. Calls made after login send whatever key Features.getAuth() returns, in a
 * GoogleLogin Authorization header. The item edits first call getGoogleToken for a fresh token.
 * The static fields nameVP, _G_TOKEN and _USER_ID hold the values from the latest call that set
 * them and are shared by all callers.
 */
package au.QuariRel;

import android.net.Uri;

import au.obritor.Feed;
import au.obritor.FeedItem;
import au.beldelix.Features;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class QuariRelManager {
	
	// The setting quarirel.server (scheme, host and port) points both addresses at another server
	private static final String _SERVER = System.getProperty("quarirel.server");
	/**
	 * With the setting unset, login goes to the https host and every reader path goes to the http
	 * host.
	 */
	private static final String _GOOGLE_LOGIN_URL = (_SERVER == null ? "https://www.google.com" : _SERVER) + "/accounts/ClientLogin";
	private static final String _READER_BASE_URL = (_SERVER == null ? "http://www.google.com" : _SERVER) + "/reader/";
	private static final String _API_URL = _READER_BASE_URL+"api/0/";
	private static final String _SUBSCRIPTIONS_EXPORT_URL = _READER_BASE_URL+"subscriptions/export";
	private static final String _CONTENTS_URL =_API_URL+ "stream/contents/";
	private static final String _UNREAD_ITEMS_LIST_URL = _API_URL+"unread-count";
	private static final String _ITEM_SELECT_ID = "tag:google.com,2005:reader/item/";
	private static final String _STARRED = "user/-/state/com.google/starred";
	private static final String _READ = "user/-/state/com.google/read";
	private static final String _SUBSCRIPTION_URL = _API_URL+"subscription/edit";
	private static final String _EDIT_TAG_URL = _API_URL+"tag/edit";
	private static final String _DISABLE_TAG_URL = _API_URL+"disable-tag";
	private static final String _RENAME_TAG_URL = _API_URL+"rename-tag";
	private static final String _TAG_LIST_URL = _API_URL+"tag/list";
	private static final String _SUBSCRIPTION_LIST_URL = _API_URL+"subscription/list";
	private static final String _APP_NAME = "Redio";
	/**
	 * The client name is already in the query string, so the edit posts only add form fields.
	 */
	private static final String _ITEM_EDITING_URL = _API_URL+"edit-tag?client="+_APP_NAME;
	private static final String _USER_LABEL = "user/-/label/";
	private static final String _USER_STATE = "user/-/state/com.google/";
	private static final String _READING_LIST_URL = _CONTENTS_URL + _USER_STATE+"reading-list";
	private static final String _APP_FULL = "SampleSoft-"+_APP_NAME+"-0.9";
	private static final String _AUTHPARAMS = "GoogleLogin auth=";
	/**
	 * nameVP is replaced by each form post, and _G_TOKEN holds the last body read by
	 * getGoogleToken, markItemStarred or markItemAsRead.
	 */
	private static ArrayList<NameValuePair> nameVP;
	private static String _G_TOKEN;
	private static String _USER_ID;
	private static final String _TOKEN_URL = _API_URL+"token";
	private static final String _APP_TAG = "";
	private static final String _USER_INFO_URL = _API_URL+"user-info";
	
	/**
	 * Pass the bare account name, because the code appends the mail domain itself. Network
	 * failures from execute propagate as IOException.
	 */
	public static String getGoogleAuthKey (String _USERNAME, String _PASSWORD) throws UnsupportedEncodingException, IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(_GOOGLE_LOGIN_URL);
		nameVP = new ArrayList<NameValuePair> ();
		nameVP.add(new BasicNameValuePair("accountType","GOOGLE"));
		nameVP.add(new BasicNameValuePair("Email",_USERNAME+"@gmail.com"));
		nameVP.add(new BasicNameValuePair("Passwd",_PASSWORD));
		nameVP.add(new BasicNameValuePair("service","reader"));
		nameVP.add(new BasicNameValuePair("source","&lt;"+_APP_FULL+"&gt;"));
		request.setHeader("User-Agent", "&lt;"+_APP_NAME);
		try {
		  // If encoding fails, the stack trace is printed and the request is still sent, without a
		  // body.
		  request.setEntity(new UrlEncodedFormEntity(nameVP));
		} catch (UnsupportedEncodingException e) {
		  e.printStackTrace();
		}
	
		HttpResponse res = client.execute(request);
		String responseText = _getResponseBody(res.getEntity());
		// Just to parse out the basic Auth String
		String _AUTHKEY;
		if (responseText.indexOf("Auth=") > -1) {
			// Keeps everything from the first "Auth=" to the end and strips the marker, so a body
			// of "SID=a\nAuth=xyz" gives "xyz". Any trailing newline stays.
			_AUTHKEY = responseText.substring(responseText.indexOf("Auth="), responseText.length()).replace("Auth=", "");
		} else { _AUTHKEY = "";}
		return _AUTHKEY;
	}
	
	public static String getGoogleToken() throws UnsupportedEncodingException, IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(_TOKEN_URL);
		request.setHeader("User-Agent", "&lt;"+_APP_NAME);
		// Uses the stored key from Features.getAuth(), not a fresh login. The raw body is both
		// cached and returned, untrimmed.
		request.setHeader("Authorization", _AUTHPARAMS + Features.getAuth());
		HttpResponse res = client.execute(request);
		_G_TOKEN = _getResponseBody(res.getEntity());
		return _G_TOKEN;
	}
	
	public static String getUserInfo(String _USERNAME, String _PASSWORD) throws UnsupportedEncodingException, IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		// ck carries the current time in milliseconds, so every request URL differs.
		HttpGet request = new HttpGet(_USER_INFO_URL+"?ck="+Long.toString(new Date().getTime())+"&client="+_APP_NAME);
		request.setHeader("User-Agent", "&lt;"+_APP_NAME);
		// Logs in again on every call.
		String auth_key = getGoogleAuthKey(_USERNAME, _PASSWORD);
		String _USERINFO;
		// If the login yields no key, no request is sent and an empty string comes back.
		if (auth_key != "") {
			request.setHeader("Authorization", _AUTHPARAMS + auth_key);
			HttpResponse res = client.execute(request);
			_USERINFO = _getResponseBody(res.getEntity());
		}
		else {_USERINFO = "";}
		return _USERINFO;
	}
	
	public static String getGoogleUserID(String _USERNAME, String _PASSWORD) throws UnsupportedEncodingException, IOException {
		// The user id is the userId field of the user-info response; a failed login gives none
		String _USERID;
		try {
			_USERID = new JSONObject(getUserInfo(_USERNAME, _PASSWORD)).getString("userId");
		} catch (JSONException e) { _USERID = ""; }
		// _USER_ID is overwritten even when parsing fails, so it becomes empty after a bad login.
		_USER_ID = _USERID;
		return _USERID;
	}
	
	public static ArrayList<Feed> getSubList(String all_name) throws UnsupportedEncodingException, IOException {
		ArrayList<Feed> out = new ArrayList<Feed> ();
		String auth = Features.getAuth();
		// Jsoup fetches and parses the subscription list with a five-second timeout.
		Document doc = Jsoup
				.connect(_SUBSCRIPTION_LIST_URL)
				.header("Authorization", _AUTHPARAMS +auth )
				.userAgent("&lt;" + _APP_NAME + "&gt;")
				.timeout(5000).get();
		// A synthetic first entry with the id "reading-list" stands for all items, under the
		// caller's title.
		Feed f = new Feed();
		f.setFeedId("reading-list");
		f.setFeedTitle(all_name);
		out.add(f);
		// Walks every string element in document order as one flat stream, so each subscription
		// must end with its htmlUrl. Elements after the last htmlUrl are dropped.
		Elements feeds = doc.select("string");
		Feed f1 = new Feed();
		for (Element feed : feeds)
		{
			// An id becomes the feed id only while getFeedId() is the empty literal. Any later id
			// becomes the category id, so with several categories the last one wins. For example,
			// id=F, title=T, id=C1, id=C2, htmlUrl=H gives a feed F titled T with category C2.
			if ((feed.attr("name").equals("id")) && (f1.getFeedId() == "")) {
				f1.setFeedId(feed.text());
			}
			else {
			if (feed.attr("name").equals("title")) {
				f1.setFeedTitle(feed.text());
			}
			else {
				if ((feed.attr("name").equals("id"))) {
					f1.setCategoryId(feed.text());
				}
				else {
					if ((feed.attr("name").equals("label"))) {
						f1.setCategoryLabel(feed.text());
					}
					else {
						if ((feed.attr("name").equals("htmlUrl"))) {
							f1.setHtmlUrl(feed.text());
							// htmlUrl closes the current feed and starts a new one.
							out.add(f1);
							f1 = new Feed();
						}
					}
				}
			}
			}
		}
		return out;
	}
	
	public static void getUnreadCount() throws UnsupportedEncodingException, IOException {
		String auth = Features.getAuth();
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(_UNREAD_ITEMS_LIST_URL+"?allcomments=true&output=json&ck="+Long.toString(new Date().getTime())+"&client="+_APP_NAME);
		request.setHeader("User-Agent", "&lt;"+_APP_NAME);
		request.setHeader("Authorization", _AUTHPARAMS + auth);
		HttpResponse res = client.execute(request);
		String responseText = _getResponseBody(res.getEntity());
		JSONArray jsarr;
		try {
			JSONObject full = new JSONObject(responseText);
			jsarr = full.getJSONArray("unreadcounts");
		} catch (JSONException je) {
			// A reply that is not JSON, or has no unreadcounts array, fails the whole call.
			throw new RuntimeException(je);
		}
		final int l = jsarr.length();
		for (int i=0; i <l; i++) {
		    try {
		        JSONObject jsobj = jsarr.getJSONObject(i);
		        String id = jsobj.getString("id");
		    	// Keeps feed streams and the reading-list total and drops other user streams.
		    	// "feed/x" and ".../state/com.google/reading-list" are kept, while
		    	// "user/1/label/News" is dropped.
		    	if ((id.indexOf("user/") == -1) || (id.indexOf("reading-list") > -1)) {
		    		Features.setUnreadCount(id, Integer.parseInt(jsobj.getString("count")), Long.parseLong(jsobj.getString("newestItemTimestampUsec")));
		    	}
		    } catch (JSONException e) { 
		    	// An entry missing a field is skipped and the loop goes on.
		    	continue; }
		}
		ArrayList<Feed> fs = Features.getFeeds();
		int m = fs.size();
		// Feeds whose unread value is still -1 after the pass are set to 0.
		for (int j = 0; j < m; j++) {
			if (fs.get(j).getUnread().intValue() == -1) {Features.getFeeds().get(j).setUnread(0);}
		}
	}

	public static String getReadingItems(String feed_id, Boolean total_load, int totalItems) throws UnsupportedEncodingException, IOException {
		String auth = Features.getAuth();
		int maxItems;
		// A partial load picks one of two Features limits, depending on getReadFull(). A total
		// load asks for totalItems.
		if (!total_load) {
			if (Features.getReadFull()) {
				maxItems = Features._FULL_READING_MAX_PARTIAL;
			} else {
				maxItems = Features._RETRIEVABLE_FEEDS_PARTIAL;
			}
		} else {maxItems = totalItems;}
		// n never exceeds totalItems, so a partial limit of 20 with totalItems 8 asks for 8, and
		// totalItems 0 asks for none.
		if (maxItems > totalItems) {maxItems = totalItems;}
		String s;
		if (feed_id.equals("reading-list")) {
			s = _READING_LIST_URL;
		}
		else {
			// Feed ids are URI-encoded because they are placed in the path.
			s = _CONTENTS_URL + Uri.encode(feed_id);
		}
		DefaultHttpClient client = new DefaultHttpClient();
		// The read state goes in xt and the chosen count goes in n.
		HttpGet request = new HttpGet(s+"?ot=1253066400&r=n&ck="+Long.toString(new Date().getTime())+"&client="+_APP_NAME+"&xt="+_READ+"&n="+Integer.toString(maxItems));
		request.setHeader("User-Agent", "&lt;"+_APP_NAME);
		request.setHeader("Authorization", _AUTHPARAMS + auth);
		HttpResponse res = client.execute(request);
		return _getResponseBody(res.getEntity());
	}
	
	public static FeedItem getProcessItem(JSONObject jsobj) throws UnsupportedEncodingException, IOException {
		FeedItem m = new FeedItem();
	    // Fields are set in this order, and the first missing key stops the rest silently. If
	    // "origin" is absent, the item keeps its title and description but has no source, id or
	    // date.
	    try {
	        m.setTitle(jsobj.getString("title"));
	        // Full content is preferred, and the summary is used only when no content exists.
	        if (jsobj.has("content")) {
	        	m.setDescription(jsobj.getJSONObject("content").getString("content"));
	        }
	        else if (jsobj.has("summary")) {
	        	m.setDescription(jsobj.getJSONObject("summary").getString("content"));
	        }
	        m.setSourceFeedId(jsobj.getJSONObject("origin").getString("streamId"));
	        m.setItemId(jsobj.getString("id"));
	        m.setDate(jsobj.getInt("published"));
	        m.setSourceFeed(jsobj.getJSONObject("origin").getString("title"));
			} catch (JSONException e) {}
		return m;
	}
	
	public static String markItemStarred(String _ITEM_ID) throws UnsupportedEncodingException, IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(_ITEM_EDITING_URL);
		nameVP = new ArrayList<NameValuePair> ();
		nameVP.add(new BasicNameValuePair("a",_STARRED));
		// Fetches a fresh token with a separate GET, so each call makes two requests.
		nameVP.add(new BasicNameValuePair("T",getGoogleToken()));
		nameVP.add(new BasicNameValuePair("async","true"));
		nameVP.add(new BasicNameValuePair("ac","edit"));
		nameVP.add(new BasicNameValuePair("i",_ITEM_ID));
		request.setHeader("Authorization", _AUTHPARAMS + Features.getAuth());
		request.setHeader("User-Agent", "&lt;"+_APP_NAME);
		try {
		  request.setEntity(new UrlEncodedFormEntity(nameVP));
		} catch (UnsupportedEncodingException e) {
		  e.printStackTrace();
		}
		HttpResponse res = client.execute(request);
		// The edit reply body replaces the cached token and is returned.
		_G_TOKEN = _getResponseBody(res.getEntity());
		return _G_TOKEN;
	}
	
	public static String markItemAsRead(String _ITEM_ID) throws UnsupportedEncodingException, IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(_ITEM_EDITING_URL);
		nameVP = new ArrayList<NameValuePair> ();
		// Same form as markItemStarred, except the read state is sent in "a".
		nameVP.add(new BasicNameValuePair("a",_READ));
		nameVP.add(new BasicNameValuePair("T",getGoogleToken()));
		nameVP.add(new BasicNameValuePair("async","true"));
		nameVP.add(new BasicNameValuePair("ac","edit"));
		nameVP.add(new BasicNameValuePair("i",_ITEM_ID));
		request.setHeader("Authorization", _AUTHPARAMS + Features.getAuth());
		request.setHeader("User-Agent", "&lt;"+_APP_NAME);
		try {
		  request.setEntity(new UrlEncodedFormEntity(nameVP));
		} catch (UnsupportedEncodingException e) {
		  e.printStackTrace();
		}
		HttpResponse res = client.execute(request);
		_G_TOKEN = _getResponseBody(res.getEntity());
		return _G_TOKEN;
	}
	
	
	public static String _getResponseBody(final HttpEntity entity) throws IOException, ParseException {
        // A null entity is a caller error, while a null stream yields an empty string.
        if (entity == null) throw new IllegalArgumentException("HTTP entity may not be null");
        
        InputStream instream = entity.getContent();
        if (instream == null) return "";
        // An unknown length reports -1, so bodies without a declared length pass this check.
        if (entity.getContentLength() > Integer.MAX_VALUE) throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        // Always decodes as UTF-8, whatever charset the Content-Type declares.
        String charset = "UTF-8";
        Reader reader = new InputStreamReader(instream, charset);
        final StringBuilder buffer = new StringBuilder();
        try {
                final char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                        buffer.append(tmp, 0, l);
            }
        }finally {
            // Closing the reader also closes the entity's stream, even when a read throws.
            reader.close();
        }
        return buffer.toString();
	}

	/**
	 * Returns the charset parameter of the first Content-Type element, or null. "text/html;
	 * charset=ISO-8859-1" gives "ISO-8859-1", while "text/plain" or a missing header gives null.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {
		if (entity == null) throw new IllegalArgumentException("HTTP entity may not be null");

		String charset = null;
		if (entity.getContentType() != null) {
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) charset = param.getValue();
			}
		}
		return charset;
    }
}
