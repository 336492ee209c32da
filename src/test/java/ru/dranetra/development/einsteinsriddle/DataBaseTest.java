/*
 * Exercises DataBase on the test runtime's SQLite: refusal of an inconsistent game, naming of new
 * saves, one statistics row per game id, the round trip of a stored save, and the upgrade of files
 * laid out as versions 1 and 2. Each test opens the shared db itself, with rows written by
 * SavesTest.storeSave or oldDatabase before or after the open, and the @After hook closes it. Rows
 * that an upgrade or a read depends on must be written before open runs.
 */
package ru.dranetra.development.einsteinsriddle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the saves database. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {
    /**
     * JUnit builds a new test object for each test, so each test gets its own DataBase instance.
     */
    private final DataBase db = new DataBase();

    @After
    public void close() {
        db.close();
    }

    @Test
    public void addGameRefusesValueSetsOfDifferentSizes() {
        db.open(RuntimeEnvironment.getApplication());
        GameInfo game = new GameInfo();
        game.rules = new byte[][] {{1, 1, 0, 0, 1}};
        game.level = RiddleCore.DifficultyLevel.Easy;
        game.used_attrs = new Byte[] {0, 1};
        // The two value sets have sizes 9 and 10, so addGame rejects the game and returns -1.
        game.used_vals = new FixedBitSet[] {GameFlowTest.bits(9, 1, 2, 3), GameFlowTest.bits(10, 1, 2)};
        assertEquals(-1, db.addGame(game));
    }

    @Test
    public void nextSaveNameCountsOnFromTheLastSave() {
        SavesTest.storeSave("Save7", 1_000_000_000_000L);
        db.open(RuntimeEnvironment.getApplication());
        // The last save is named Save plus 7, so the next name continues to 8.
        assertEquals("Save8", db.getNextSaveName("Save"));
        SavesTest.storeSave("My game", 1_000_000_000_000L);
        assertEquals("Save3", db.getNextSaveName("Save"));      // the last save's id is 2
        SavesTest.storeSave("Saved", 1_000_000_000_000L);
        assertEquals("Save4", db.getNextSaveName("Save"));      // no number after Save: its id, 3
    }

    @Test
    public void oneStatisticsRowPerGameButEveryWinWithoutOne() {
        db.open(RuntimeEnvironment.getApplication());
        assertTrue(db.addStatistics(new StatisticsItem(new Date(), new Date(1000), 0, 5)));
        // A second row for game id 5 is refused, even though its dates differ.
        assertFalse(db.addStatistics(new StatisticsItem(new Date(), new Date(2000), 0, 5)));
        // Game id -1 is not held to the one-row rule: both of these rows are added, for 3 rows in
        // all.
        assertTrue(db.addStatistics(new StatisticsItem(new Date(), new Date(3000), 0, -1)));
        assertTrue(db.addStatistics(new StatisticsItem(new Date(), new Date(4000), 0, -1)));
        ArrayList<StatisticsItem> stat = new ArrayList<>();
        db.getStatistics(stat);
        assertEquals(3, stat.size());
    }

    @Test
    public void saveInfoGivesBackWhatWasSaved() {
        long id = SavesTest.storeSave("mine", 1_000_000_000_000L);
        db.open(RuntimeEnvironment.getApplication());
        SaveGameInfo save = db.getSaveInfo(id);
        assertEquals("mine", save.save_name);
        assertEquals(1_000_000_000_000L, save.save_date.getTime());
        // Column 0 of each house holds the house number, 1 to 3, as with HouseIdx; the later
        // columns hold the values placed in that house.
        assertArrayEquals(new byte[][] {{1, 1, 0}, {2, 0, 0}, {3, 0, 0}}, save.attr_vals);
        assertEquals(List.of((byte) 1), save.disabled_vals[1][0]);
        // An entry with nothing noted out comes back as an empty list.
        assertTrue(save.disabled_vals[0][0].isEmpty());
        assertArrayEquals(new Byte[] {0, 1, 3}, save.used_attrs);
        // The value sets come back with the same size and the same bits that were stored.
        assertEquals(GameFlowTest.bits(10, 1, 2, 4), save.used_vals[1]);
        assertEquals(4, save.rules.length);
        // Each rule is five bytes: attribute, value, rule type, attribute, value.
        assertArrayEquals(new byte[] {3, 4, 1, 3, 2}, save.rules[2]);
        assertEquals(RiddleCore.DifficultyLevel.Medium, save.level);
        assertEquals(2, save.errors_cnt);
    }

    /** A database as version 1 (or 2) of the app left it, with one save of 5 houses. */
    private static void oldDatabase(int version) {
        // The file is written at the path DataBase opens under the name RiddleBase, so the next
        // open finds an existing file of an older version.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("RiddleBase").getPath();
        new java.io.File(path).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Version 2 adds pass_time and errors_cnt to saves_table and has a statistics table;
        // version 1 has neither.
        String timing = version == 1 ? "" : ", pass_time integer, errors_cnt integer";
        old.execSQL("create table saves_table(_id integer primary key autoincrement, name text, save_time text,"
                + " game_id integer, game_save_id integer" + timing + ")");
        old.execSQL("create table game_descr(_id integer primary key autoincrement, house_qty integer, attr_qty integer)");
        if (version == 2)
            old.execSQL("create table statististics_table(_id integer primary key autoincrement, won_time integer,"
                    + " pass_time integer, errors_cnt integer, game_id integer)");
        // One game of 5 houses and 6 attributes; its tables carry the suffix 1, matching game_id
        // and game_save_id 1 in the save row.
        old.execSQL("insert into game_descr(house_qty, attr_qty) values (5, 6)");
        old.execSQL("create table game_saved_1(_id integer primary key autoincrement, house_0 text, house_1 text,"
                + " house_2 text, house_3 text, house_4 text)");
        // Each house column holds six comma-separated numbers, house number first; house 0 has 5
        // in second place, which the upgrade test reads back as attr_vals[0][1].
        old.execSQL("insert into game_saved_1(house_0, house_1, house_2, house_3, house_4) values"
                + " ('1, 5, 0, 0, 0, 0', '2, 0, 0, 0, 0, 0', '3, 0, 0, 0, 0, 0', '4, 0, 0, 0, 0, 0', '5, 0, 0, 0, 0, 0')");
        old.execSQL("create table game_rules_1(_id integer primary key autoincrement, attr_id1 integer,"
                + " attr_val1 integer, rule_type integer, attr_id2 integer, attr_val2 integer)");
        old.execSQL("insert into game_rules_1(attr_id1, attr_val1, rule_type, attr_id2, attr_val2) values (1, 5, 0, 2, 5)");
        old.execSQL(version == 1 ? "insert into saves_table(name, save_time, game_id, game_save_id) values ('old', '1000', 1, 1)"
                : "insert into saves_table values (1, 'old', '1000', 1, 1, 65000, 3)");
        // setVersion writes SQLite's user version, which Android's open helpers compare with the
        // current version to decide whether to upgrade.
        old.setVersion(version);
        old.close();
    }

    /**
     * Opens DataBase over the old file and checks that save 1 loads with its values, that timing
     * appears only for version 2, and that the statistics table accepts a row for the save's game.
     */
    private void upgradedSaveLoads(int version) {
        oldDatabase(version);
        db.open(RuntimeEnvironment.getApplication());
        SaveGameInfo save = db.getSaveInfo(1);
        assertEquals(5, save.attr_vals[0][1]);
        // The old tables store neither level nor used attributes; the loaded save comes back as
        // Hard with all six attributes 0 to 5.
        assertEquals(RiddleCore.DifficultyLevel.Hard, save.level);
        assertArrayEquals(new Byte[] {0, 1, 2, 3, 4, 5}, save.used_attrs);
        if (version == 1)
            assertNull(save.start_time);                         // no timing was kept
        else
            assertEquals(3, save.errors_cnt);
        assertFalse(db.IsStatisticsReady());
        // Version 1 had no statistics table, so this insert succeeding shows the upgrade left a
        // working one.
        assertTrue(db.addStatistics(new StatisticsItem(new Date(), new Date(1000), 0, save.game_id)));
    }

    @Test
    public void version1DatabaseIsUpgradedAndItsSavesLoad() {
        upgradedSaveLoads(1);
    }

    @Test
    public void version2DatabaseIsUpgradedAndItsSavesLoad() {
        upgradedSaveLoads(2);
    }
}
