package au;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import au.beldelix.Features;
import au.db.DBManager;
import au.evsatix.FeedPlayer;
import au.evsatix.FeedScreen;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderStandIn;
import start.StartApp;

/**
 * Each test starts as a new process would: the app's static state cleared, and the Reader
 * stand-in serving the given data on the port that the setting names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ReaderStandIn standIn;

    @Before
    public void newProcess() throws Exception {
        StartApp.holdBackground();
        Features.setLanguages(null);
        Features.setFeeds(new ArrayList<>());
        Features.setAuth(null);
        setStatic(FeedScreen.class, "account", null);
        setStatic(DBManager.class, "db", null);
        FeedPlayer.playService = null;
        FeedPlayer.bound = false;
    }

    @After
    public void stopStandIn() {
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** Serves this data; a stand-in started again still knows the device's key. */
    protected void serve(String data) throws Exception {
        if (standIn != null) {
            standIn.stop();
        }
        standIn = StartApp.standIn(data);
        if (Features.getAuth() != null) {
            standIn.acceptKey(StartApp.USER, Features.getAuth());
        }
    }

    /** The device: the stand-in serving this data, and the Google account that it knows. */
    protected void device(String data) throws Exception {
        serve(data);
        StartApp.addAccounts(standIn, StartApp.USER);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static String sampleData() throws Exception {
        return StartApp.sampleData();
    }

    /** One user and one feed "Long Feed" with this many unread items, numbered from the newest. */
    protected static String feedData(int items) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < items; i++) {
            list.put(new JSONObject().put("id", "item-" + i).put("age", 60 * (i + 1)).put("title", "Item " + i)
                    .put("content", "<p>Body " + i + "</p>"));
        }
        JSONObject feed = new JSONObject().put("id", "feed/{base}/long/rss").put("title", "Long Feed")
                .put("htmlUrl", "{base}/long/").put("items", list);
        JSONObject user = new JSONObject().put("email", StartApp.USER).put("password", "reader-pass")
                .put("id", "01234567890123456789");
        return new JSONObject().put("users", new JSONArray().put(user)).put("feeds", new JSONArray().put(feed)).toString();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
