/*
 * Stores riddle games, their saves and win statistics in one SQLite database through a nested
 * SQLiteOpenHelper. Each game gets a row in a shared description table plus three tables of its
 * own, named from its id, that hold its attribute configuration, its rules and its saved board
 * states. A shared saves table links a named save to a game and to one row in that game's save
 * table. open must run before any other call, since every query goes through the database it
 * opens. addSave and getSaveInfo write and read the same text encoding of board values, and
 * deleteSave leaves game tables behind for deleteUnusedGames to drop once no save refers to the
 * game.
 */
package ru.dranetra.development.einsteinsriddle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

class DataBase
{
    /**
     * Raising this number makes DBHelper.onUpgrade run on existing databases, with the stored
     * version passed as oldVersion.
     */
    private static final int DB_VERSION = 4;

    private static final String DB_NAME = "RiddleBase";
    private static final String SAVES_TABLE = "saves_table";
    private static final String GAME_DESCR_TABLE = "game_descr";
    /**
     * Per-game table names come from formatting these templates with the game id from game_descr:
     * id 7 gives game_saved_7, game_config_7 and game_rules_7. Locale.US keeps the digits ASCII
     * whatever the device locale.
     */
    private static final String GAME_SAVES_TABLE = "game_saved_%d"; //%d = game_id
    private static final String GAME_CONFIG_TABLE = "game_config_%d"; //%d = game_id
    private static final String GAME_RULES_TABLE = "game_rules_%d";
    private static final String STATISTICS_TABLE = "statististics_table";

    /**
     * In the per-game column templates, house_<h> takes the house index and disabled_<h>_<a> takes
     * the house index then the attribute index, so house 2 and attribute 1 give house_2 and
     * disabled_2_1. addSave detects the disabled columns by the substring "disabled".
     */
    private static final String COLUMN_HOUSE_VALUE = "house_%d";
    private static final String COLUMN_DISABLED_VALS = "disabled_%d_%d";
    /**
     * _id is public and is the column name Android's cursor adapters need; rows from
     * getAllSavesCursor carry it and COLUMN_NAME.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    private static final String COLUMN_SAVE_TIME = "save_time";
    private static final String COLUMN_GAME_ID = "game_id";
    private static final String COLUMN_GAME_SAVE_ID = "game_save_id";
    private static final String COLUMN_HOUSE_QTY = "house_qty";
    private static final String COLUMN_ATTR_QTY = "attr_qty";
    private static final String COLUMN_ATTR_ID1 = "attr_id1";
    private static final String COLUMN_ATTR_VAL1 = "attr_val1";
    private static final String COLUMN_RULE_TYPE = "rule_type";
    private static final String COLUMN_ATTR_ID2 = "attr_id2";
    private static final String COLUMN_ATTR_VAL2 = "attr_val2";
    private static final String COLUMN_DIMENSION = "dimention";
    private static final String COLUMN_ATTR_ID = "attr_id";
    private static final String COLUMN_LEVEL = "level";
    private static final String COLUMN_WON_TIME = "won_time";
    private static final String COLUMN_PASS_TIME = "pass_time";
    private static final String COLUMN_ERRORS_CNT = "errors_cnt";

    /**
     * won_time holds epoch milliseconds and pass_time a duration in milliseconds. A game_id of -1
     * marks a row whose game was removed by deleteUnusedGames.
     */
    private static final String STATISTICS_TABLE_CREATE =
            "create table " + STATISTICS_TABLE
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_WON_TIME + " integer, "
                    + COLUMN_PASS_TIME + " integer, "
                    + COLUMN_ERRORS_CNT + " integer,"
                    + COLUMN_GAME_ID + " integer"
                    + ");";

    /**
     * save_time is declared text but receives a millisecond long, which getSaveInfo reads back
     * with Long.parseLong. game_save_id is the _id of the row in game_saved_<game_id> that holds
     * the board.
     */
    private static final String SAVES_TABLE_CREATE =
            "create table " + SAVES_TABLE
                    + "("
                    +  COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_NAME + " text, "
                    + COLUMN_SAVE_TIME + " text, "
                    + COLUMN_GAME_ID + " integer, "
                    + COLUMN_GAME_SAVE_ID + " integer,"
                    + COLUMN_PASS_TIME + " integer, "
                    + COLUMN_ERRORS_CNT + " integer"
                    + ");";

    /**
     * level holds the DifficultyLevel constant's text and is read back with valueOf, so it must
     * match a constant name; a null or empty level reads as the last constant.
     */
    private static final String GAME_DESCR_TABLE_CREATE =
            "create table " + GAME_DESCR_TABLE
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_HOUSE_QTY + " integer, "
                    + COLUMN_ATTR_QTY + " integer, "
                    + COLUMN_LEVEL + " text"
                    + ");";

    /**
     * The table name inside this statement is a %d template, so the whole statement is passed
     * through String.format with the game id before it runs.
     */
    private static final String GAME_RULES_TABLE_CREATE =
            "create table " + GAME_RULES_TABLE
                    + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_ATTR_ID1 + " integer, "
                    + COLUMN_ATTR_VAL1 + " integer, "
                    + COLUMN_RULE_TYPE + " integer, "
                    + COLUMN_ATTR_ID2 + " integer, "
                    + COLUMN_ATTR_VAL2 + " integer"
                    + ");";

    /**
     * Both are null until open. Every method except close dereferences mDB, so calling one first
     * throws NullPointerException.
     */
    private SQLiteDatabase mDB;
    private DBHelper mDBHelper;

    /**
     * Opens or creates the database file, running DBHelper.onCreate or onUpgrade as needed, and
     * keeps a writable handle for all later calls.
     */
    public void open(Context context)
    {
        mDBHelper = new DBHelper(context);
        mDB = mDBHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes the database it handed out. mDB stays set, so it must not be used
     * again until open runs.
     */
    public void close()
    {
        if (mDBHelper != null)
        {
            mDBHelper.close();
        }
    }

    /**
     * Registers a new game, builds its three tables and returns the new game id, or -1. used_vals
     * and used_attrs must have the same non-zero length, and every used_vals bitset must have the
     * same number of set bits, which becomes the house count; otherwise nothing is written. For
     * example, three attributes each with five set bits give houseQty 5 and attrQty 3.
     */
    public long addGame(GameInfo gameInfo)
    {
        FixedBitSet used_vals[] = gameInfo.used_vals;
        Byte used_attrs[] = gameInfo.used_attrs;
        if (used_vals.length <= 0 || used_vals.length != used_attrs.length)
            return -1;

        int houseQty = used_vals[0].cardinality();
        if (houseQty <= 0)
            return -1;

        for (FixedBitSet used_val : used_vals)
        {
            if (used_val.cardinality() != houseQty)
                return -1;
        }

        int attrQty = used_vals.length;

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_HOUSE_QTY, houseQty);
        cv.put(COLUMN_ATTR_QTY, attrQty);
        cv.put(COLUMN_LEVEL, gameInfo.level.toString());

        // If this insert fails it returns -1 and the block below is skipped, so no per-game tables
        // exist and the caller gets -1.
        final long game_id = mDB.insert(GAME_DESCR_TABLE, null, cv);

        if (game_id >= 0)
        {
            // With houseQty 2 and attrQty 2 the statements become game_saved_N(_id, house_0 text,
            // house_1 text, disabled_0_0 text, disabled_0_1 text, disabled_1_0 text, disabled_1_1
            // text) and game_config_N(_id, attr_id integer, house_0 integer, house_1 integer).
            StringBuilder gameSaveTable = new StringBuilder("create table ");
            StringBuilder gameConfTable = new StringBuilder("create table ");

            gameSaveTable.append(String.format(Locale.US, GAME_SAVES_TABLE, game_id));
            gameConfTable.append(String.format(Locale.US, GAME_CONFIG_TABLE, game_id));

            gameSaveTable.append("(").append(COLUMN_ID).append(" integer primary key autoincrement");
            gameConfTable.append("(").append(COLUMN_ID).append(" integer primary key autoincrement, ").append(COLUMN_ATTR_ID);
            gameConfTable.append(" integer");
            for(int i = 0; i< houseQty; i++)
            {
                gameSaveTable.append(", ").append(String.format(Locale.US, COLUMN_HOUSE_VALUE, i));
                gameConfTable.append(", ").append(String.format(Locale.US, COLUMN_HOUSE_VALUE, i)).append(" integer");
                gameSaveTable.append(" text");
            }

            for(int i = 0; i< houseQty; i++)
            {
                for(int j = 0; j< attrQty; j++)
                {
                    gameSaveTable.append(", ").append(String.format(Locale.US, COLUMN_DISABLED_VALS, i, j)).append(
                            " text");
                }
            }
            gameSaveTable.append(");");
            gameConfTable.append(");");

            mDB.execSQL(gameSaveTable.toString());
            mDB.execSQL(gameConfTable.toString());

            // Writes one config row per attribute: its id plus, in house order, the indices of its
            // set bits, each found by nextSetBit starting just past the previous one. Bits {1, 3,
            // 4} give house_0 = 1, house_1 = 3 and house_2 = 4, and getSaveInfo rebuilds the
            // bitset from these columns.
            for(int attrIdx=0; attrIdx<attrQty; attrIdx++)
            {
                cv.clear();
                cv.put(COLUMN_ATTR_ID, (int) used_attrs[attrIdx]);
                int cur_bit = 0;
                for(int houseIdx=0; houseIdx<houseQty; houseIdx++)
                {
                    cur_bit = used_vals[attrIdx].nextSetBit(cur_bit);
                    cv.put(String.format(Locale.US, COLUMN_HOUSE_VALUE, houseIdx), cur_bit);
                    cur_bit++;
                }
                mDB.insert(String.format(Locale.US, GAME_CONFIG_TABLE, game_id), null, cv);
            }

            mDB.execSQL(String.format(Locale.US, GAME_RULES_TABLE_CREATE, game_id));
            // Each rule needs at least five bytes, stored in order as attr_id1, attr_val1,
            // rule_type, attr_id2 and attr_val2; getSaveInfo reads them back into the same
            // positions.
            for (byte[] gameRule : gameInfo.rules)
            {
                cv.clear();
                cv.put(COLUMN_ATTR_ID1, gameRule[0]);
                cv.put(COLUMN_ATTR_VAL1, gameRule[1]);
                cv.put(COLUMN_RULE_TYPE, gameRule[2]);
                cv.put(COLUMN_ATTR_ID2, gameRule[3]);
                cv.put(COLUMN_ATTR_VAL2, gameRule[4]);
                mDB.insert(String.format(Locale.US, GAME_RULES_TABLE, game_id), null, cv);
            }
        }

        return game_id;
    }

    /**
     * Appends one StatisticsItem per statistics row to the caller's list, in the order the query
     * returns them, without clearing the list first. Both time columns become Date objects from
     * their millisecond values, so the pass time arrives as a Date holding a duration.
     */
    public void getStatistics(ArrayList<StatisticsItem> statistics)
    {
        Cursor c = mDB.query(STATISTICS_TABLE, null, null, null, null, null, null);
        if (c.getCount() > 0)
        {
            if (c.moveToFirst())
            {
                do
                {
                    int won_time_column_index = c.getColumnIndexOrThrow(COLUMN_WON_TIME);
                    Date won_time = new Date(c.getLong(won_time_column_index));

                    int pass_time_column_index = c.getColumnIndexOrThrow(COLUMN_PASS_TIME);
                    Date pass_time = new Date(c.getLong(pass_time_column_index));

                    int errors_cnt_column_index = c.getColumnIndexOrThrow(COLUMN_ERRORS_CNT);
                    long errors_cnt = c.getLong(errors_cnt_column_index);

                    int game_id_column_index = c.getColumnIndexOrThrow(COLUMN_GAME_ID);
                    long game_id = c.getLong(game_id_column_index);
                    statistics.add(new StatisticsItem(won_time, pass_time, errors_cnt, game_id));
                }
                while (c.moveToNext());
            }
        }
        c.close();
    }

    /**
     * Returns true when the statistics table has at least one row.
     */
    public boolean IsStatisticsReady()
    {
        Cursor c = mDB.query(STATISTICS_TABLE, null, null, null, null, null, null);
        boolean isStatisticsReady = true;
        if (c.getCount() <= 0)
        {
            isStatisticsReady = false;
        }
        c.close();
        return isStatisticsReady;
    }

    /**
     * Inserts a win record and returns true only if a row was added. A second record for the same
     * game id is refused, except for game id -1, which any number of rows may share. So a second
     * win on game 5 returns false and writes nothing.
     */
    public boolean addStatistics(StatisticsItem statistics)
    {
        boolean result = false;
        boolean need_insert = true;
        Cursor c = mDB.query(STATISTICS_TABLE, null, COLUMN_GAME_ID + " = " + statistics.game_id, null, null, null,
                null);
        if (c.getCount() != 0 && statistics.game_id != -1)
        {
            need_insert = false;
        }
        if (need_insert)
        {
            ContentValues statistics_values = new ContentValues();
            statistics_values.put(COLUMN_GAME_ID, statistics.game_id);
            statistics_values.put(COLUMN_WON_TIME, statistics.won_time.getTime());
            statistics_values.put(COLUMN_PASS_TIME, statistics.game_time.getTime());
            statistics_values.put(COLUMN_ERRORS_CNT, statistics.errors_count);

            long stat_id = mDB.insert(STATISTICS_TABLE, null, statistics_values);
            if (stat_id != -1)
            {
                result = true;
            }
        }
        c.close();
        return result;
    }

    /**
     * Stores a board state and returns its id in saves_table, or -1. An updated_save_id of -1
     * creates a new save; an existing save id is overwritten in place, and its board row is reused
     * when the game stays the same. The game needs a non-negative id and a save table from
     * addGame, and the name must be non-empty.
     */
    public long addSave(SaveGameInfo saveGame, long updated_save_id)
    {
        if (saveGame.game_id < 0 || saveGame.save_name.length() == 0)
            return -1;

        boolean isColumnDisabledExists = false;
        Cursor c = mDB.rawQuery("PRAGMA table_info("+ String.format(Locale.US, GAME_SAVES_TABLE, saveGame.game_id) + ")", null);
        c.moveToFirst();
        do
        {
            String column_name = c.getString(1);
            if (column_name.contains("disabled"))
            {
                isColumnDisabledExists = true;
            }
        } while (c.moveToNext());
        c.close();
        if (!isColumnDisabledExists)
        {
            for (int h=0; h<saveGame.attr_vals.length; h++)
            {
                for (int a=0; a<saveGame.attr_vals[h].length; a++)
                {
                    String alterqry = "ALTER TABLE "
                            + String.format(Locale.US, GAME_SAVES_TABLE, saveGame.game_id)+" ADD COLUMN "
                            + String.format(Locale.US, COLUMN_DISABLED_VALS, h, a) + " text";
                    mDB.execSQL(alterqry);
                }
            }
        }

        ContentValues saves_values = new ContentValues();
        // Each house's attribute values are joined with ", " into its house_<h> column, so {2, 0,
        // 4} becomes "2, 0, 4". getSaveInfo splits on the same separator and expects attrQty
        // parts.
        for (int h=0; h<saveGame.attr_vals.length; h++)
        {
            StringBuilder attr_vals_str = new StringBuilder();
            for (int a=0; a<saveGame.attr_vals[h].length; a++)
            {
                attr_vals_str.append(saveGame.attr_vals[h][a]);
                if (a < saveGame.attr_vals[h].length - 1)
                {
                    attr_vals_str.append(", ");
                }
            }
            saves_values.put(String.format(Locale.US, COLUMN_HOUSE_VALUE, h),
                    attr_vals_str.toString());
        }

        // Only non-empty disabled lists are written, indexed by the same house and attribute as
        // attr_vals. Null or empty lists leave their column unset, and getSaveInfo reads that back
        // as an empty list.
        if (saveGame.disabled_vals != null)
        {
            for (int h=0; h<saveGame.attr_vals.length; h++)
            {
                for (int a=0; a<saveGame.attr_vals[h].length; a++)
                {
                    if (saveGame.disabled_vals[h][a] != null && saveGame.disabled_vals[h][a].size() > 0)
                    {
                        StringBuilder disabled_vals_str = new StringBuilder();
                        for (int a1=0; a1<saveGame.disabled_vals[h][a].size(); a1++)
                        {
                            disabled_vals_str.append(saveGame.disabled_vals[h][a].get(a1));
                            if (a1 < saveGame.disabled_vals[h][a].size() - 1)
                            {
                                disabled_vals_str.append(", ");
                            }
                        }
                        saves_values.put(String.format(Locale.US,
                                COLUMN_DISABLED_VALS, h, a),
                                disabled_vals_str.toString());
                    }
                }
            }
        }

        long game_save_id = -1;
        // When overwriting, the save's existing board row is looked up. If the save moves to
        // another game, its row in the old game's table is deleted and game_save_id is reset, so a
        // fresh row goes into the new game's table; a failed delete returns -1. If no save has
        // that id, game_save_id also stays -1.
        if (updated_save_id >= 0)
        {
            c = mDB.query(SAVES_TABLE, null, COLUMN_ID
                    + " = " + updated_save_id, null, null, null, null);
            if (c.getCount() == 1)
            {
                c.moveToFirst();
                int game_id_column_index = c.getColumnIndexOrThrow(COLUMN_GAME_ID);
                long docked_game_id = c.getLong(game_id_column_index);

                int game_save_id_column_index = c.getColumnIndexOrThrow(COLUMN_GAME_SAVE_ID);
                game_save_id = c.getLong(game_save_id_column_index);

                if (docked_game_id != saveGame.game_id)
                {
                    int res = mDB.delete(String.format(Locale.US, GAME_SAVES_TABLE, docked_game_id),
                            COLUMN_ID + " = " + game_save_id, null);
                    if (res != 1)
                    {
                        c.close();
                        return -1;
                    }
                    game_save_id = -1;
                }

            }
            c.close();
        }

        // Either inserts a new board row or updates the reused one; the update must change exactly
        // one row.
        if (game_save_id == -1)
        {
            game_save_id = mDB.insert(String.format(Locale.US, GAME_SAVES_TABLE, saveGame.game_id),
                    null, saves_values);
        }
        else
        {
            int res = mDB.update(String.format(Locale.US, GAME_SAVES_TABLE, saveGame.game_id), saves_values,
                    COLUMN_ID + " = " + game_save_id, null);
            if (res != 1)
            {
                return -1;
            }
        }

        if (game_save_id < 0)
            return -1;

        // The same ContentValues is cleared and refilled for the saves_table row. save_time gets
        // epoch milliseconds. pass_time gets the elapsed time, so a start at 10 000 ms and a save
        // at 70 000 ms store 60 000. pass_time and errors_cnt are written only when start_time is
        // set.
        saves_values.clear();
        saves_values.put(COLUMN_NAME, saveGame.save_name);
        saves_values.put(COLUMN_SAVE_TIME, saveGame.save_date.getTime());
        saves_values.put(COLUMN_GAME_ID, saveGame.game_id);
        saves_values.put(COLUMN_GAME_SAVE_ID, game_save_id);
        if (saveGame.start_time != null)
        {
            saves_values.put(COLUMN_PASS_TIME,
                    saveGame.save_date.getTime() - saveGame.start_time.getTime());
            saves_values.put(COLUMN_ERRORS_CNT, saveGame.errors_cnt);
        }
        long save_id = -1;
        // An overwrite must update exactly one saves_table row, so an updated_save_id with no
        // matching row ends here with -1.
        if (updated_save_id == -1)
        {
            save_id = mDB.insert(SAVES_TABLE, null, saves_values);
        }
        else
        {
            int res = mDB.update(SAVES_TABLE, saves_values,
                    COLUMN_ID + " = " + updated_save_id, null);
            if (res != 1)
            {
                return -1;
            }
            save_id = updated_save_id;
        }

        return save_id;
    }

    /**
     * Returns every save, newest first by _id; the caller owns the cursor and must close it.
     */
    public Cursor getAllSavesCursor()
    {
        return mDB.query(SAVES_TABLE, null, null, null, null, null, "_id DESC");
    }

    /**
     * Rebuilds a SaveGameInfo in this order: the save row, the game description, the board row,
     * the rules table and, when present, the config table. Any missing or inconsistent record
     * throws RuntimeException; it never returns null.
     */
    public SaveGameInfo getSaveInfo(long save_id)
    {
        RiddleCore.DifficultyLevel level = null;

        Cursor c = mDB.query(SAVES_TABLE, null, COLUMN_ID
                + " = " + save_id, null, null, null, null);
        if (c.getCount() != 1)
        {
            throw new RuntimeException("Too many records in SAVES_TABLE");
        }

        if (!c.moveToFirst())
        {
            throw new RuntimeException("Can't select record  SAVES_TABLE");
        }

        int game_id_column_index = c.getColumnIndexOrThrow(COLUMN_GAME_ID);
        long game_id = c.getLong(game_id_column_index);

        int game_save_id_column_index = c.getColumnIndexOrThrow(COLUMN_GAME_SAVE_ID);
        long game_save_id = c.getLong(game_save_id_column_index);

        int pass_time_column_index = c.getColumnIndexOrThrow(COLUMN_PASS_TIME);
        long pass_time = c.getLong(pass_time_column_index);

        int errors_cnt_column_index = c.getColumnIndexOrThrow(COLUMN_ERRORS_CNT);
        long errors_cnt = c.getLong(errors_cnt_column_index);

        int save_time_column_index = c.getColumnIndexOrThrow(COLUMN_SAVE_TIME);
        // save_time is a text column, so the millisecond value is parsed from its string.
        long save_time = Long.parseLong(c.getString(save_time_column_index));

        int name_column_index = c.getColumnIndexOrThrow(COLUMN_NAME);
        String save_name = c.getString(name_column_index);

        if (game_id < 0)
        {
            throw new RuntimeException("Game ID = " + game_id);
        }
        if (game_save_id < 0)
        {
            throw new RuntimeException("Game save ID = " + game_save_id);
        }

        c.close();

        c = mDB.query(GAME_DESCR_TABLE, null, COLUMN_ID
                + " = " + game_id, null, null, null, null);
        if (c.getCount() != 1)
        {
            throw new RuntimeException("Too many records in GAME_DESCR_TABLE");
        }

        if (!c.moveToFirst())
        {
            throw new RuntimeException("Can't select record  GAME_DESCR_TABLE");
        }

        int houseQty_column_index = c.getColumnIndexOrThrow(COLUMN_HOUSE_QTY);
        byte houseQty = (byte) c.getInt(houseQty_column_index);

        int attrQty_column_index = c.getColumnIndexOrThrow(COLUMN_ATTR_QTY);
        byte attrQty = (byte) c.getInt(attrQty_column_index);

        int level_column_index = c.getColumnIndexOrThrow(COLUMN_LEVEL);
        String level_str = c.getString(level_column_index);
        // The level starts as the last DifficultyLevel constant and is replaced only by a
        // non-empty stored name.
        RiddleCore.DifficultyLevel[] levels_list = RiddleCore.DifficultyLevel.values();
        level = levels_list[levels_list.length - 1];
        if (level_str != null && !level_str.isEmpty())
        {
            level = RiddleCore.DifficultyLevel.valueOf(level_str);
        }

        if (houseQty <= 0)
        {
            throw new RuntimeException("Houses quantity = " + houseQty);
        }

        if (attrQty <= 0)
        {
            throw new RuntimeException("Attributes quantity = " + attrQty);
        }

        c.close();

        c = mDB.query(String.format(Locale.US, GAME_SAVES_TABLE, game_id), null, COLUMN_ID
                + " = " + game_save_id, null, null, null, null);
        if (c.getCount() != 1)
        {
            throw new RuntimeException("Too many records in GAME_SAVES_TABLE");
        }

        if (!c.moveToFirst())
        {
            throw new RuntimeException("Can't select record GAME_SAVES_TABLE");
        }
        // Each house_<h> text is split on ", " and must give exactly attrQty values, each
        // non-negative after narrowing to byte. With attrQty 3, "2, 0, 4" gives {2, 0, 4}, while a
        // value of 200 wraps to a negative byte and is rejected.
        byte[][] attr_vals = new byte[houseQty][attrQty];
        for (byte h = 0; h<houseQty; h++)
        {
            int house_val_col_idx = c.getColumnIndexOrThrow(
                    String.format(Locale.US, COLUMN_HOUSE_VALUE, h));
            String house_val_str = c.getString(house_val_col_idx);
            String[] vals_arr = house_val_str.split(", ");
            if (vals_arr.length != attrQty)
            {
                throw new RuntimeException("Attributes quantity is corrupted: "+ vals_arr.length
                        + " != " + attrQty);
            }
            for (byte a = 0; a < attrQty; a++)
            {
                byte val = (byte) Integer.parseInt(vals_arr[a]);
                if (val < 0)
                {
                    throw new RuntimeException("Attribute value is negative "+ val);
                }
                attr_vals[h][a] = val;
            }
        }

        // Every cell gets a list, which stays empty when its column is null or absent.
        // getColumnIndexOrThrow throws IllegalArgumentException for an absent column, and the
        // catch turns that into null.
        LinkedList<Byte>[][] disabled_vals = new LinkedList[houseQty][attrQty];
        for (int h=0; h<houseQty; h++)
        {
            for (int a=0; a<attrQty; a++)
            {
                String disabled_vals_str;
                disabled_vals[h][a] = new LinkedList<>();
                try
                {
                    int disabled_val_col_idx = c.getColumnIndexOrThrow(
                            String.format(Locale.US, COLUMN_DISABLED_VALS, h, a));
                    disabled_vals_str = c.getString(disabled_val_col_idx);
                }
                catch(IllegalArgumentException e)
                {
                    disabled_vals_str = null; //Колонка не существует
                }
                if (disabled_vals_str != null)
                {
                    for (String disabled_val_str : disabled_vals_str
                            .split(", "))
                    {
                        Byte disabled_val = Byte.parseByte(disabled_val_str);
                        disabled_vals[h][a].add(disabled_val);
                    }
                }
            }
        }

        c.close();
        // A game with no rules is treated as corrupt. The rules array is sized by the row count
        // and filled row by row in the five-byte order addGame stored.
        c = mDB.query(String.format(Locale.US, GAME_RULES_TABLE, game_id),
                null, null, null, null, null, null);
        if (c.getCount() == 0)
        {
            throw new RuntimeException("Zero many records in GAME_RULES_TABLE");
        }

        if (!c.moveToFirst())
        {
            throw new RuntimeException("Can't select record GAME_RULES_TABLE");
        }

        byte[][] rules = new byte[c.getCount()][5];
        for (int r = 0; r< rules.length; r++)
        {
            int rule_attr_id_col_idx1 = c.getColumnIndexOrThrow(COLUMN_ATTR_ID1);
            rules[r][0] = (byte)c.getInt(rule_attr_id_col_idx1);

            int rule_attr_val_col_idx1 = c.getColumnIndexOrThrow(COLUMN_ATTR_VAL1);
            rules[r][1] = (byte)c.getInt(rule_attr_val_col_idx1);

            int rule_type_col_idx = c.getColumnIndexOrThrow(COLUMN_RULE_TYPE);
            rules[r][2] = (byte)c.getInt(rule_type_col_idx);

            int rule_attr_id_col_idx2 = c.getColumnIndexOrThrow(COLUMN_ATTR_ID2);
            rules[r][3] = (byte)c.getInt(rule_attr_id_col_idx2);

            int rule_attr_val_col_idx2 = c.getColumnIndexOrThrow(COLUMN_ATTR_VAL2);
            rules[r][4] = (byte)c.getInt(rule_attr_val_col_idx2);

            c.moveToNext();
        }

        c.close();

        FixedBitSet used_vals[] = null;
        Byte used_attrs[] = null;

        // Querying a config table that does not exist throws SQLException, which is swallowed so
        // the defaults below apply; a table whose row count differs from attrQty is ignored the
        // same way. Each bitset is sized to the constant count of the enum that ValGenerator.enums
        // holds at the attribute id, and gets one bit per stored house value.
        try
        {
            c = mDB.query(String.format(Locale.US, GAME_CONFIG_TABLE, game_id), null, null,
                    null, null, null, null);
            if (c.getCount() > 0)
            {
                if (c.getCount() == attrQty && c.moveToFirst())
                {
                    used_vals = new FixedBitSet[attrQty];
                    used_attrs = new Byte[attrQty];

                    for (int a = 0; a < attrQty; a++)
                    {
                        int attr_id_column_index =
                                c.getColumnIndexOrThrow(COLUMN_ATTR_ID);
                        used_attrs[a] = (byte) c.getInt(attr_id_column_index);

                        used_vals[a] = new FixedBitSet(ValGenerator.enums[used_attrs[a]].getEnumConstants().length);
                        for (byte h = 0; h < houseQty; h++)
                        {
                            int col_index =
                                    c.getColumnIndexOrThrow(String.format(Locale.US, COLUMN_HOUSE_VALUE, h));
                            used_vals[a].set(c.getInt(col_index));
                        }
                        c.moveToNext();
                    }
                }
            }

            c.close();
        } catch (SQLException e)
        {
            //Таблицы с конфигурацией не существует более ранней версии сохранения, просто не используем ее
        }

        // When no config could be read, these defaults apply: RiddleCore's default used values and
        // attribute ids 0 to 5.
        if (used_vals == null)
            used_vals = RiddleCore.GetDefaultUsedVals(attrQty, houseQty);

        if (used_attrs == null)
            used_attrs = new Byte[]{0, 1, 2, 3, 4, 5};

        SaveGameInfo saveGameInfo = new SaveGameInfo();
        saveGameInfo.game_id = game_id;
        saveGameInfo.attr_vals = attr_vals;
        saveGameInfo.rules = rules;
        saveGameInfo.level = level;
        saveGameInfo.disabled_vals = disabled_vals;
        saveGameInfo.used_vals = used_vals;
        saveGameInfo.used_attrs = used_attrs;

        // The saved elapsed time becomes a start time relative to now, so a running timer resumes
        // from it: 60 000 ms saved gives a start one minute ago. Negative values, such as the -1
        // that onUpgrade gives existing rows, leave start_time unset.
        if (pass_time >= 0 && errors_cnt >= 0)
        {
            Date now = new Date();
            saveGameInfo.start_time = new Date(now.getTime() - pass_time);
            saveGameInfo.errors_cnt = errors_cnt;
        }

        saveGameInfo.save_date = new Date(save_time);
        saveGameInfo.save_name = save_name;

        return saveGameInfo;
    }

    /**
     * Deletes the board row from the game's save table, then the saves_table row. It returns true
     * only when the save exists, both ids are non-negative and each delete removes exactly one
     * row. If the board delete fails, the saves_table row is kept. The game description and tables
     * stay until deleteUnusedGames finds no save pointing at the game.
     */
    public boolean deleteSave(long save_id)
    {
        Cursor c = mDB.query(SAVES_TABLE, null, COLUMN_ID
                + " = " + save_id, null, null, null, null);
        boolean res = c.getCount() == 1;

        if (res)
        {
            c.moveToFirst();
            int game_id_column_index = c.getColumnIndexOrThrow(COLUMN_GAME_ID);
            long game_id = c.getLong(game_id_column_index);

            int game_save_id_column_index = c.getColumnIndexOrThrow(COLUMN_GAME_SAVE_ID);
            long game_save_id = c.getLong(game_save_id_column_index);
            c.close();

            res = ((game_id >= 0) && (game_save_id >= 0));

            if (res)
            {

                res = (mDB.delete(String.format(Locale.US, GAME_SAVES_TABLE, game_id),
                        COLUMN_ID + " = " + game_save_id, null) == 1);

                if (res)
                {
                    res = (mDB.delete(SAVES_TABLE, COLUMN_ID + " = " + save_id,
                            null) == 1);

                }
            }
        }
        else
        {
            c.close();
        }

        return res;
    }

    /**
     * Finds every game id that no save refers to, drops that game's three tables, detaches its
     * statistics by setting their game_id to -1, and finally deletes the description rows using
     * the same subquery. Each DROP is tried on its own and a missing table is ignored, so running
     * this again after a partial run still completes.
     */
    public void deleteUnusedGames()
    {
        String qry = "select " + COLUMN_ID
                + " FROM " + GAME_DESCR_TABLE
                + " WHERE " + COLUMN_ID + " NOT IN (SELECT " + COLUMN_GAME_ID
                + " FROM " + SAVES_TABLE + " " + "group by " + COLUMN_GAME_ID + ")";

        Cursor c = mDB.rawQuery(qry, null);

        if (c != null && c.moveToFirst())
        {
            ContentValues cv = new ContentValues();
            do
            {
                int id_column_index = c.getColumnIndexOrThrow(COLUMN_ID);
                long game_id = c.getLong(id_column_index);

                try
                {
                    mDB.execSQL("DROP TABLE " + String.format(Locale.US, GAME_SAVES_TABLE, game_id));
                }
                catch (SQLException e)
                {
                    //Таблицы нет, ничего не делаем
                }

                try
                {
                    mDB.execSQL("DROP TABLE " + String.format(Locale.US, GAME_RULES_TABLE, game_id));
                }
                catch (SQLException e)
                {
                    //Таблицы нет, ничего не делаем
                }

                try
                {
                    mDB.execSQL("DROP TABLE " + String.format(Locale.US, GAME_CONFIG_TABLE, game_id));
                }
                catch (SQLException e)
                {
                    //Таблицы нет, ничего не делаем
                }

                cv.put(COLUMN_GAME_ID, -1);
                mDB.update(STATISTICS_TABLE, cv, COLUMN_GAME_ID + " = " + game_id, null);
            } while (c.moveToNext());
            c.close();
            qry = "DELETE "
                    + " FROM " + GAME_DESCR_TABLE
                    + " WHERE " + COLUMN_ID + " NOT IN (SELECT " + COLUMN_GAME_ID
                    + " FROM " + SAVES_TABLE + " " + "group by " + COLUMN_GAME_ID + ")";
            mDB.execSQL(qry);
        }
        else if (c != null)
        {
            c.close();
        }
    }

    /**
     * Builds the next default name from the last row the query returns. If that name starts with
     * defSaveName, the number after it is incremented; otherwise the row's _id is used. With
     * "Save": an empty table gives "Save1", a last name "Save7" gives "Save8", and a last name "My
     * game" with _id 12 gives "Save13", and so does a last name "Saved" with _id 12, which
     * starts with defSaveName but does not continue with an integer.
     */
    public String getNextSaveName(String defSaveName)
    {
        Cursor c = mDB.query(SAVES_TABLE, null, null, null, null, null, null);

        if (c.getCount() == 0)
        {
            c.close();
            return defSaveName + 1;
        }

        c.moveToLast();
        int id_column_index = c.getColumnIndexOrThrow(COLUMN_ID);
        long last_id = c.getLong(id_column_index);

        int name_column_index = c.getColumnIndexOrThrow(COLUMN_NAME);
        String last_name = c.getString(name_column_index);

        if (last_name.startsWith(defSaveName))
        {
            try
            {
                last_id = Integer.parseInt(last_name.substring(defSaveName.length()));
            }
            catch (NumberFormatException e)
            {
                // No number after defSaveName: the row's _id stays
            }
        }

        c.close();

        return defSaveName + (last_id + 1);
    }

    /**
     * Creates the three shared tables on a fresh database and migrates older ones. Per-game tables
     * are created later by addGame, not here.
     */
    private static class DBHelper extends SQLiteOpenHelper
    {
        DBHelper(Context context)
        {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(SAVES_TABLE_CREATE);
            db.execSQL(GAME_DESCR_TABLE_CREATE);
            db.execSQL(STATISTICS_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Upgrade steps are cumulative: version 1 runs both blocks, version 2 runs only the
            // level step, and version 3 runs neither. Each step commits in its own transaction, so
            // an exception inside one rolls back only that step's statements.
            if (oldVersion >= newVersion)
                return;

            if (oldVersion == 1)
            {
                db.beginTransaction();
                try
                {
                    db.execSQL(STATISTICS_TABLE_CREATE);
                    // Existing saves get -1 for pass_time and errors_cnt, which getSaveInfo treats
                    // as having no timer data.
                    db.execSQL("alter table " + SAVES_TABLE + " add column "
                            + COLUMN_PASS_TIME + " integer default -1;");
                    db.execSQL("alter table " + SAVES_TABLE + " add column "
                            + COLUMN_ERRORS_CNT + " integer default -1;");
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
            }

            if (oldVersion <= 2)
            {
                db.beginTransaction();
                try
                {
                    // The column is added with no default, so existing games read a null level,
                    // which getSaveInfo maps to the last DifficultyLevel constant.
                    db.execSQL("alter table " + GAME_DESCR_TABLE + " add column "
                            + COLUMN_LEVEL + " text;");
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
            }
        }
    }
}
