/*
 * Tests the settings screen: the hint and auto-note switches and their effect on a game, font
 * choice and size, and the language setting. settings() reaches the screen from a fresh main
 * screen, as a user would, so each call also shows what was stored before. Values are read back
 * both through Settings and through the screens that use them.
 */
package ru.dranetra.development.einsteinsriddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Settings and languages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A new main screen on each call means a second call shows stored settings, not the state of
     * an earlier screen.
     */
    static SettingsScreen settings() {
        MainActivity main = Screens.main();
        Screens.click(main, "Settings");
        return Screens.follow(main, SettingsScreen.class);
    }

    @Test
    public void withoutHintsAndAutoNotesTheGameAddsNothing() {
        SettingsScreen settings = settings();
        CheckBox hints = settings.findViewById(R.id.showHints);
        CheckBox notes = settings.findViewById(R.id.autoNotes);
        assertTrue(hints.isChecked() && notes.isChecked());
        hints.performClick();
        notes.performClick();
        assertFalse(Settings.getShowHints(settings) || Settings.getAutoNotes(settings));
        // A freshly opened settings screen reads the stored value, so the box is unchecked.
        assertFalse(((CheckBox) settings().findViewById(R.id.showHints)).isChecked());

        GameScreen game = GameFlowTest.knownGame();
        GameFlowTest.pick(game, 0, 0, 2, false);                 // the German in house 1 breaks a clue
        GameFlowTest.pick(game, 0, 1, 2, false);                 // and twice
        assertEquals(0, GameFlowTest.clueColor(game, "The Dane lives in the first house."));
        assertFalse(GameFlowTest.cell(game, 0, 0).is_red);
        assertNull(GameFlowTest.cell(game, 0, 2).getDisabled());
    }

    /** A text view of the screen that follows the font settings. */
    private static TextViewFont label(Activity screen) {
        // Finds the view showing the text "Font size"; the cast holds because that label is a
        // TextViewFont.
        return (TextViewFont) Screens.find(screen.getWindow().getDecorView(), "Font size");
    }

    @Test
    public void fontSpinnerListsTheAssetFontsAndStoresTheChoice() throws Exception {
        SettingsScreen settings = settings();
        Spinner fonts = settings.findViewById(R.id.fontName);
        // The spinner lists one entry per file in the assets fonts folder, and write_board is
        // chosen by default.
        assertEquals(settings.getAssets().list("fonts").length, fonts.getCount());
        assertEquals("fonts/write_board.ttf", fonts.getSelectedItem());
        // Calling the listener directly stores the choice under "font" in the "settings"
        // preferences and gives the label a typeface.
        fonts.getOnItemSelectedListener().onItemSelected(fonts, null, 0, 0);
        assertTrue(settings.getSharedPreferences("settings", Context.MODE_PRIVATE).contains("font"));
        assertNotNull(label(settings).getTypeface());
    }

    @Test
    public void fontSizeStepsAtOnce() {
        SettingsScreen settings = settings();
        Screens.click(settings, "A+");
        assertEquals(16f, Settings.getFontSize(settings), 0f);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, settings.getResources().getDisplayMetrics());
        assertEquals(px, label(settings).getTextSize(), 0.01f);
        Screens.click(settings, "A-");
        Screens.click(settings, "A-");
        assertEquals(12f, Settings.getFontSize(settings), 0f);
    }

    @Test
    public void fontSizeStaysWithinItsBounds() {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 20; i++)
            Settings.increaseFontSize(context);
        assertEquals(32f, Settings.getFontSize(context), 0f);
        for (int i = 0; i < 20; i++)
            Settings.decreaseFontSize(context);
        assertEquals(10f, Settings.getFontSize(context), 0f);
    }

    @Test
    public void unknownLanguageCodeMeansEnglish() {
        assertEquals(Settings.Language.Spanish, Settings.Language.getInstance("es"));
        assertEquals(Settings.Language.English, Settings.Language.getInstance("de"));
        assertEquals(Settings.Language.English, Settings.Language.getInstance(null));
    }

    private static String firstClue(GameScreen game) {
        // The riddle's first line is its first clue.
        return ((TextView) game.findViewById(R.id.textRiddle)).getText().toString().split("\n")[0];
    }

    @Test
    public void languageChangesEveryScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.idle();
        assertEquals("- The Dane lives in the first house.", firstClue(GameFlowTest.knownGame()));
        String[][] languages = {{"ru", "Новая игра", "- Датчанин живёт в первом доме.", "Язык"},
                {"es", "Nueva partida", "- El danés vive en la primera casa.", "Idioma"}};
        for (String[] language : languages) {
            main.pause();
            ActivityController<SettingsScreen> settings = Robolectric.buildActivity(SettingsScreen.class).setup();
            Screens.click(settings.get(), language[0]);               // the screen is rebuilt in it
            assertEquals(language[0], Settings.getLanguage(settings.get()).getCode());
            assertNotNull(Screens.find(settings.get().getWindow().getDecorView(), language[3]));
            main.resume();
            Screens.idle();
            assertNotNull(Screens.find(main.get().getWindow().getDecorView(), language[1]));
            assertEquals(language[2], firstClue(GameFlowTest.knownGame()));
        }
    }
}
