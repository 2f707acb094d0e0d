/*
 * The app's start, run by the README's start command (not part of the test suite): Robolectric
 * hosts the app as Android would, and this runner does only the device's part: the Reader
 * stand-in (stubs/) with its sample data, a Google account whose "reader" token the stand-in
 * knows, the speech engine's onInit and the answer to the speech-data check, and the folder
 * /data/data/au.evsatix. Then it launches the manifest's launcher activity and prints what the
 * feed list shows, row by row. The tests start the app through the same steps.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.cyvolor.NRApplication;
import au.evsatix.FeedScreen;
import au.evsatix.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static final String SETTING = "quarirel.server";
    public static final String USER = "reader.user@gmail.com";

    @Test
    public void start() throws Exception {
        holdBackground();
        ReaderStandIn standIn = standIn(sampleData());
        try {
            addAccounts(standIn, USER);
            FeedScreen screen = launch().get();
            System.out.println("Feed list (stand-in on " + standIn.base() + "):");
            for (String row : rows(screen)) {
                System.out.println("  " + row);
            }
        } finally {
            standIn.stop();
        }
    }

    public static String sampleData() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/sample-data.json")), StandardCharsets.UTF_8);
    }

    /**
     * Starts the stand-in with this data, on the port that the setting names once it is set, so
     * that every run in this JVM reaches it; the first run picks a free port and sets it.
     */
    public static ReaderStandIn standIn(String data) throws Exception {
        String server = System.getProperty(SETTING);
        ReaderStandIn standIn = ReaderStandIn.start(server == null ? 0 : Integer.parseInt(server.replaceAll(".*:", "")), data);
        System.setProperty(SETTING, standIn.base());
        return standIn;
    }

    /** The device's Google accounts, each holding a "reader" token that the stand-in issued. */
    public static void addAccounts(ReaderStandIn standIn, String... emails) {
        AccountManager am = AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication());
        for (String email : emails) {
            Account account = new Account(email, "com.google");
            shadowOf(am).addAccount(account);
            am.setAuthToken(account, "reader", standIn.issueKey(email));
        }
    }

    /** Launches the launcher activity; the engine then starts and the speech data passes. */
    public static ActivityController<FeedScreen> launch() {
        return launch(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
    }

    public static ActivityController<FeedScreen> launch(int speechCheck) {
        new File("/data/data/au.evsatix").mkdirs();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<FeedScreen> controller = Robolectric.buildActivity(FeedScreen.class, main).setup();
        startEngine(Locale.UK, Locale.FRANCE, Locale.GERMANY);
        checkResult(controller, speechCheck);
        return controller;
    }

    /** The speech engine comes up, with these languages besides the device's own. */
    public static void startEngine(Locale... languages) {
        for (Locale language : languages) {
            ShadowTextToSpeech.addLanguageAvailability(language);
        }
        NRApplication.getInstance().onInit(TextToSpeech.SUCCESS);
    }

    /** The speech-data check returns, as another app's screen returns its result. */
    public static void checkResult(ActivityController<FeedScreen> controller, int result) {
        Intent check = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(controller.get()).receiveResult(check, result, new Intent());
        controller.resume();
        settle();
    }

    /** AsyncTask's background work, held until settle() runs it. */
    public static PausedExecutorService background;

    public static void holdBackground() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Runs the main looper's due tasks one by one, each once the background work is done, as on a
     * device whose network answers before a spoken item ends, until nothing is left to do.
     */
    public static void settle() {
        while (true) {
            background.runAll();
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** What each row of the feed list shows. */
    public static List<String> rows(FeedScreen screen) {
        ListView list = screen.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(icon(row) + " | " + text(row, R.id.feed) + " | " + text(row, R.id.unreaditems) + " | " + text(row, R.id.feed_update)
                    + (row.findViewById(R.id.new_mark).getVisibility() == View.VISIBLE ? " | new" : ""));
        }
        return rows;
    }

    private static String icon(View row) {
        Drawable icon = ((ImageView) row.findViewById(R.id.icon_image)).getDrawable();
        return icon == null ? "no icon" : shadowOf(icon).getCreatedFromResId() == R.drawable.default_feed ? "default icon" : "site icon";
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
