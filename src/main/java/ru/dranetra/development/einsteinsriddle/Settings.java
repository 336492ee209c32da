/*
 * Keeps the game's user preferences in a private SharedPreferences file named settings. Its static
 * getters and setters each open the file through getSettings and write with apply, using the names
 * of the private Item constants as keys. Font size moves in steps between fixed bounds. The cloud
 * sync mode and language are stored as strings and parsed back into enums, and setting the
 * language also switches the locale of the app resources.
 */
package ru.dranetra.development.einsteinsriddle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;

import java.util.Locale;

public class Settings {
	public final static int brokenColor = 0xFFF00D24;
	/**
	 * Yellow at alpha 50 of 255, so whatever lies underneath shows through.
	 */
	public final static int highlightColor = Color.argb(50, 255, 255, 0);

	private enum Item {
		font, fontSize, showHints, autoNotes, cloudSyncMode, language
	};

	private static final String fontItem = Item.font.toString();
	private static final String fontSizeItem = Item.fontSize.toString();
	private static final String showHintsItem = Item.showHints.toString();
	private static final String autoNotesItem = Item.autoNotes.toString();
	private static final String cloudSyncModeItem = Item.cloudSyncMode
			.toString();
	private static final String languageItem = Item.language.toString();

	public enum CloudSyncMode {
		None, StoreAll, PushToCloud
	}

	public enum Language {
		English("en"), 
		Russian("ru"),
		Spanish("es");

		private final String code;

		Language(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}

		/**
		 * Maps a stored language code back to its constant; null or any unknown code, such as
		 * "de", falls back to English.
		 */
		static Language getInstance(String code) {
			if (code == null)
				return English;
			for (Language l : Language.values()) {
				if (l.getCode().equals(code)) {
					return l;
				}
			}
			return English;
		}
	}

	/**
	 * Font paths are relative to the app assets and include the fonts/ folder, the same form that
	 * SettingsScreen's font list hands out.
	 */
	private static final String defaultFont = "fonts/write_board.ttf";
	private static final float defaultFontSize = 14.0f;
	private static final float maxFontSize = 32.0f;
	private static final float minFontSize = 10.0f;
	private static final float fontSizeStep = 2.0f;
	private static final String fileName = "settings";

	public static float getFontSize(Context context) {
		return getSettings(context).getFloat(fontSizeItem, defaultFontSize);
	}

	/**
	 * Steps up by 2 unless that would pass 32: from the default 14 it goes to 16, 18 and so on,
	 * and at 32 nothing is written.
	 */
	public static void increaseFontSize(Context context) {
		float curFontSize = getFontSize(context);

		float newFontSize = curFontSize + fontSizeStep;

		if (newFontSize > maxFontSize)
			return;

		SharedPreferences sp = getSettings(context);

		SharedPreferences.Editor spe = sp.edit();
		spe.putFloat(fontSizeItem, newFontSize);
		spe.apply();

	}

	/**
	 * Steps down by 2 but not below 10: 14 becomes 12, then 10, after which 8 is refused and the
	 * stored size stays.
	 */
	public static void decreaseFontSize(Context context) {
		float curFontSize = getFontSize(context);

		float newFontSize = curFontSize - fontSizeStep;

		if (newFontSize < minFontSize)
			return;

		SharedPreferences sp = getSettings(context);

		SharedPreferences.Editor spe = sp.edit();
		spe.putFloat(fontSizeItem, newFontSize);
		spe.apply();

	}

	public static String getFont(Context context) {
		return getSettings(context).getString(fontItem, defaultFont);
	}

	public static void setFont(Context context, String font_name) {
		SharedPreferences sp = getSettings(context);

		SharedPreferences.Editor spe = sp.edit();
		spe.putString(fontItem, font_name);
		spe.apply();
	}

	public static boolean getShowHints(Context context) {
		return getSettings(context).getBoolean(showHintsItem, true);
	}

	public static void setShowHints(Context context, boolean show) {
		SharedPreferences sp = getSettings(context);

		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(showHintsItem, show);
		spe.apply();
	}

	public static boolean getAutoNotes(Context context) {
		return getSettings(context).getBoolean(autoNotesItem, true);
	}

	public static void setAutoNotes(Context context, boolean auto) {
		SharedPreferences sp = getSettings(context);

		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(autoNotesItem, auto);
		spe.apply();
	}

	/**
	 * Defaults to StoreAll when nothing is stored; valueOf throws IllegalArgumentException for a
	 * stored string that names no constant.
	 */
	public static CloudSyncMode getCloudSynced(Context context) {
		String mode = getSettings(context).getString(cloudSyncModeItem,
				CloudSyncMode.StoreAll.toString());

		return CloudSyncMode.valueOf(mode);
	}

	public static void setCloudSynced(Context context, CloudSyncMode mode) {
		SharedPreferences sp = getSettings(context);

		SharedPreferences.Editor spe = sp.edit();
		spe.putString(cloudSyncModeItem, mode.toString());
		spe.apply();
	}

	/**
	 * Without a stored choice, the device locale's language code is used, so a device set to a
	 * language missing from the enum gets English.
	 */
	public static Language getLanguage(Context context) {
		Resources r = context.getResources();
		return Language.getInstance(getSettings(context).getString(
				languageItem, r.getConfiguration().locale.getLanguage()));
	}

	public static void setLanguage(Context context, Language lang) {
		Resources r = context.getResources();

		Configuration config = r.getConfiguration();
		// The new configuration affects resources loaded afterwards, which is why the screens call
		// this before super.onCreate and setContentView.
		config.locale = new Locale(lang.getCode());
		r.updateConfiguration(config, r.getDisplayMetrics());

		SharedPreferences sp = getSettings(context);

		SharedPreferences.Editor spe = sp.edit();
		spe.putString(languageItem, lang.getCode());
		spe.apply();
	}

	private static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

}
