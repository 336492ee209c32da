/*
 * Saves the game held by the list screen, run either from a dialog's positive button or from a
 * plain button click. The save step registers the game if needed, stamps the time and name, writes
 * the save and hands its id back to the screen, which then closes.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

class SaveOverwriter implements DialogInterface.OnClickListener, View.OnClickListener  {
	
	
	final SavesListScreen screen;
	/**
	 * Save id to write under. The list screen passes -1 from its save button and a row id when
	 * overwriting; the field is then replaced by the id the database returns.
	 */
	private long id;
	private final TextView name_edit;
	
	SaveOverwriter(SavesListScreen screen, long id, TextView name_edit)
	{
		this.screen = screen;
		this.id = id;
		this.name_edit = name_edit;
	}
	private void SaveGame()
	{
		// A game id of -1 means the game has no database row yet. Any other negative id after this
		// step counts as failure and shows the error toast.
		if (screen.game_info.game_id == -1)
			screen.game_info.game_id = screen.base.addGame(screen.game_info);
		if (screen.game_info.game_id >= 0)
		{		
			screen.game_info.save_date = new Date();
			screen.game_info.save_name = name_edit.getText().toString();
			id = screen.base.addSave(screen.game_info, this.id);
			if (id != -1)
			{
				screen.setResult(Activity.RESULT_OK, new Intent().putExtra("SaveIndex", id));			
				Settings.setCloudSynced(screen.getApplicationContext(), Settings.CloudSyncMode.PushToCloud);
				screen.finish();
			}else
			{
				Toast.makeText(screen.getApplicationContext(), R.string.messageSaveError, Toast.LENGTH_LONG).show();
			}
		}else
		{
			Toast.makeText(screen.getApplicationContext(), R.string.messageSaveError, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which==DialogInterface.BUTTON_POSITIVE)
		{
			SaveGame();
		}
		
	}

	@Override
	public void onClick(View view) {
		SaveGame();		
	}
}
