/*
 * Drives FeedPlayer the way a user does. Each test serves data, launches the feed list and taps a
 * row. It then binds the player to a PlayService that Robolectric creates and presses the player's
 * buttons, while StartApp.settle runs the held background work and main-looper tasks. Assertions
 * read the views, the text spoken to NRApplication.sTTS, the service's notification and item flags
 * on the server. Preferences are committed before open(), so the launch sees them; the last tests
 * also cover FeedItem's image extraction and PreferencesAct.
 */
package au.evsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.preference.CheckBoxPreference;
import android.support.v4.view.ViewPager;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.AppTestBase;
import au.beldelix.Features;
import au.cyvolor.NRApplication;
import au.obritor.FeedItem;
import au.valvolia.PlayService;
import au.zennenex.PreferencesAct;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import start.StartApp;

public class FeedPlayerTest extends AppTestBase {

    /**
     * The texts the engine should receive for the news feed's two items, in feed order.
     */
    private static final String BRIDGE = "Harbour bridge reopens. The bridge reopened this morning after repairs.Traffic is light.... ";
    private static final String RAIN = "Rain expected tonight. Showers will reach the coast by evening.... ";

    /**
     * Both are set afresh in each test: service by player() and screen by tap().
     */
    private PlayService service;
    private FeedScreen screen;

    /** Starts the app on this data and taps the row of the feed list, as a user opens the player. */
    private ActivityController<FeedPlayer> open(String data, int row) throws Exception {
        // Settling after setup lets the first item load finish before the caller reads any view.
        ActivityController<FeedPlayer> player = player(tap(data, row));
        StartApp.settle();
        return player;
    }

    private Intent tap(String data, int row) throws Exception {
        // device() serves the data and adds the account, and launch() passes the speech check. Row
        // 1 is the news feed in the sample data, as the first test's feed name shows.
        device(data);
        screen = StartApp.launch().get();
        shadowOf(screen.getListView()).performItemClick(row);
        // Returns the tap's intent without starting the player, so a test can change the server
        // before the player loads.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Android starts the player, and hands PlayService's binder to its bindService. */
    private ActivityController<FeedPlayer> player(Intent intent) {
        // Creates the service and registers its binder for PlayService's component, so the
        // player's bindService connects to this very instance. startEngine reports the engine
        // ready once more.
        service = Robolectric.setupService(PlayService.class);
        StartApp.startEngine();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayService.class), service.onBind(intent));
        // setup() runs create through resume, but the first load stays queued until someone calls
        // settle().
        return Robolectric.buildActivity(FeedPlayer.class, intent).setup();
    }

    /**
     * Each click moves one item forward, so 30 clicks from the first item reach index 30.
     */
    private static void forth(FeedPlayer player, int times) {
        for (int i = 0; i < times; i++) {
            player.findViewById(R.id.c_forth_button).performClick();
        }
    }

    private static String text(FeedPlayer player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static int shown(FeedPlayer player, int id) {
        // Gives the resource id the shown drawable was built from, for comparison with R.drawable
        // ids.
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> spoken() {
        // The shadow records each spoken text in order, which lets tests compare whole sequences.
        return shadowOf(NRApplication.sTTS).getSpokenTextList();
    }

    @Test
    public void theFirstItemShowsWithItsFeedAndCounterAndBackAndForthFollowThePosition() throws Exception {
        FeedPlayer player = open(sampleData(), 1).get();
        assertEquals("Morning News", text(player, R.id.feed_name));
        assertEquals("Harbour bridge reopens", text(player, R.id.item_title));
        assertEquals("1/2", text(player, R.id.currenTotal));
        // At the first item back is disabled; at the last, after one step, forth is disabled.
        assertFalse(player.findViewById(R.id.c_back_button).isEnabled());
        assertTrue(player.findViewById(R.id.c_forth_button).isEnabled());
        player.findViewById(R.id.c_forth_button).performClick();
        assertEquals("Rain expected tonight", text(player, R.id.item_title));
        assertEquals("2/2", text(player, R.id.currenTotal));
        assertTrue(player.findViewById(R.id.c_back_button).isEnabled());
        assertFalse(player.findViewById(R.id.c_forth_button).isEnabled());
    }

    @Test
    public void playReadsEachItemInTheFeedsLanguageAtTheSetSpeedThenTheEndText() throws Exception {
        // The speed is stored as a string. The engine's rate parameter later reads 150, that is
        // 1.5 × 100.
        prefs().edit().putString("playBackVel", "1.5").commit();
        // serve() runs here only to learn the base for the language key. open() serves again on
        // the same port that the system property names, so the key built here still matches.
        serve(sampleData());
        prefs().edit().putString("feed/" + standIn.base() + "/news/rss", "fr_FR").commit();
        FeedPlayer player = open(sampleData(), 1).get();
        player.findViewById(R.id.c_play_button).performClick();
        // The foreground notification shows "position/total - feed name". Its content intent goes
        // back to FeedPlayer with fromService set.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("1/2 - Morning News", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(back.getBooleanExtra("fromService", false));
        assertEquals(FeedPlayer.class.getName(), back.getComponent().getClassName());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(player.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);
        // The "fr_FR" preference for this feed id sets the engine to Locale.FRANCE.
        assertEquals(Locale.FRANCE, shadowOf(NRApplication.sTTS).getCurrentLanguage());
        StartApp.settle();
        // After settling, the player has gone through both items and then spoken the
        // end-of-reading string.
        assertEquals(Arrays.asList(BRIDGE, RAIN, player.getString(R.string.end_of_read)), spoken());
        // The rate is read from the engine's private params bundle by reflection.
        Bundle engine = ReflectionHelpers.getField(NRApplication.sTTS, "mParams");
        assertEquals(150, engine.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void stopHaltsTheReading() throws Exception {
        FeedPlayer player = open(sampleData(), 1).get();
        player.findViewById(R.id.c_play_button).performClick();
        // Pausing right after play leaves only the first item handed to the engine, and it stops
        // the engine.
        player.findViewById(R.id.c_pause_button).performClick();
        StartApp.settle();
        assertEquals(Arrays.asList(BRIDGE), spoken());
        assertTrue(shadowOf(NRApplication.sTTS).isStopped());
    }

    @Test
    public void backOrForthWhilePlayingRestartsOnTheNewItem() throws Exception {
        FeedPlayer player = open(sampleData(), 1).get();
        player.findViewById(R.id.c_play_button).performClick();
        // Forth during play speaks the next item. Back later speaks the first item again, and the
        // visible pause button shows that playing goes on.
        player.findViewById(R.id.c_forth_button).performClick();
        StartApp.settle();
        assertEquals(Arrays.asList(BRIDGE, RAIN), spoken());
        player.findViewById(R.id.c_back_button).performClick();
        StartApp.settle();
        assertEquals(Arrays.asList(BRIDGE, RAIN, BRIDGE), spoken());
        assertEquals(View.VISIBLE, player.findViewById(R.id.c_pause_button).getVisibility());
    }

    @Test
    public void losingAudioFocusStops() throws Exception {
        FeedPlayer player = open(sampleData(), 1).get();
        player.findViewById(R.id.c_play_button).performClick();
        // The focus change is delivered through the listener that was registered with the focus
        // request.
        shadowOf(player.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        StartApp.settle();
        assertEquals(Arrays.asList(BRIDGE), spoken());
        // After the loss only the first item was spoken, and play is offered again.
        assertEquals(View.VISIBLE, player.findViewById(R.id.c_play_button).getVisibility());
    }

    @Test
    public void withNoItemsPlaySaysSo() throws Exception {
        Intent intent = tap(sampleData(), 1);
        // Both items are marked read on the server after the tap but before the player loads, so
        // the load returns none.
        standIn.item("tag:google.com,2005:reader/item/00000000000000a1").put("read", true);
        standIn.item("tag:google.com,2005:reader/item/00000000000000a2").put("read", true);
        FeedPlayer player = player(intent).get();
        StartApp.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(player.findViewById(R.id.c_forth_button).isEnabled());
        player.findViewById(R.id.c_play_button).performClick();
        StartApp.settle();
        // With nothing loaded, play speaks only the no_items string.
        assertEquals(Arrays.asList(player.getString(R.string.no_items)), spoken());
    }

    @Test
    public void playAutoStartsReadingByItself() throws Exception {
        prefs().edit().putBoolean("playAuto", true).commit();
        // With playAuto set, opening row 2 starts reading without a click, and three texts are
        // spoken.
        open(sampleData(), 2);
        assertEquals(3, spoken().size());
    }

    /**
     * From 120 unread items with full content, the first load brings 50 and the total is capped at
     * 100. At index 30 the second load brings items 50 to 99, giving 50 + 50 = 100.
     */
    @Test
    public void fullContentLoadsFiftyThenTheRestUpToAHundredFromItemThirty() throws Exception {
        FeedPlayer player = open(feedData(120), 1).get();
        assertEquals("1/100", text(player, R.id.currenTotal));
        assertEquals(50, player.newsList.size());
        forth(player, 30);
        StartApp.settle();
        assertEquals(100, player.newsList.size());
        assertEquals("Item 50", player.newsList.get(50).getTitle());
        assertEquals("Item 99", player.newsList.get(99).getTitle());
    }

    @Test
    public void titlesOnlyLoadEightyThenTheRestFromItemFifty() throws Exception {
        // With titles only, the first load brings 80 and the total is 120.
        prefs().edit().putBoolean("readContent", false).commit();
        FeedPlayer player = open(feedData(120), 1).get();
        assertEquals("1/120", text(player, R.id.currenTotal));
        assertEquals(80, player.newsList.size());
        // After 49 steps (counter 50/120) nothing more has loaded. The next step, to index 50,
        // loads the remaining 40, and 80 + 40 = 120.
        forth(player, 49);
        StartApp.settle();
        assertEquals(80, player.newsList.size());
        player.findViewById(R.id.c_forth_button).performClick();
        StartApp.settle();
        assertEquals(120, player.newsList.size());
        assertEquals("Item 80", player.newsList.get(80).getTitle());
    }

    @Test
    public void withoutTheLimitTheTotalIsTheUnreadCount() throws Exception {
        // Without the limit the total is the full unread count of 120, but the first load is still
        // 50.
        prefs().edit().putBoolean("limitLoad", false).commit();
        FeedPlayer player = open(feedData(120), 1).get();
        assertEquals("1/120", text(player, R.id.currenTotal));
        assertEquals(50, player.newsList.size());
    }

    @Test
    public void aFeedWithFewerItemsThanTheFirstLoadAsksForThemAll() throws Exception {
        // A feed of 40 items, fewer than the first load's 50, comes in whole: the total and the
        // list are both 40.
        FeedPlayer player = open(feedData(40), 1).get();
        assertEquals("1/40", text(player, R.id.currenTotal));
        assertEquals(40, player.newsList.size());
    }

    @Test
    public void aFailingSecondLoadIsRetriedThreeTimesThenTheTotalShrinks() throws Exception {
        FeedPlayer player = open(feedData(120), 1).get();
        // With the server stopped, the second load at index 30 fails. The total then shrinks from
        // 100 to the 50 already held, giving 31/50.
        standIn.stop();
        forth(player, 30);
        StartApp.settle();
        assertEquals("31/50", text(player, R.id.currenTotal));
    }

    @Test
    public void anEmptyFirstLoadReturnsToTheFeedListWithPlayError() throws Exception {
        Intent intent = tap(sampleData(), 1);
        // The server stops before the player's first load. The player then restarts FeedScreen
        // with play_error set and FLAG_ACTIVITY_CLEAR_TOP.
        standIn.stop();
        FeedPlayer player = player(intent).get();
        StartApp.settle();
        Intent back = shadowOf(player).getNextStartedActivity();
        assertEquals(FeedScreen.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("play_error", false));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aFirstLoadThatIsNotJsonReturnsToTheFeedListToo() throws Exception {
        Intent intent = tap(sampleData(), 1);
        standIn.stop();
        // Assigning the field means @After stops this new server too.
        standIn = StartApp.standIn(sampleData()); // a new server, which refuses the device's key
        FeedPlayer player = player(intent).get();
        StartApp.settle();
        assertTrue(shadowOf(player).getNextStartedActivity().getBooleanExtra("play_error", false));
    }

    @Test
    public void rotationKeepsTheItemsAndThePosition() throws Exception {
        ActivityController<FeedPlayer> controller = open(sampleData(), 1);
        controller.get().findViewById(R.id.c_forth_button).performClick();
        // Recreating after one step keeps the loaded items and index 1, so the second item and 2/2
        // remain.
        controller.recreate();
        StartApp.settle();
        assertEquals("Rain expected tonight", text(controller.get(), R.id.item_title));
        assertEquals("2/2", text(controller.get(), R.id.currenTotal));
    }

    @Test
    public void rotationDuringTheLoadKeepsTheLoader() throws Exception {
        Intent intent = tap(sampleData(), 1);
        ActivityController<FeedPlayer> controller = player(intent);
        // Recreate while the first load is still queued. runAll returning 1 shows that only one
        // load ran, so the new activity reuses the pending loader.
        controller.recreate();
        assertEquals(1, StartApp.background.runAll());
        StartApp.settle();
        assertEquals("Harbour bridge reopens", text(controller.get(), R.id.item_title));
        assertEquals(2, controller.get().newsList.size());
    }

    @Test
    public void markReadMarksEachItemReadAloudOnTheServer() throws Exception {
        // With markRead set, reading each item aloud marks it read on the server, and read_image
        // shows the tick drawable.
        prefs().edit().putBoolean("markRead", true).commit();
        FeedPlayer player = open(sampleData(), 1).get();
        player.findViewById(R.id.c_play_button).performClick();
        StartApp.settle();
        assertTrue(standIn.item("tag:google.com,2005:reader/item/00000000000000a1").optBoolean("read"));
        assertTrue(standIn.item("tag:google.com,2005:reader/item/00000000000000a2").optBoolean("read"));
        assertEquals(R.drawable.accept_black, shown(player, R.id.read_image));
    }

    @Test
    public void aFailedMarkReadShowsACrossAndAToast() throws Exception {
        prefs().edit().putBoolean("markRead", true).commit();
        FeedPlayer player = open(sampleData(), 1).get();
        // The server stops before play, so marking the first item read fails. The cross drawable
        // and the check_conn toast follow.
        standIn.stop();
        player.findViewById(R.id.c_play_button).performClick();
        player.findViewById(R.id.c_pause_button).performClick();
        StartApp.settle();
        assertEquals(R.drawable.remove_black, shown(player, R.id.read_image));
        assertEquals(player.getString(R.string.check_conn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void starStarsTheCurrentItemOnTheServer() throws Exception {
        FeedPlayer player = open(sampleData(), 1).get();
        // Starring flags the current item on the server, shows the tick and disables the star
        // button.
        player.findViewById(R.id.star_button).performClick();
        StartApp.settle();
        assertTrue(standIn.item("tag:google.com,2005:reader/item/00000000000000a1").optBoolean("starred"));
        assertEquals(R.drawable.accept_black, shown(player, R.id.starred_image));
        assertFalse(player.findViewById(R.id.star_button).isEnabled());
    }

    @Test
    public void aFailedStarShowsACrossAndAToast() throws Exception {
        FeedPlayer player = open(sampleData(), 1).get();
        // A connection failure shows the cross and the check_conn toast.
        standIn.stop();
        player.findViewById(R.id.star_button).performClick();
        StartApp.settle();
        assertEquals(R.drawable.remove_black, shown(player, R.id.starred_image));
        assertEquals(player.getString(R.string.check_conn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStarThatTheServerRejectsShowsACross() throws Exception {
        FeedPlayer player = open(sampleData(), 1).get();
        standIn.stop();
        // A server that refuses the key shows the cross as well; this test does not check a toast.
        standIn = StartApp.standIn(sampleData()); // a new server, which refuses the device's key
        player.findViewById(R.id.star_button).performClick();
        StartApp.settle();
        assertEquals(R.drawable.remove_black, shown(player, R.id.starred_image));
    }

    @Test
    public void anItemWithoutIdCannotBeStarred() throws Exception {
        // Removing this id pair strips the first item of its id. Star then shows item_null at
        // once, without any settle or network call.
        FeedPlayer player = open(sampleData().replace("\"id\": \"tag:google.com,2005:reader/item/00000000000000a1\", ", ""), 1).get();
        player.findViewById(R.id.star_button).performClick();
        assertEquals(player.getString(R.string.item_null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theItemsImagesFillThePagerAndHideThePlaceholder() throws Exception {
        FeedPlayer player = open(sampleData(), 1).get();
        StartApp.settle();
        // The first item has one image, so the pager holds one page and the placeholder is hidden.
        assertEquals(1, ((ViewPager) player.findViewById(R.id.image_pager)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.image_back).getVisibility());
        player.findViewById(R.id.c_forth_button).performClick();
        // Stepping forth shows the placeholder until settle loads the next item's two images.
        assertEquals(View.VISIBLE, player.findViewById(R.id.image_back).getVisibility());
        StartApp.settle();
        assertEquals(2, ((ViewPager) player.findViewById(R.id.image_pager)).getAdapter().getCount());
    }

    @Test
    public void anItemsContentYieldsItsJpgJpegAndPngSources() {
        FeedItem item = new FeedItem();
        // Only double-quoted src values ending in lower-case .jpg, .jpeg or .png are kept, with
        // any query cut off. The .gif, the .PNG, the single-quoted source and the img without src
        // are dropped, and every tag is stripped from the description, leaving "ab".
        item.setDescription("<p>a</p><img src=\"http://s/1.png?w=2\"><img alt=\"x\" src=\"http://s/2.gif\">"
                + "<img src=\"http://s/3.jpeg\"><img src=\"http://s/4.PNG\"><img src=\"http://s/5.jpg\"><img src='http://s/6.png'><img alt=\"none\">b");
        assertEquals(Arrays.asList("http://s/1.png", "http://s/3.jpeg", "http://s/5.jpg"), item.getImSources());
        assertEquals("ab", item.getDescription());
        // A description made of a single image tag still yields its source.
        item.setDescription("<img src=\"http://s/only.png\">");
        assertEquals(Arrays.asList("http://s/only.png"), item.getImSources());
    }

    @Test
    public void settingsOpenFromBothScreensAndThePlayerLocksThree() throws Exception {
        FeedPlayer player = open(sampleData(), 1).get();
        // Settings opened from the feed list carry origin_player as false.
        shadowOf(screen).clickMenuItem(R.id.prefs);
        assertFalse(shadowOf(screen).getNextStartedActivity().getBooleanExtra("origin_player", false));
        shadowOf(player).clickMenuItem(R.id.prefs);
        Intent fromPlayer = shadowOf(player).getNextStartedActivity();
        assertEquals(PreferencesAct.class.getName(), fromPlayer.getComponent().getClassName());
        // Opened from the player, PreferencesAct disables these three keys but leaves readContent
        // enabled.
        PreferencesAct settings = Robolectric.buildActivity(PreferencesAct.class, fromPlayer).setup().get();
        for (String key : new String[] {"playAuto", "playBackVel", "limitLoad"}) {
            assertFalse(settings.findPreference(key).isEnabled());
        }
        assertTrue(settings.findPreference("readContent").isEnabled());
    }

    @Test
    public void eachSettingTakesEffectAtOnce() throws Exception {
        FeedPlayer player = open(sampleData(), 1).get();
        PreferencesAct settings = Robolectric.buildActivity(PreferencesAct.class).setup().get();
        // Each box is flipped from its default. The asserted list gives the new values, so the
        // defaults were true, false, false, true, true, true.
        for (String key : new String[] {"readContent", "markRead", "playAuto", "limitLoad", "loadImages", "orderDate"}) {
            CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
            box.setChecked(!box.isChecked());
        }
        ((ListPreference) settings.findPreference("playBackVel")).setValue("2");
        assertEquals(Arrays.asList(false, true, true, false, false, false), Arrays.asList(Features.getReadFull(),
                Features.getMarkRead(), Features.getPlayAuto(), Features.getLimitLoad(), Features.getLoadImages(), Features.getOrderDate()));
        // The list value "2" reaches Features as 2f straight away.
        assertEquals(2f, Features.getPlayBackVel(), 0f);
        player.findViewById(R.id.c_play_button).performClick();
        // With readContent now off, play speaks only the title followed by "... ".
        assertEquals("Harbour bridge reopens... ", spoken().get(0));
    }
}
