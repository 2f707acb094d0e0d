package au.evsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import au.AppTestBase;
import au.beldelix.Features;
import au.beldelix.ImageLoader;
import au.beldelix.StringUtil;
import au.db.DBManager;
import au.obritor.Feed;
import au.obritor.Language;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import start.StartApp;

public class FeedScreenTest extends AppTestBase {

    private static final String SECOND = "second.user@gmail.com";
    private static final String TECH = "{\"id\": \"feed/{base}/tech/atom\", \"title\": \"Tech Notes\"";

    private FeedScreen start(String... accounts) throws Exception {
        serve(sampleData());
        StartApp.addAccounts(standIn, accounts);
        return StartApp.launch().get();
    }

    private static List<String> titles(FeedScreen screen) {
        List<String> titles = new ArrayList<>();
        for (String row : StartApp.rows(screen)) {
            titles.add(row.split(" \\| ")[1]);
        }
        return titles;
    }

    /** The actions of the other screens that the app asked Android to open, the speech check aside. */
    private static List<String> opened() {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (!TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(i.getAction())) {
                actions.add(i.getAction());
            }
        }
        return actions;
    }

    /** Long-presses the row: its context menu holds only the language entry, disabled. */
    private static void assertOnlyADisabledLanguageEntry(FeedScreen screen, int row) {
        screen.getListView().getChildAt(row).performLongClick();
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        assertEquals(1, items.getCount());
        assertFalse(((MenuItem) items.getItem(0)).isEnabled());
    }

    private static Feed feed(String title, int unread, long secondsAgo) {
        Feed f = new Feed();
        f.setFeedId("feed/" + title);
        f.setFeedTitle(title);
        f.setUnread(unread);
        f.setLastUpdate(System.currentTimeMillis() / 1000 - secondsAgo, false);
        return f;
    }

    @Test
    public void firstLoadListsTheStandInsFeedsSavesIconsAndStoresThem() throws Exception {
        serve(sampleData());
        File icon = new File(ImageLoader._PATH + StringUtil.fixFeedIdChars("feed/" + standIn.base() + "/news/rss") + ".ico");
        icon.delete();
        FeedScreen screen = start(StartApp.USER);
        assertEquals(Arrays.asList(
                "default icon | All items | 4 | Minutes ago | new",
                "site icon | Morning News | 2 | Minutes ago | new",
                "site icon | Tech Notes | 2 | 3 days ago | new",
                "default icon | Quiet Journal | 0 | Months ago | new"), StartApp.rows(screen));
        assertTrue(icon.isFile());
        assertEquals(4, new DBManager(screen).getData().size());
        assertEquals(View.GONE, screen.findViewById(R.id.no_data_layout).getVisibility());
    }

    @Test
    public void speechCheckPassBuildsTheLanguageListWithTheDeviceLocaleFirst() throws Exception {
        start(StartApp.USER);
        List<Locale> locales = new ArrayList<>();
        for (Language l : Features.getLanguages()) {
            locales.add(l.locale);
        }
        assertEquals(Locale.getDefault(), locales.get(0));
        assertTrue(locales.containsAll(Arrays.asList(Locale.UK, Locale.FRANCE, Locale.GERMANY)));
        assertFalse(locales.contains(Locale.ITALY));
        assertEquals(locales.size(), new HashSet<>(locales).size());
    }

    @Test
    public void speechCheckFailureWarnsItsOkOpensTheInstallerAndNoLanguageCanBeChosen() throws Exception {
        device(sampleData());
        FeedScreen screen = StartApp.launch(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL).get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.install_tts), shadowOf(warning).getMessage());
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StartApp.settle();
        assertEquals(Arrays.asList(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), opened());
        assertOnlyADisabledLanguageEntry(screen, 1);
    }

    @Test
    public void severalAccountsTakeTheSavedUser() throws Exception {
        prefs().edit().putString("currentUser", SECOND).commit();
        FeedScreen screen = start(StartApp.USER, SECOND);
        assertEquals(AccountManager.get(screen).peekAuthToken(new Account(SECOND, "com.google"), "reader"), Features.getAuth());
        assertEquals(4, titles(screen).size());
    }

    @Test
    public void severalAccountsWithoutASavedUserAskAndSaveTheChoice() throws Exception {
        prefs().edit().putString("currentUser", "gone.user@gmail.com").commit();
        FeedScreen screen = start(StartApp.USER, SECOND);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.select_google_account), shadowOf(picker).getTitle());
        assertEquals(Arrays.asList(StartApp.USER, SECOND), Arrays.asList(shadowOf(picker).getItems()));
        shadowOf(picker).clickOnItem(1);
        StartApp.settle();
        assertEquals(SECOND, prefs().getString("currentUser", ""));
        assertEquals(4, titles(screen).size());
    }

    @Test
    public void noAccountOpensTheSyncSettings() throws Exception {
        start();
        assertEquals(Collections.singleton(Settings.ACTION_SYNC_SETTINGS), new HashSet<>(opened()));
    }

    /** The device's token request, cancelled by the user or failing with another error. */
    @Implements(AccountManager.class)
    public static class FailingTokenRequest extends ShadowAccountManager {
        static Exception failure;

        @Implementation
        @SuppressWarnings("unchecked")
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options,
                Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            AccountManagerFuture<Bundle> failed = (AccountManagerFuture<Bundle>) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {AccountManagerFuture.class}, (proxy, method, args) -> {
                        if (method.getName().equals("getResult")) {
                            throw failure;
                        }
                        return true;
                    });
            new Handler(Looper.getMainLooper()).post(() -> callback.run(failed));
            return failed;
        }
    }

    @Test
    @Config(shadows = FailingTokenRequest.class)
    public void cancellingTheTokenPromptGoesHome() throws Exception {
        FailingTokenRequest.failure = new OperationCanceledException();
        start(StartApp.USER);
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.ACTION_MAIN, home.getAction());
    }

    @Test
    @Config(shadows = FailingTokenRequest.class)
    public void aFailedTokenRequestOffersRetry() throws Exception {
        FailingTokenRequest.failure = new AuthenticatorException();
        FeedScreen screen = start(StartApp.USER);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.check_conn), shadowOf(error).getMessage());
        assertEquals(screen.getString(R.string.retry), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void rotationWhileTheListIsFetchedKeepsTheLoad() throws Exception {
        device(sampleData());
        ActivityController<FeedScreen> controller = Robolectric.buildActivity(FeedScreen.class).setup();
        controller.get().onRetainNonConfigurationInstance(); // the rotation begins during the fetch
        assertEquals(1, StartApp.background.runAll());
        controller.recreate();
        StartApp.settle();
        assertEquals(4, titles(controller.get()).size());
    }

    @Test
    public void rotationDuringTheFirstLoadKeepsIt() throws Exception {
        device(sampleData());
        ActivityController<FeedScreen> controller = Robolectric.buildActivity(FeedScreen.class).setup();
        controller.recreate();
        assertEquals(1, StartApp.background.runAll());
        StartApp.settle();
        assertEquals(4, titles(controller.get()).size());
    }

    @Test
    public void feedsAreOrderedByTitleWhenOrderDateIsOffWithAllItemsKeptFirst() throws Exception {
        FeedScreen screen = start(StartApp.USER);
        Features.setFeeds(new ArrayList<>(Arrays.asList(feed("All items", 9, 50), feed("beta", 1, 10),
                feed("Aardvark", 1, 900), feed("Cider", 1, 100))));
        screen.setFeedsFromLoad(true);
        assertEquals(Arrays.asList("All items", "beta", "Cider", "Aardvark"), titles(screen));
        Features.setOrderDate(false);
        screen.setFeedsFromLoad(true);
        assertEquals(Arrays.asList("All items", "Aardvark", "beta", "Cider"), titles(screen));
    }

    @Test
    public void rowsShowTheCountAndTheTimeSinceTheNewestItem() throws Exception {
        FeedScreen screen = start(StartApp.USER);
        long day = 86400;
        Features.setFeeds(new ArrayList<>(Arrays.asList(feed("All items", -1, 30), feed("a", 0, 10 * 60),
                feed("b", 999, 5 * 3600), feed("c", 1000, day + 3600), feed("d", 1234, 5 * day),
                feed("e", 1, 90 * day), feed("f", 1, 800 * day))));
        screen.setFeedsFromLoad(true);
        assertEquals(Arrays.asList(
                "default icon | All items | - | Just now",
                "default icon | a | 0 | Minutes ago",
                "default icon | b | 999 | Hours ago",
                "default icon | c | 1000+ | 1 day ago",
                "default icon | d | 1234+ | 5 days ago",
                "default icon | e | 1 | Months ago",
                "default icon | f | 1 | Years ago"), StartApp.rows(screen));
    }

    @Test
    public void noFeedsShowTheLinkToTheReaderPage() throws Exception {
        device(sampleData().replaceAll("(?s)\"feeds\": \\[.*", "\"feeds\": []}"));
        FeedScreen screen = StartApp.launch().get();
        assertEquals(Arrays.asList("All items"), titles(screen));
        View empty = screen.findViewById(R.id.no_data_layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        ((ViewGroup) empty).getChildAt(0).performClick();
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://google.com/reader/view", browse.getDataString());
    }

    @Test
    public void laterStartShowsTheStoredFeedsAndRefreshesThemInTheBackground() throws Exception {
        start(StartApp.USER);
        newProcess();
        standIn.stop();
        ActivityController<FeedScreen> controller = Robolectric.buildActivity(FeedScreen.class).setup();
        StartApp.settle();
        FeedScreen screen = controller.get();
        assertEquals(4, titles(screen).size());
        assertEquals(screen.getString(R.string.check_conn), ShadowToast.getTextOfLatestToast());

        serve(sampleData().replace("\"read\": true}\n     ]},\n    " + TECH, "\"read\": false}\n     ]},\n    " + TECH));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        StartApp.settle();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loading).getVisibility());
        assertTrue(StartApp.rows(screen).get(1).startsWith("site icon | Morning News | 3 | "));
        assertEquals(Integer.valueOf(3), new DBManager(screen).getData().get(1).getUnread());
    }

    @Test
    public void startFromMemoryShowsTheFeedsAtOnce() throws Exception {
        start(StartApp.USER);
        standIn.stop();
        FeedScreen again = Robolectric.buildActivity(FeedScreen.class).setup().get();
        StartApp.settle();
        assertEquals(4, titles(again).size());
        assertEquals(again.getString(R.string.check_conn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGrownSetOfSubscriptionsRebuildsTheList() throws Exception {
        FeedScreen screen = start(StartApp.USER);
        serve(sampleData().replace(TECH, "{\"id\": \"feed/{base}/extra/rss\", \"title\": \"Extra Feed\", \"htmlUrl\": \"{base}/extra/\"},\n    " + TECH));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        StartApp.settle();
        assertEquals(Arrays.asList("All items", "Morning News", "Tech Notes", "Quiet Journal", "Extra Feed"), titles(screen));
    }

    @Test
    public void anEquallySizedButChangedSetOfSubscriptionsRebuildsTheList() throws Exception {
        FeedScreen screen = start(StartApp.USER);
        serve(sampleData().replace("\"title\": \"Quiet Journal\"", "\"title\": \"Loud Journal\"").replace("journal/rss", "loud/rss"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        StartApp.settle();
        assertEquals(Arrays.asList("All items", "Morning News", "Tech Notes", "Loud Journal"), titles(screen));
    }

    @Test
    public void failedFirstLoadOffersRetryWhichLoadsAgain() throws Exception {
        device(sampleData());
        standIn.stop();
        FeedScreen screen = StartApp.launch().get();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.check_conn), shadowOf(error).getMessage());
        assertEquals(screen.getString(R.string.exit), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        serve(sampleData());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals(4, titles(screen).size());
    }

    @Test
    public void returningFromThePlayerWithPlayErrorShowsAToast() throws Exception {
        device(sampleData());
        Intent back = new Intent(RuntimeEnvironment.getApplication(), FeedScreen.class).putExtra("play_error", true);
        FeedScreen screen = Robolectric.buildActivity(FeedScreen.class, back).setup().get();
        assertEquals(screen.getString(R.string.check_conn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOffersTheLanguageSubmenuAndSavesTheChoice() throws Exception {
        FeedScreen screen = start(StartApp.USER);
        screen.getListView().getChildAt(1).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Morning News", shadowOf(menu).getTitle());
        shadowOf(menu).clickOnItem(0);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(languages).getAdapter();
        assertEquals(Features.getLanguages().size(), items.getCount());
        assertTrue(((MenuItem) items.getItem(0)).isChecked());
        int french = -1;
        for (int i = 0; i < items.getCount(); i++) {
            french = Features.getLanguages().get(i).locale.equals(Locale.FRANCE) ? i : french;
        }
        shadowOf(languages).clickOnItem(french);
        assertEquals("fr_FR", prefs().getString("feed/" + standIn.base() + "/news/rss", ""));

        screen.getListView().getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        assertTrue(((MenuItem) items.getItem(french)).isChecked());
        assertFalse(((MenuItem) items.getItem(0)).isChecked());
    }

    @Test
    public void theLanguageEntryOfAllItemsIsDisabled() throws Exception {
        FeedScreen screen = start(StartApp.USER);
        assertOnlyADisabledLanguageEntry(screen, 0);
    }

    @Test
    public void tappingAFeedOpensThePlayerAndAnEmptyOneShowsAToast() throws Exception {
        FeedScreen screen = start(StartApp.USER);
        shadowOf(screen.getListView()).performItemClick(1);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("feed/" + standIn.base() + "/news/rss", player.getStringExtra("selection"));
        assertEquals(2, player.getIntExtra("total_items", 0));
        assertTrue(player.getBooleanExtra("hasIcon", false));
        shadowOf(screen.getListView()).performItemClick(3);
        assertEquals(screen.getString(R.string.empty_unread), ShadowToast.getTextOfLatestToast());
        assertTrue(opened().isEmpty());
    }
}
