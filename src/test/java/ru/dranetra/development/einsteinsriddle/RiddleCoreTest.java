/*
 * Tests RiddleCore without Android: generated rules at every difficulty level solve to a complete
 * board, contradictory rules make Solve return null, and IsPossible reports broken clues, met
 * clues, repeated values and an error count on boards of the known 3-house riddle from
 * GameFlowTest. check builds a new core and matrix on each call and fills the test's own broken,
 * trivial, duplicates and errors holders, which JUnit makes anew for each test.
 */
package ru.dranetra.development.einsteinsriddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.Test;

/** The riddle's rules: generation and the check of a board. */
public class RiddleCoreTest {
    @Test
    public void generatedRulesLeaveExactlyOneSolutionAtEachLevel() {
        for (RiddleCore.DifficultyLevel level : RiddleCore.DifficultyLevel.values()) {
            // A null result here would mean no rules were produced for this level.
            RiddleCore.GameRules rules = RiddleCore.GenerateGameRules((byte) 5, (byte) 4, level, null);
            assertNotNull(level.name(), rules);
            RiddleCore core = new RiddleCore((byte) 5, (byte) 4, level, rules.used_vals, rules.used_attrs);
            // SetGameRules returns true when it accepts the rule rows.
            assertTrue(core.SetGameRules(rules.rules));
            CRulesSet solved = core.Solve();
            assertNotNull(level.name(), solved);
            // Solve returns a board, and IsSolved confirms that every cell is decided.
            assertTrue(level.name(), solved.IsSolved());
        }
    }

    @Test
    public void contradictoryCluesAreReportedAtMediumAndHard() {
        RiddleCore medium = new RiddleCore((byte) 3, (byte) 3, RiddleCore.DifficultyLevel.Medium,
                GameFlowTest.knownValues(), GameFlowTest.KNOWN_ATTRS);
        byte[][] rules = java.util.Arrays.copyOf(GameFlowTest.KNOWN_RULES, 5);
        rules[4] = new byte[] {1, 1, 1, 1, 1};                         // the Dane left of the Dane
        assertTrue(medium.SetGameRules(rules));
        assertNull(medium.Solve());

        RiddleCore hard = new RiddleCore((byte) 3, (byte) 3, RiddleCore.DifficultyLevel.Hard,
                GameFlowTest.knownValues(), GameFlowTest.KNOWN_ATTRS);
        // The Dane left of the German, and the German left of the Dane
        assertTrue(hard.SetGameRules(new byte[][] {{1, 1, 1, 1, 2}, {1, 2, 1, 1, 1}}));
        assertNull(hard.Solve());
    }

    /** The known riddle of GameFlowTest. */
    private static RiddleCore knownCore() {
        RiddleCore core = new RiddleCore((byte) 3, (byte) 3, RiddleCore.DifficultyLevel.Easy,
                GameFlowTest.knownValues(), GameFlowTest.KNOWN_ATTRS);
        assertTrue(core.SetGameRules(GameFlowTest.KNOWN_RULES));
        return core;
    }

    /**
     * Filled by IsPossible: indexes of broken clues, indexes of met clues, and the repeated cells.
     */
    private final TreeSet<Byte> broken = new TreeSet<>();
    private final TreeSet<Byte> trivial = new TreeSet<>();
    private final ArrayList<ItemDescr> duplicates = new ArrayList<>();
    /**
     * A one-element array, so IsPossible can write the error count back.
     */
    private final int[] errors = {0};

    private boolean check(byte[][] board) {
        // GenerateMatrix turns the house-by-column board into the matrix IsPossible checks, with
        // columns as in KNOWN_ATTRS.
        return knownCore().IsPossible(ValGenerator.GenerateMatrix(board, GameFlowTest.KNOWN_ATTRS),
                broken, trivial, duplicates, errors);
    }

    @Test
    public void boardThatBreaksAClue() {
        assertFalse(check(new byte[][] {{1, 2, 0}, {2, 0, 0}, {3, 0, 0}}));   // the German in house 1
        // Only rule 0, the Dane in house 1, is broken.
        assertEquals(new TreeSet<>(java.util.List.of((byte) 0)), broken);
        assertTrue(duplicates.isEmpty());
        assertEquals(1, errors[0]);
    }

    @Test
    public void boardThatRepeatsAValue() {
        assertFalse(check(new byte[][] {{1, 1, 4}, {2, 0, 4}, {3, 0, 0}}));   // tea twice
        // Tea in houses 1 and 2 gives two duplicate entries, house 2 listed first at column 2, the
        // drink.
        assertEquals(2, duplicates.size());
        assertEquals(1, duplicates.get(0).house_idx);
        assertEquals(2, duplicates.get(0).attr_idx);
        assertEquals(0, duplicates.get(1).house_idx);
        // The repeated pair counts as a single error.
        assertEquals(1, errors[0]);
    }

    @Test
    public void rightBoardBreaksNothingAndMeetsEveryClue() {
        assertTrue(check(new byte[][] {{1, 1, 4}, {2, 2, 2}, {3, 4, 3}}));
        assertTrue(broken.isEmpty());
        // All 4 clues are met on the solved board.
        assertEquals(4, trivial.size());
        assertEquals(0, errors[0]);
    }
}
