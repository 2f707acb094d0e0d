/*
 * Checks QuariRelManager against the server that serve() starts with the sample data. Login
 * returns a key, the user info and the user id, while a wrong password returns empty strings. With
 * a key set, the subscription list and the unread counts are read into Feed objects, and one
 * item's JSON becomes a FeedItem. Every call that needs a session runs only after a key is put
 * into Features.setAuth, because the manager takes the key from there and not from its arguments.
 */
package au.QuariRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.AppTestBase;
import au.beldelix.Features;
import au.obritor.Feed;
import au.obritor.FeedItem;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class QuariRelManagerTest extends AppTestBase {

    /**
     * getGoogleToken and getSubList are called only after Features.setAuth(key). The sample data
     * then yields four list entries, counting the leading "All items" entry.
     */
    @Test
    public void clientLoginGivesTheKeyTheUserAndAnEditToken() throws Exception {
        serve(sampleData());
        String key = QuariRelManager.getGoogleAuthKey("reader.user", "reader-pass");
        assertFalse(key.isEmpty());
        assertTrue(QuariRelManager.getUserInfo("reader.user", "reader-pass").contains("reader.user@gmail.com"));
        assertEquals("01234567890123456789", QuariRelManager.getGoogleUserID("reader.user", "reader-pass"));
        Features.setAuth(key);
        assertFalse(QuariRelManager.getGoogleToken().isEmpty());
        assertEquals(4, QuariRelManager.getSubList("All items").size());
    }

    /**
     * A refused login gives "" from all three lookups; none of them throws.
     */
    @Test
    public void aWrongPasswordGivesAnEmptyKeyAndNoUserInfo() throws Exception {
        serve(sampleData());
        assertEquals("", QuariRelManager.getGoogleAuthKey("reader.user", "wrong"));
        assertEquals("", QuariRelManager.getUserInfo("reader.user", "wrong"));
        assertEquals("", QuariRelManager.getGoogleUserID("reader.user", "wrong"));
    }

    @Test
    public void subscriptionsAndUnreadCountsAreReadIntoTheFeeds() throws Exception {
        serve(sampleData());
        // issueKey hands out a valid key directly, so this test skips the login round trip.
        Features.setAuth(standIn.issueKey("reader.user@gmail.com"));
        // The argument becomes the title of the first entry, whose id is "reading-list". The
        // subscriptions follow it in the sample's order.
        ArrayList<Feed> feeds = QuariRelManager.getSubList("All items");
        assertEquals("reading-list", feeds.get(0).getFeedId());
        assertEquals("All items", feeds.get(0).getFeedTitle());
        Feed news = feeds.get(1);
        assertEquals("feed/" + standIn.base() + "/news/rss", news.getFeedId());
        assertEquals("Morning News", news.getFeedTitle());
        assertEquals("user/01234567890123456789/label/News", news.getCategoryId());
        assertEquals("News", news.getCategoryLabel());
        assertEquals(standIn.base() + "/news/", news.getHtmlUrl());
        // A feed with no label gets an empty category label rather than null.
        assertEquals("", feeds.get(3).getCategoryLabel());
        assertEquals("Quiet Journal", feeds.get(3).getFeedTitle());

        // This id is unknown to the server. The test checks that such a feed ends with an unread
        // count of 0 instead of keeping null.
        Feed gone = new Feed();
        gone.setFeedId("feed/gone");
        feeds.add(gone);
        Features.setFeeds(feeds);
        // getUnreadCount returns nothing that is checked here. It writes counts and update times
        // into the list held by Features, so Features.setFeeds must come first.
        QuariRelManager.getUnreadCount();
        assertEquals(Integer.valueOf(4), feeds.get(0).getUnread());
        assertEquals(Integer.valueOf(2), news.getUnread());
        assertEquals(Integer.valueOf(0), feeds.get(3).getUnread());
        assertEquals(Integer.valueOf(0), gone.getUnread());
        // The news feed and the reading list both take the newest item's "published" value as
        // their last update, and the news feed is flagged as changed.
        long newest = standIn.item("tag:google.com,2005:reader/item/00000000000000a1").getLong("published");
        assertEquals(Long.valueOf(newest), news.getLastUpdate());
        assertEquals(Long.valueOf(newest), feeds.get(0).getLastUpdate());
        assertTrue(news.getChanged());
    }

    @Test
    public void itemsTakeTheirTextFromContentOrSummary() throws Exception {
        // The tech feed's id in the data gains a query string, and the items are then requested by
        // that full id.
        serve(sampleData().replace("tech/atom", "tech/atom?format=full&n=1"));
        Features.setAuth(standIn.issueKey("reader.user@gmail.com"));
        // With read-full set, getReadingItems(id, false, 10) returns JSON text that holds an
        // "items" array.
        Features.setReadFull(true);
        JSONObject tech = new JSONObject(QuariRelManager.getReadingItems("feed/" + standIn.base() + "/tech/atom?format=full&n=1", false, 10));
        FeedItem item = QuariRelManager.getProcessItem(tech.getJSONArray("items").getJSONObject(0));
        assertEquals("A faster build", item.getTitle());
        assertEquals("Caching the compiler output halves the build time.", item.getDescription());
        assertEquals("Tech Notes", item.getSourceFeed());
        assertEquals("tag:google.com,2005:reader/item/00000000000000b1", item.getItemId());
    }
}
