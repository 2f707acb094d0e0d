/*
 * Runs DBManager's feed table on the test application context. It inserts two rows and reads them
 * back through getData in insertion order, then updates counts, edits fields, deletes, truncates
 * and upgrades. Each test builds its own DBManager, and AppTestBase clears DBManager's static db
 * before every test.
 */
package au.db;

import static org.junit.Assert.assertEquals;

import au.AppTestBase;
import au.obritor.Feed;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DBManagerTest extends AppTestBase {

    /**
     * Sets every stored column, so the read-back can compare all eight values in a single
     * assertion.
     */
    private static Feed feed(String id, int unread) {
        Feed f = new Feed();
        f.setFeedId(id);
        f.setFeedTitle("Title " + id);
        f.setCategoryId("user/1/label/L");
        f.setCategoryLabel("L");
        f.setUnread(unread);
        f.setLanguage("fr_FR");
        f.setHasIcon(true);
        f.setLastUpdate(1700000000L, false);
        return f;
    }

    @Test
    public void feedsAreStoredReadBackUpdatedEditedDeletedAndCleared() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.insertFeed(feed("a", 3));
        db.insertFeed(feed("b", 5));
        Feed a = db.getData().get(0);
        assertEquals(Arrays.asList("a", "Title a", "user/1/label/L", "L", 3, "fr_FR", true, 1700000000L),
                Arrays.asList(a.getFeedId(), a.getFeedTitle(), a.getCategoryId(), a.getCategoryLabel(), a.getUnread(),
                        a.getLanguage(), a.getHasIcon(), a.getLastUpdate()));

        // updateFeedsCount matches rows by feed id. Only b's unread count (5 to 9) and its last
        // update change, while a keeps 3.
        Feed b = feed("b", 9);
        b.setLastUpdate(1800000000L, false);
        db.updateFeedsCount(new ArrayList<>(Arrays.asList(b)));
        assertEquals(Integer.valueOf(9), db.getData().get(1).getUnread());
        assertEquals(Long.valueOf(1800000000L), db.getData().get(1).getLastUpdate());
        assertEquals(Integer.valueOf(3), db.getData().get(0).getUnread());

        // editFeed takes parallel arrays of column names and string values for one feed id. The
        // string "false" reads back as the boolean false, and row b is left unchanged.
        db.editFeed(new String[] {"title", "language", "hasIcon"}, new String[] {"Renamed", "de_DE", "false"}, "a");
        a = db.getData().get(0);
        assertEquals(Arrays.asList("Renamed", "de_DE", false), Arrays.asList(a.getFeedTitle(), a.getLanguage(), a.getHasIcon()));
        assertEquals("Title b", db.getData().get(1).getFeedTitle());

        db.deleteFeed("a");
        assertEquals(1, db.getData().size());
        assertEquals("b", db.getData().get(0).getFeedId());
        db.truncateTable();
        assertEquals(0, db.getData().size());
    }

    @Test
    public void anUpgradeDropsAndRecreatesTheTable() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.insertFeed(feed("a", 3));
        // Going from version 4 to 5 drops every row and leaves the table usable. A call with equal
        // old and new versions keeps the row.
        db.onUpgrade(db.getWritableDatabase(), 4, 5);
        assertEquals(0, db.getData().size());
        db.insertFeed(feed("b", 1));
        assertEquals(1, db.getData().size());
        db.onUpgrade(db.getWritableDatabase(), 5, 5);
        assertEquals(1, db.getData().size());
    }
}
