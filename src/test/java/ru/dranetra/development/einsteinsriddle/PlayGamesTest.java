/*
 * Tests the Play Games features through the PlayGames clients in the test runtime: sign-in state
 * on the main screen and in a later MainActivity, leaderboard rows after a win and when switching
 * level tabs, cloud sync of saves and statistics as snapshots in the StoreAll and PushToCloud
 * modes, equal items sharing one snapshot, and the rate button's store or web address. snapshots
 * lists the unique names of the stored snapshots and is how each test counts what reached the
 * cloud. Screens.idle follows each sync so its queued work finishes before checks run.
 */
package ru.dranetra.development.einsteinsriddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Play Games through the stand-in, and rating the app. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * load(false) lists snapshot metadata without forcing a reload; each entry's unique name is
     * collected.
     */
    static List<String> snapshots(Activity activity) {
        List<String> names = new ArrayList<>();
        for (SnapshotMetadata metadata : PlayGames.getSnapshotsClient(activity).load(false).getResult().get())
            names.add(metadata.getUniqueName());
        return names;
    }

    @Test
    public void signInSwapsTheButtonsAndLasts() {
        MainActivity main = Screens.main();
        Screens.click(main, "Sign in");
        assertEquals(View.GONE, main.findViewById(R.id.googlePlay).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.leaderboard).getVisibility());

        // A new MainActivity still shows the signed-in controls, so sign-in outlives the activity
        // that made it.
        MainActivity next = Screens.main();
        assertEquals(View.GONE, next.findViewById(R.id.googlePlay).getVisibility());
        assertEquals(View.VISIBLE, next.findViewById(R.id.leaderboard).getVisibility());
    }

    private static int rows(LeaderboardScreen screen) {
        return ((TableLayout) screen.findViewById(R.id.leaders_table)).getChildCount();
    }

    @Test
    public void winScoreShowsOnTheLeaderboard() {
        GameFlowTest.solve(GameFlowTest.knownGame());

        MainActivity main = Screens.main();
        Screens.click(main, "Sign in");
        Screens.click(main, "Leaderboards");
        LeaderboardScreen boards = Screens.follow(main, LeaderboardScreen.class);
        assertEquals(1, rows(boards));
        TableRow row = (TableRow) ((TableLayout) boards.findViewById(R.id.leaders_table)).getChildAt(0);
        // Rank 1, the player name and the score 9 from the win.
        String[] cells = {"1", "Player", "9"};
        for (int i = 0; i < 3; i++) {
            TextView cell = (TextView) row.getChildAt(i);
            assertEquals(cells[i], cell.getText().toString());
            // The player's own row is drawn in the highlight colour.
            assertEquals(Settings.highlightColor, ((ColorDrawable) cell.getBackground()).getColor());
        }
        Screens.click(boards, "Medium");
        // Nothing was posted at Medium or Hard, so those tabs show no rows.
        assertEquals(0, rows(boards));
        Screens.click(boards, "Easy");
        assertEquals(1, rows(boards));
        Screens.click(boards, "Hard");
        assertEquals(0, rows(boards));
        Screens.find(boards.getWindow().getDecorView(), "Easy").performClick();
        // Easy is clicked and Medium straight after; the table stays empty, so the late easy
        // scores do not fill the Medium tab.
        Screens.click(boards, "Medium");                        // before the easy scores arrive
        assertEquals(0, rows(boards));
    }

    @Test
    public void savesAndStatisticsComeBackThroughTheCloudIntoAnEmptiedDatabase() {
        SavesTest.storeSave("cloud", 1_000_000_000_000L);
        DataBase db = SavesTest.db();
        db.addStatistics(new StatisticsItem(new Date(5000), new Date(3000), 1, 1));
        db.addStatistics(new StatisticsItem(new Date(6000), new Date(4000), 2, -1));
        db.close();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.click(main.get(), "Sign in");
        main.pause().resume();                                   // StoreAll, the default: sends all
        Screens.idle();
        // One snapshot for the save and one for each of the two statistics rows.
        assertEquals(3, snapshots(main.get()).size());
        // After a full send the mode falls back to None.
        assertEquals(Settings.CloudSyncMode.None, Settings.getCloudSynced(main.get()));

        RuntimeEnvironment.getApplication().deleteDatabase("RiddleBase");
        // With the database gone and the mode set to StoreAll, the next resume brings the cloud
        // items back into a new database.
        Settings.setCloudSynced(main.get(), Settings.CloudSyncMode.StoreAll);
        main.pause().resume();
        Screens.idle();
        db = SavesTest.db();
        SaveGameInfo save = db.getSaveInfo(1);
        assertEquals("cloud", save.save_name);
        assertEquals(1, save.attr_vals[0][1]);
        ArrayList<StatisticsItem> stat = new ArrayList<>();
        db.getStatistics(stat);
        db.close();
        assertEquals(2, stat.size());
        // The row with one error was linked to game 1; after the restore its game id matches the
        // restored save's.
        long withGame = stat.get(0).errors_count == 1 ? stat.get(0).game_id : stat.get(1).game_id;
        assertEquals(save.game_id, withGame);
        // Restoring adds no new snapshots: still 3.
        assertEquals(3, snapshots(main.get()).size());
    }

    @Test
    public void pushToCloudDeletesWhatIsNotLocal() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.click(main.get(), "Sign in");
        SavesTest.storeSave("gone", 1_000_000_000_000L);
        main.pause().resume();
        Screens.idle();
        // The save reached the cloud as one snapshot.
        assertEquals(1, snapshots(main.get()).size());

        RuntimeEnvironment.getApplication().deleteDatabase("RiddleBase");
        Settings.setCloudSynced(main.get(), Settings.CloudSyncMode.PushToCloud);
        main.pause().resume();
        Screens.idle();
        assertTrue(snapshots(main.get()).isEmpty());
        // PushToCloud with an empty database deletes the cloud copy and brings nothing back.
        assertEquals(0, SavesTest.saveCount());
    }

    @Test
    public void equalItemsShareOneSnapshot() {
        Activity activity = Screens.main();
        List<StatisticsItemWithGame> items = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            items.add(new StatisticsItemWithGame(new StatisticsItem(new Date(5000), new Date(3000), 0, -1), new GameInfo()));
        // The adder fails the test if any cloud item is brought into the local set.
        SyncDataHelper.LocalItemAdder none = parcel -> { throw new AssertionError("nothing to bring in"); };
        SyncDataHelper.SyncData(activity, items, "stat", Settings.CloudSyncMode.StoreAll, none);
        Screens.idle();
        // Syncing one of the equal items again adds nothing: one snapshot holds both.
        SyncDataHelper.SyncData(activity, items.subList(0, 1), "stat", Settings.CloudSyncMode.StoreAll, none);
        Screens.idle();
        assertEquals(1, snapshots(activity).size());
    }

    /**
     * The store's market address and the web page for the same package.
     */
    private static final String STORE = "market://details?id=ru.dranetra.development.einsteinsriddle";
    private static final String WEB = "http://play.google.com/store/apps/details?id=ru.dranetra.development.einsteinsriddle";

    /** Makes an app on the device open this address. */
    private static void installViewer(String address) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(address)), info);
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        // With checkActivities on, starting an intent that no activity resolves fails, so only a
        // registered address can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installViewer(WEB);
        MainActivity main = Screens.main();
        Screens.click(main, "Rate the game");
        // With only the web page resolvable, rating opens it.
        assertEquals(Uri.parse(WEB), shadowOf(main).getNextStartedActivity().getData());

        installViewer(STORE);
        Screens.click(main, "Rate the game");
        // Once the store address resolves, rating opens the store instead.
        assertEquals(Uri.parse(STORE), shadowOf(main).getNextStartedActivity().getData());
    }
}
