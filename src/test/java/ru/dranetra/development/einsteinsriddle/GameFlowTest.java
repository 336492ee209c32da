/*
 * Drives the game screens under Robolectric: the new-game path from the main screen through size
 * and difficulty, backing out of and rotating during rule generation, and play on a fixed 3-house
 * riddle. knownGame starts GameScreen with the extras DifficultyLevel passes, and pick taps a
 * cell, builds SelectItemScreen from the request it starts, acts on its list and hands the result
 * back to the board. Board state is read through onRetainNonConfigurationInstance as a
 * SaveGameInfo, so tests check both the views and the data. The static helpers are also used by
 * the database, cloud and core tests.
 */
package ru.dranetra.development.einsteinsriddle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A new game from the main screen, and play on its board. */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {
    @Test
    public void newGameShowsEmptyBoardAndClueSentences() {
        MainActivity main = Screens.main();
        Screens.click(main, "New game");
        SelectSize size = Screens.follow(main, SelectSize.class);
        Screens.click(size, "4");
        DifficultyLevel difficulty = Screens.follow(size, DifficultyLevel.class);
        // Choosing 4 houses sends 5 attributes to DifficultyLevel.
        assertEquals(5, difficulty.getIntent().getByteExtra("AttrsCount", (byte) 0));
        Screens.click(difficulty, "Medium");
        GameScreen game = Screens.follow(difficulty, GameScreen.class);
        // By the time GameScreen starts, the progress bar has passed the half-way mark.
        assertTrue(((ProgressBar) difficulty.findViewById(R.id.progressBar)).getProgress() > 50);

        TableLayout table = game.findViewById(R.id.gameTable);
        // There is one board row for each attribute besides house position, 5 - 1 = 4, and one
        // cell per house.
        assertEquals(4, table.getChildCount());
        for (int row = 0; row < 4; row++) {
            TableRow cells = (TableRow) table.getChildAt(row);
            assertEquals(4, cells.getChildCount());
            for (int house = 0; house < 4; house++)
                assertEquals("(empty)", cells.getChildAt(house).getContentDescription());
        }
        String clues = ((TextView) game.findViewById(R.id.textRiddle)).getText().toString();
        assertFalse(clues.isEmpty());
        for (String clue : clues.split("\n"))
            assertTrue(clue, clue.matches("- [A-Z][^<>]* [^<>]+\\."));
    }

    @Test
    public void backDuringGenerationStopsIt() throws Exception {
        MainActivity main = Screens.main();
        Screens.click(main, "New game");
        SelectSize size = Screens.follow(main, SelectSize.class);
        // Eight houses at Hard; the next assertions show generation is still under way when back
        // is pressed.
        Screens.click(size, "8");
        DifficultyLevel difficulty = Screens.follow(size, DifficultyLevel.class);
        Screens.click(difficulty, "Hard");
        assertEquals(View.VISIBLE, difficulty.findViewById(R.id.hourGlass).getVisibility());
        // While rules are generated, the hourglass shows and the level buttons are disabled.
        assertFalse(difficulty.findViewById(R.id.easyGame).isEnabled());

        difficulty.onBackPressed();
        // The sleep gives the background generation time to stop before the looper is idled.
        Thread.sleep(3000);
        Screens.idle();
        assertTrue(difficulty.isFinishing());
        // Nothing was started: a generation stopped by back opens no game.
        assertNull(shadowOf(difficulty).getNextStartedActivity());
    }

    /**
     * True while any live thread has a stack frame of a class whose name ends in
     * GenerateRulesTask, which is how the test waits for the task to end.
     */
    private static boolean generating() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().endsWith("GenerateRulesTask")) return true;
        return false;
    }

    @Test
    public void generationThatEndsWhileTheScreenTurnsOpensTheGame() throws Exception {
        // DifficultyLevel is built directly and set up without a size chosen on an earlier screen.
        ActivityController<DifficultyLevel> turning = Robolectric.buildActivity(DifficultyLevel.class).setup();
        Screens.click(turning.get(), "Hard");
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(1);   // its first progress
        turning.get().onRetainNonConfigurationInstance();   // the turn has begun: the task is unlinked
        while (generating()) Thread.sleep(10);               // and ends meanwhile
        // The new instance comes up after the task has ended, and the finished result must still
        // start GameScreen.
        turning.recreate();
        assertEquals(GameScreen.class.getName(), Screens.nextStarted(turning.get()).getComponent().getClassName());
    }

    /**
     * A known riddle of 3 houses: Dane, German, Swede (row 0) drink tea, coffee and milk (row 1).
     * Rule 0 puts the Dane in house 1, rule 1 gives the German coffee.
     */
    static final byte[][] KNOWN_RULES = {{1, 1, 0, 0, 1}, {1, 2, 0, 3, 2}, {3, 4, 1, 3, 2}, {1, 4, 0, 3, 3}};
    /**
     * The attribute behind each board column: 0 is house position as in HouseIdx, then nationality
     * (attribute 1) and drink (attribute 3). In KNOWN_RULES a rule reads attribute, value, type,
     * attribute, value; type 0 is same house and type 1 is left of, so rule 2 puts tea left of
     * coffee and rule 3 gives the Swede milk.
     */
    static final Byte[] KNOWN_ATTRS = {0, 1, 3};

    /**
     * The value sets in KNOWN_ATTRS order: houses 1 to 3, nationalities 1, 2 and 4 (Dane, German,
     * Swede) and drinks 2, 3 and 4 (coffee, milk, tea). A new array is built on each call, so no
     * test shares the instances.
     */
    static FixedBitSet[] knownValues() {
        return new FixedBitSet[] {bits(9, 1, 2, 3), bits(10, 1, 2, 4), bits(9, 2, 3, 4)};
    }

    /** GameScreen on the known riddle, as DifficultyLevel opens it. */
    static GameScreen knownGame() {
        // AttrsCount 3 counts house position plus the two board rows; HouseCount is 3.
        return Screens.start(GameScreen.class, new Intent()
                .putExtra("GameRules", KNOWN_RULES)
                .putExtra("GameLevel", RiddleCore.DifficultyLevel.Easy)
                .putExtra("UsedVals", knownValues())
                .putExtra("UsedAttrs", KNOWN_ATTRS)
                .putExtra("AttrsCount", (byte) 3)
                .putExtra("HouseCount", (byte) 3));
    }

    /**
     * Returns a bit set of the given size with the listed bits set; bits(9, 1, 2, 3) sets bits 1
     * to 3 of 9.
     */
    static FixedBitSet bits(int size, int... set) {
        FixedBitSet bits = new FixedBitSet(size);
        for (int bit : set)
            bits.set(bit);
        return bits;
    }

    /**
     * The row counts board rows (attributes after house position) from 0; the house counts from 0
     * too, so house 0 is the first house.
     */
    static ColoredImageView cell(GameScreen game, int row, int house) {
        TableLayout table = game.findViewById(R.id.gameTable);
        return (ColoredImageView) ((TableRow) table.getChildAt(row)).getChildAt(house);
    }

    /** Taps a cell and, in the popup, the row at that position, or its exclude control. */
    static SelectItemScreen pick(GameScreen game, int row, int house, int position, boolean exclude) {
        // A tap on the cell starts SelectItemScreen for a result; the test builds that popup from
        // the intent instead of letting it open by itself.
        cell(game, row, house).performClick();
        Intent request = Screens.nextStarted(game);
        SelectItemScreen popup = Screens.start(SelectItemScreen.class, request);
        ListView list = Screens.first(popup.getWindow().getDecorView(), ListView.class);
        // List position 0 is "(empty)" and the row's values follow in ascending order; child 2 of
        // a list row is its exclude control.
        if (exclude)
            ((ViewGroup) list.getChildAt(position)).getChildAt(2).performClick();
        else
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // The popup's result is handed back to the game, which applies the move or the note.
        Screens.result(game, request, popup);
        return popup;
    }

    static SaveGameInfo state(GameScreen game) {
        // The retained instance is a SaveGameInfo of the current board, so tests read state
        // without rotating the screen.
        return (SaveGameInfo) game.onRetainNonConfigurationInstance();
    }

    /** The colour of the clue line that holds the text, 0 when it has none. */
    static int clueColor(GameScreen game, String clue) {
        // Finds the clue in the shown text and returns the colour of the first ForegroundColorSpan
        // over it.
        Spanned text = (Spanned) ((TextView) game.findViewById(R.id.textRiddle)).getText();
        int at = text.toString().indexOf(clue);
        assertTrue(clue, at >= 0);
        ForegroundColorSpan[] spans = text.getSpans(at, at + clue.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    @Test
    public void moveSetsCellNotesOthersAndMarksErrors() {
        GameScreen game = knownGame();
        String dane = "The Dane lives in the first house.";
        // A clue that is neither broken nor met has no colour.
        assertEquals(0, clueColor(game, dane));
        SelectItemScreen popup = pick(game, 0, 0, 2, false);     // the German in house 1
        // The popup lists 4 rows: "(empty)" and the three nationalities.
        assertEquals(4, Screens.first(popup.getWindow().getDecorView(), ListView.class).getCount());
        // attr_vals[0][1] is house 1, column 1 (nationality); the German is value 2.
        assertEquals(2, state(game).attr_vals[0][1]);
        // The German in house 1 breaks the Dane's clue, which turns the broken colour and counts
        // one error.
        assertEquals(Settings.brokenColor, clueColor(game, dane));
        assertEquals(1, state(game).errors_cnt);
        pick(game, 0, 0, 1, false);                              // the Dane: the clue is met
        // With the Dane in place the clue is met and shown in grey.
        assertEquals(Color.GRAY, clueColor(game, dane));
        assertEquals(1, state(game).errors_cnt);                 // and the count stays

        pick(game, 1, 0, 3, false);                              // tea, noted out of the other houses
        assertEquals("Tea", cell(game, 1, 0).getContentDescription());
        for (int house = 1; house < 3; house++)
            assertArrayEquals(new int[] {R.drawable.drink_4}, cell(game, 1, house).getDisabled());
        pick(game, 1, 1, 3, false);                              // tea again: both circled
        // Tea in houses 1 and 2 marks both cells red but not house 3, and counts a second error.
        assertTrue(cell(game, 1, 0).is_red && cell(game, 1, 1).is_red);
        assertFalse(cell(game, 1, 2).is_red);
        assertEquals(2, state(game).errors_cnt);
    }

    @Test
    public void excludeControlTogglesANote() {
        GameScreen game = knownGame();
        pick(game, 0, 1, 3, true);                               // the Swede, noted out of house 2
        assertArrayEquals(new int[] {R.drawable.flag_4}, cell(game, 0, 1).getDisabled());
        // A noted-out value is not placed: house 2 keeps 0 in that column.
        assertEquals(0, state(game).attr_vals[1][1]);

        SelectItemScreen popup = pick(game, 0, 1, 3, true);      // the row showed greyed; now removed
        ViewGroup row = (ViewGroup) Screens.first(popup.getWindow().getDecorView(), ListView.class).getChildAt(3);
        // The popup was drawn before this tap: the Swede's icon at 0.3 alpha, its control at full
        // alpha.
        assertEquals(0.3f, row.getChildAt(0).getAlpha(), 0.01f);
        assertEquals(1f, row.getChildAt(2).getAlpha(), 0.01f);
        assertNull(cell(game, 0, 1).getDisabled());
        // The second tap on the control removed the note from both the cell and the saved state.
        assertTrue(state(game).disabled_vals[1][0].isEmpty());
    }

    @Test
    public void reusedPopupRowIsSetBackForItsValue() {
        GameScreen game = knownGame();
        pick(game, 0, 1, 3, true);                               // the Swede, noted out of house 2
        cell(game, 0, 1).performClick();
        SelectItemScreen popup = Screens.start(SelectItemScreen.class, Screens.nextStarted(game));
        ListView list = Screens.first(popup.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        // The adapter is asked for views directly, passing one row back in, as a ListView does
        // when it reuses a view.
        ViewGroup row = (ViewGroup) adapter.getView(0, null, list);  // "(empty)", no control
        adapter.getView(1, row, list);
        // A row reused from "(empty)", which has no control, shows the control again for a value.
        assertEquals(View.VISIBLE, row.getChildAt(2).getVisibility());
        adapter.getView(3, row, list);                           // the Swede, greyed
        adapter.getView(1, row, list);
        assertEquals(1f, row.getChildAt(0).getAlpha(), 0.01f);
        // A row reused from the greyed Swede is drawn at full alpha again for the Dane, who is not
        // noted out.
        assertEquals(1f, row.getChildAt(1).getAlpha(), 0.01f);
    }

    @Test
    public void clueLinkHighlightsCellsOfItsValue() {
        GameScreen game = knownGame();
        pick(game, 0, 0, 1, false);                              // the Dane in house 1
        TextView clues = game.findViewById(R.id.textRiddle);
        // A tap on the clue text outside any link selects no cell.
        clues.performClick();
        assertFalse(cell(game, 0, 0).is_selected);

        Spanned text = (Spanned) clues.getText();
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Only the link whose text is "Dane" is clicked.
            if (text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().equals("Dane")) {
                link.onClick(clues);
                clues.performClick();                            // a tap on a link reaches the view too
                break;
            }
        }
        // Only the cell that holds the Dane is highlighted.
        assertTrue(cell(game, 0, 0).is_selected);
        assertFalse(cell(game, 0, 1).is_selected);
        // A further plain tap clears the highlight.
        clues.performClick();
        assertFalse(cell(game, 0, 0).is_selected);
    }

    @Test
    public void clearBoardAsksFirst() {
        GameScreen game = knownGame();
        pick(game, 0, 0, 1, false);
        Screens.click(game, "Clear");
        // Declining keeps the board: the Dane stays in house 1 and is still noted out of house 2.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, state(game).attr_vals[0][1]);
        assertNotNull(cell(game, 0, 1).getDisabled());

        Screens.click(game, "Clear");
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        for (byte[] house : state(game).attr_vals)
            assertArrayEquals(new byte[] {house[0], 0, 0}, house);
        assertNull(cell(game, 0, 1).getDisabled());
        assertTrue(state(game).disabled_vals[1][0].isEmpty());
    }

    /** Fills the known riddle's solution in, move by move. */
    static void solve(GameScreen game) {
        // Row 0 gets Dane, German, Swede and row 1 tea, coffee, milk, in houses 1 to 3.
        int[][] solution = {{1, 2, 3}, {3, 1, 2}};               // popup positions, by row and house
        for (int row = 0; row < 2; row++)
            for (int house = 0; house < 3; house++)
                pick(game, row, house, solution[row][house], false);
    }

    @Test
    public void solvedBoardWins() {
        GameScreen game = knownGame();
        solve(game);

        assertEquals(View.VISIBLE, game.findViewById(R.id.victory).getVisibility());
        // No move in solve breaks a clue, so the win reports 0 errors.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Errors: 0"));
        DataBase db = new DataBase();
        db.open(game);
        ArrayList<StatisticsItem> stat = new ArrayList<>();
        db.getStatistics(stat);
        db.close();
        // The win stores one statistics row.
        assertEquals(1, stat.size());
        // The win is posted to the easy leaderboard, where the score read back is 9.
        assertEquals(9, PlayGames.getLeaderboardsClient(game).loadCurrentPlayerLeaderboardScore("leaderboard_easy",
                LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).getResult().get().getRawScore());
        // After a win the cloud sync mode is PushToCloud.
        assertEquals(Settings.CloudSyncMode.PushToCloud, Settings.getCloudSynced(game));

        cell(game, 0, 0).performClick();                         // no more moves
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
