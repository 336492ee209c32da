/*
 * Runs the main menu. onCreate forces light mode and applies the saved language. onResume checks
 * Play Games sign-in and swaps the sign-in button for the leaderboard button. When signed in with
 * a pending cloud sync mode, it merges local saves and statistics with cloud data through
 * SyncDataHelper. onResume also recreates the activity when the language changed since creation.
 * Menu buttons open other screens; loading a save returns the chosen index from SavesListScreen,
 * which is then passed to GameScreen. onDestroy removes games no longer used.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.games.PlayGames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends Activity
{
	/**
	 * Request code that lets onActivityResult recognise the result of the saved-game list.
	 */
	private static final int RC_LOAD_GAME = 5005;

	/**
	 * Language in effect when the activity was created, compared in onResume to detect a change
	 * made in settings.
	 */
	private Settings.Language lang;
	private boolean isAuthenticated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

		lang = Settings.getLanguage(this);
		Settings.setLanguage(this, lang);

		setContentView(R.layout.activity_main);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		PlayGames.getGamesSignInClient(this).isAuthenticated().addOnCompleteListener(task -> {
			isAuthenticated = task.isSuccessful() &&
					task.getResult().isAuthenticated();

			UpdateButtons(isAuthenticated);

			// syncSaves ends by setting the mode to None, so a requested sync runs on one resume
			// only.
			if (isAuthenticated && Settings.getCloudSynced(this) != Settings.CloudSyncMode.None) {
				syncSaves();
			}
		});

		// This check runs outside the sign-in callback, so recreate can happen before that
		// callback fires.
		if (lang != Settings.getLanguage(this)) {
			recreate();
		}
	}

	/**
	 * Gathers every readable local save and maps each save's GameInfo to its database game id,
	 * both ways. It then syncs the "saves" set and the "stat" set in turn with the current sync
	 * mode. Incoming items are validated, and their games are matched to existing ids or inserted,
	 * before they are written to the database.
	 */
	private void syncSaves()
	{
		Settings.CloudSyncMode sync_mode = Settings.getCloudSynced(this);
		DataBase db = new DataBase();
		db.open(this);
		Cursor save_game_cur = db.getAllSavesCursor();
		// The cursor is tied to the activity lifecycle; db is not closed in this method.
		startManagingCursor(save_game_cur);
		List<SaveGameInfo> local_saves = new LinkedList<>();
		// Keyed by GameInfo, so finding a game already in the database depends on GameInfo
		// equality.
		HashMap<GameInfo, Long> game_id_map = new HashMap<>();
		HashMap<Long, GameInfo> id_gameinfo_map = new HashMap<>();

		while (save_game_cur.moveToNext()) {
			int idx = save_game_cur.getColumnIndex("_id");
			// Without an _id column the rows cannot be loaded, so each one is skipped.
			if (idx < 0) {
				continue;
			}

			long save_idx = save_game_cur.getInt(idx);
			SaveGameInfo save_bundle;

			// A save that fails to load, or loads as null, is left out of the sync instead of
			// aborting it.
			try {
				save_bundle = db.getSaveInfo(save_idx);
			} catch (Exception e) {
				save_bundle = null;
			}

			if (save_bundle == null) {
				continue;
			}

			save_bundle.start_time = null;
			save_bundle.pause_time = null;

			local_saves.add(save_bundle);

			GameInfo game_bundle = new GameInfo(save_bundle);

			game_id_map.put(game_bundle, save_bundle.game_id);
			id_gameinfo_map.put(save_bundle.game_id, game_bundle);
		}

		// For each item handed back, invalid saves are ignored. The game is reused when an equal
		// GameInfo is already mapped, or added to the database otherwise. Both maps are updated so
		// later items of the same game reuse that id.
		SyncDataHelper.SyncData(this, local_saves, "saves", sync_mode, save -> {
			SaveGameInfo save_game = new SaveGameInfo(save);

			if (!save_game.isValid()) {
				return;
			}

			GameInfo game_info = new GameInfo(save_game);

			if (game_id_map.containsKey(game_info)) {
				save_game.game_id = game_id_map.get(game_info);
			} else {
				save_game.game_id = db.addGame(game_info);

				game_id_map.put(game_info, save_game.game_id);
				id_gameinfo_map.put(save_game.game_id, game_info);
			}

			db.addSave(save_game, -1L);
		});

		ArrayList<StatisticsItem> items = new ArrayList<>();

		db.getStatistics(items);

		ArrayList<StatisticsItemWithGame> stat = new ArrayList<>();

		for (StatisticsItem item : items) {
			GameInfo item_game_info = new GameInfo();

			// Statistics with game id -1 or an id not found among the local saves get an empty
			// GameInfo.
			if (item.game_id != -1L && id_gameinfo_map.containsKey(item.game_id)) {
				item_game_info = id_gameinfo_map.get(item.game_id);
			}

			stat.add(new StatisticsItemWithGame(item, item_game_info));
		}

		SyncDataHelper.SyncData(this, stat, "stat", sync_mode, item -> {
			StatisticsItemWithGame item_with_game = new StatisticsItemWithGame(item);

			if (!item_with_game.isValid()) {
				return;
			}

			if (item_with_game.game_info.isValid()) {
				GameInfo game_info = new GameInfo(item_with_game.game_info);

				if (game_id_map.containsKey(game_info)) {
					item_with_game.stat.game_id = game_id_map.get(game_info);
				} else {
					item_with_game.stat.game_id = db.addGame(game_info);

					game_id_map.put(game_info, item_with_game.stat.game_id);
					id_gameinfo_map.put(item_with_game.stat.game_id, game_info);
				}
			} else {
				item_with_game.stat.game_id = -1L;
			}
			db.addStatistics(item_with_game.stat);
		});

		// Resetting the mode stops onResume from syncing again until a new sync is requested.
		Settings.setCloudSynced(this, Settings.CloudSyncMode.None);
	}
	
	/**
	 * Onclick event handler for button/imageButton element. Opens new
	 * SelectSize - new game menu.
	 * @param view
	 */
	public void onNewGame(View view)
	{
        startActivity(new Intent(this, SelectSize.class));
	}
    
	/**
	 * Onclick event handler for button/imageButton element. Opens new
	 * SavesListScreen - saved game list menu.
	 * @param view
	 */
	public void onLoadGame(View view)
	{
		startActivityForResult(new Intent(this, SavesListScreen.class), RC_LOAD_GAME);
	}

	/**
	 * Onclick event handler for button/imageButton element. Opens Google
	 * Play Store with voting page for this application.
	 * @param view
	 */
	public void onVoteGame(View view)
	{
		String app_package = getPackageName();
		// The store app is tried first; if no activity handles the market scheme, the same page
		// opens in a browser.
		Intent app_in_google = new Intent(Intent.ACTION_VIEW).setData(
				Uri.parse("market://details?id=" + app_package));
		Intent app_in_browser = new Intent(Intent.ACTION_VIEW).setData(
				Uri.parse("http://play.google.com/store/apps/details?id=" + app_package));

		try {
		    startActivity(app_in_google);
		} catch (ActivityNotFoundException anfe) {
		    startActivity(app_in_browser);
		}
	}

	/**
	 * Onclick event handler for button/imageButton element. Opens new
	 * RecordsScreen - records chart menu.
	 * @param view
	 */
	public void onRecords(View view)
	{
        DataBase db = new DataBase();

        db.open(this);
        // The database is closed in both branches, after the check.
        if (db.IsStatisticsReady()) {
            startActivity(new Intent(this, RecordsScreen.class));
        } else
            Toast.makeText(this, getResources().getString(R.string.messageNoStat), Toast.LENGTH_LONG).show();
        
        db.close();
	}
	
	/**
	 * Onclick event handler for button/imageButton element. Opens new
	 * SettingsScreen - settings menu.
	 * @param view
	 */
	public void onSettings(View view)
	{
        startActivity(new Intent(this, SettingsScreen.class));
	}

	/**
	 * Onclick event handler for button/imageButton element. Starts Google Play
	 * Games sign-in.
	 * @param view
	 */
    public void onGooglePlay(View view)
    {
		PlayGames.getGamesSignInClient(this).signIn().addOnCompleteListener(request -> {
			isAuthenticated = request.isSuccessful() &&
					request.getResult().isAuthenticated();

			UpdateButtons(isAuthenticated);
		});
    }

	private void UpdateButtons(boolean authenticated)
	{
		// Exactly one of the sign-in and leaderboard buttons is visible, according to the sign-in
		// state.
		findViewById(R.id.googlePlay).setVisibility(authenticated ? View.GONE : View.VISIBLE);
		findViewById(R.id.leaderboard).setVisibility(authenticated ? View.VISIBLE : View.GONE);
	}

	public void onLeaderboard(View view)
	{
	    startActivity(new Intent(this, LeaderboardScreen.class));
	}

	@Override
	protected void onDestroy()
	{
		// Unused games are deleted before super.onDestroy runs.
		DataBase db = new DataBase();

		db.open(this);
		db.deleteUnusedGames();
		db.close();

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK && requestCode == RC_LOAD_GAME) {
			// A missing extra yields -1, which is passed on unchanged to GameScreen.
			long save_idx = data.getLongExtra("SaveIndex", -1L);

			Intent game_start = new Intent(this, GameScreen.class).
					putExtra("SaveIndex", save_idx);

			startActivity(game_start);
		}
	}
}
