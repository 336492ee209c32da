/*
 * Tests saving, loading, deleting and cleaning up games, and the records screen, by driving real
 * screens under Robolectric. Screens starts each activity from a parcelled copy of its intent and
 * hands results back to the caller, so extras and results cross screens as they do on a device.
 * storeSave writes a save straight through DataBase, so the load and delete tests do not depend on
 * playing a game first. Every test expects an empty database at its start: the first save makes
 * the count 1, and the first load finds no saves.
 */
package ru.dranetra.development.einsteinsriddle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Saves and records. */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    /**
     * Opens DataBase on the application context; each caller closes it when done, as saveCount and
     * the tests do.
     */
    static DataBase db() {
        DataBase db = new DataBase();
        db.open(RuntimeEnvironment.getApplication());
        return db;
    }

    /**
     * Reads the count from a cursor over all saves, then closes the cursor and the connection so
     * no handle stays open into later steps.
     */
    static int saveCount() {
        DataBase db = db();
        Cursor saves = db.getAllSavesCursor();
        int count = saves.getCount();
        saves.close();
        db.close();
        return count;
    }

    /** The saves list that the game's menu item Save opens. */
    static SavesListScreen saveList(GameScreen game, Intent[] request) {
        // The one-element array hands back the intent that started the list, which Screens.result
        // needs to deliver the list's result to the game.
        shadowOf(game).clickMenuItem(R.id.saveGame);
        request[0] = Screens.nextStarted(game);
        return Screens.start(SavesListScreen.class, request[0]);
    }

    static ListView list(SavesListScreen screen) {
        return screen.findViewById(R.id.listSaves);
    }

    /**
     * The first save gets the default name Save1, finishes the list and, once its result reaches
     * the game, flags settings to push to the cloud. After another pick the default becomes Save2,
     * but choosing the existing row and answering yes overwrites Save1, so there is still only one
     * save. An empty name is refused with a toast and the list stays open.
     */
    @Test
    public void saveThenOverwriteAndRefuseEmptyName() {
        GameScreen game = GameFlowTest.knownGame();
        GameFlowTest.pick(game, 0, 0, 1, false);
        Intent[] request = new Intent[1];
        SavesListScreen saves = saveList(game, request);
        EditText name = saves.findViewById(R.id.editSaveName);
        assertEquals("Save1", name.getText().toString());
        saves.findViewById(R.id.buttonSave).performClick();
        assertTrue(saves.isFinishing());
        Screens.result(game, request[0], saves);
        assertEquals(1, saveCount());
        assertEquals(Settings.CloudSyncMode.PushToCloud, Settings.getCloudSynced(game));

        GameFlowTest.pick(game, 1, 0, 3, false);                 // tea, then overwrite Save1
        saves = saveList(game, request);
        assertEquals("Save2", ((EditText) saves.findViewById(R.id.editSaveName)).getText().toString());
        ListView rows = list(saves);
        // Row 0 is the only save, Save1; clicking it asks before overwriting.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(saves.isFinishing());
        Screens.result(game, request[0], saves);
        DataBase db = db();
        // The row's item id is the save id, so the overwritten save can be read back after the
        // list has finished.
        SaveGameInfo saved = db.getSaveInfo(rows.getItemIdAtPosition(0));
        db.close();
        assertEquals("Save1", saved.save_name);
        assertEquals(4, saved.attr_vals[0][2]);
        assertEquals(1, saveCount());

        // A third list shows that the name check happens before any write: the count is not
        // checked again because nothing is saved.
        saves = saveList(game, request);
        ((EditText) saves.findViewById(R.id.editSaveName)).setText("");
        saves.findViewById(R.id.buttonSave).performClick();
        assertEquals("The game could not be saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(saves.isFinishing());
    }

    @Test
    public void backAnsweredYesOpensTheSavesList() {
        GameScreen game = GameFlowTest.knownGame();
        // Answering yes to the dialog on back opens the saves list with the current game as an
        // extra, and the game screen finishes.
        game.onBackPressed();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Intent next = Screens.nextStarted(game);
        assertEquals(SavesListScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra(SaveGameInfo.class.getCanonicalName()));
        assertTrue(game.isFinishing());
    }

    /** A save of the known riddle with the Dane in house 1, noted out of house 2. */
    static long storeSave(String name, long time) {
        // Builds the save by hand: addGame must run first, because the id it returns goes into
        // game_id, which addSave stores with the save.
        SaveGameInfo game = new SaveGameInfo();
        game.rules = GameFlowTest.KNOWN_RULES;
        game.level = RiddleCore.DifficultyLevel.Medium;
        game.used_vals = GameFlowTest.knownValues();
        game.used_attrs = GameFlowTest.KNOWN_ATTRS;
        game.attr_vals = new byte[][] {{1, 1, 0}, {2, 0, 0}, {3, 0, 0}};
        // The array is raw, so the cast to List<Byte> is unchecked; every cell is null except
        // [1][0], which holds one note.
        java.util.List<Byte>[][] notes = new java.util.List[3][3];
        notes[1][0] = new java.util.LinkedList<>(java.util.List.of((byte) 1));
        game.disabled_vals = notes;
        game.save_name = name;
        game.save_date = new Date(time);
        // The game starts 65 000 ms before it is saved; the load test checks that at least this
        // much counts as played.
        game.start_time = new Date(time - 65_000);
        game.errors_cnt = 2;
        DataBase db = db();
        game.game_id = db.addGame(game);
        long id = db.addSave(game, -1);
        db.close();
        return id;
    }

    @Test
    public void loadListsNewestFirstAndOpensTheSave() {
        // With no saves, Load game shows a toast and the list closes itself.
        MainActivity main = Screens.main();
        Screens.click(main, "Load game");
        SavesListScreen none = Screens.start(SavesListScreen.class, Screens.nextStarted(main));
        assertEquals("There are no saved games.", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        // Save times 1.0e12 and 1.1e12 ms: the newer one must be listed first, so row 0 is
        // "newer".
        storeSave("older", 1_000_000_000_000L);
        long newest = storeSave("newer", 1_100_000_000_000L);
        Screens.click(main, "Load game");
        Intent request = Screens.nextStarted(main);
        SavesListScreen saves = Screens.start(SavesListScreen.class, request);
        // In load mode the name field and Save button are hidden.
        assertEquals(View.GONE, saves.findViewById(R.id.layoutSave).getVisibility());
        ListView rows = list(saves);
        View row = rows.getChildAt(0);
        assertEquals("newer", ((TextView) row.findViewById(R.id.textSaveName)).getText().toString());
        assertEquals(new Date(1_100_000_000_000L).toLocaleString(),
                ((TextView) row.findViewById(R.id.textSaveTime)).getText().toString());
        rows.performItemClick(row, 0, rows.getItemIdAtPosition(0));
        Screens.result(main, request, saves);

        // Picking the row returns a result to the main screen, which starts the game with the save
        // id in the SaveIndex extra.
        GameScreen game = Screens.follow(main, GameScreen.class);
        assertEquals(newest, game.getIntent().getLongExtra("SaveIndex", -1));
        SaveGameInfo state = GameFlowTest.state(game);
        assertEquals(1, state.attr_vals[0][1]);
        // The note stored in notes[1][0] shows up on cell (0, 1) as its one disabled image.
        assertArrayEquals(new int[] {R.drawable.flag_1}, GameFlowTest.cell(game, 0, 1).getDisabled());
        assertEquals(RiddleCore.DifficultyLevel.Medium, state.level);
        assertEquals(2, state.errors_cnt);
        assertTrue(new Date().getTime() - state.start_time.getTime() >= 65_000);
        assertTrue(((TextView) game.findViewById(R.id.textRiddle)).getText().toString()
                .contains("The German drinks coffee."));
    }

    @Test
    public void gameMenuLoadReopensTheGameWithTheSave() {
        long id = storeSave("mine", 1_000_000_000_000L);
        GameScreen game = GameFlowTest.knownGame();
        shadowOf(game).clickMenuItem(R.id.loadGame);
        Intent request = Screens.nextStarted(game);
        SavesListScreen saves = Screens.start(SavesListScreen.class, request);
        ListView rows = list(saves);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Screens.result(game, request, saves);
        assertTrue(game.isFinishing());
        GameScreen loaded = Screens.follow(game, GameScreen.class);
        assertEquals(id, loaded.getIntent().getLongExtra("SaveIndex", -1));
        assertEquals(1, GameFlowTest.state(loaded).attr_vals[0][1]);
    }

    @Test
    public void deleteRemovesTheSaveAndItsRow() {
        storeSave("kept", 1_000_000_000_000L);
        long gone = storeSave("gone", 1_100_000_000_000L);
        SavesListScreen saves = Screens.start(SavesListScreen.class, new Intent());
        ListView rows = list(saves);
        // Position 0 holds the newer save, "gone", whose id is passed as the row id in the menu
        // info.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(rows.getChildAt(0), 0, gone);
        // The subclass supplies the menu info, which onContextItemSelected reads to know which
        // save to delete.
        saves.onContextItemSelected(new RoboMenuItem(R.id.deleteGame) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Lets the deletion run before the count, the list rows and the cloud flag are checked.
        Screens.idle();
        assertEquals(1, saveCount());
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(Settings.CloudSyncMode.PushToCloud, Settings.getCloudSynced(saves));
    }

    @Test
    public void recordsSayNothingYetThenShowEachWin() {
        MainActivity main = Screens.main();
        Screens.click(main, "Records");
        assertEquals("No game has been won yet.", ShadowToast.getTextOfLatestToast());

        DataBase db = db();
        // The last argument -1 is the game_id that a win carries when it belongs to no stored
        // game.
        db.addStatistics(new StatisticsItem(new Date(), new Date(125_000), 3, -1));
        db.addStatistics(new StatisticsItem(new Date(), new Date(62_000), 0, -1));
        db.close();
        Screens.click(main, "Records");
        RecordsScreen records = Screens.follow(main, RecordsScreen.class);
        assertEquals(3, ((TableLayout) records.findViewById(R.id.recordsTable)).getChildCount());
        assertEquals("Best time: 00:01:02", ((TextView) records.findViewById(R.id.bestTime)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) records.findViewById(R.id.recordsChart)).getChildCount());
    }

    @Test
    public void destroyedMainScreenDropsUnsavedGamesAndKeepsTheirStatistics() {
        storeSave("kept", 1_000_000_000_000L);
        DataBase db = db();
        // In an empty database the first save gets id 1.
        SaveGameInfo unsaved = db.getSaveInfo(1);
        long unsaved_id = db.addGame(unsaved);
        db.addStatistics(new StatisticsItem(new Date(), new Date(1000), 0, unsaved_id));
        db.close();

        // Runs the whole lifecycle through destroy, where the cleanup takes place.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();

        db = db();
        ArrayList<StatisticsItem> stat = new ArrayList<>();
        db.getStatistics(stat);
        assertEquals(-1, stat.get(0).game_id);
        assertEquals(1, db.getSaveInfo(1).game_id);
        // Opens the database file directly, because only SQLite's table list shows which game
        // tables are left.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("RiddleBase").getPath(), null, 0);
        Cursor tables = file.rawQuery("select name from sqlite_master where name like ?", new String[] {"game%"});
        assertEquals(4, tables.getCount());        // game_descr and the saved game's three: none of game 2
        tables.close();
        file.close();
        db.close();
    }
}
