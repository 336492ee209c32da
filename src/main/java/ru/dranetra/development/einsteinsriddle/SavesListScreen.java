/*
 * Lists stored saves in one of two modes, chosen by whether the starting intent carries a
 * SaveGameInfo. With one, it is a save screen: a name field and save button write a new save, and
 * tapping a row asks before overwriting it. Without one, it is a load screen: tapping a row
 * returns that row's id as SaveIndex. In both modes a long-press menu deletes a save. The database
 * opened in onCreate is shared with the SaveOverwriter instances and closed in onDestroy.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class SavesListScreen extends Activity{
	/**
	 * Game to be saved; null selects load mode. SaveOverwriter reads this field and the database
	 * directly.
	 */
	SaveGameInfo game_info = null;
	DataBase base;
	private Cursor cursor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Settings.setLanguage(this, Settings.getLanguage(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saves_list);
		ListView saves = findViewById(R.id.listSaves);
		base = new DataBase();
		base.open(this);
			
    	cursor = base.getAllSavesCursor();
    	// The activity now deactivates, requeries and closes this cursor along with its own
    	// lifecycle, so a deletion only needs a requery.
    	startManagingCursor(cursor);
		game_info = getIntent().getParcelableExtra(SaveGameInfo.class.getCanonicalName());
		
		if (cursor.getCount() == 0 && game_info==null)
		{
			Toast.makeText(SavesListScreen.this, R.string.messageNoSave, Toast.LENGTH_LONG).show();
			finish();
		}
		
		
		final SimpleCursorAdapter scAdapter = new SaveCursorAdapter(this, R.layout.save_item,
				cursor, new String[] {"name", "save_time"},
				new int[] {R.id.textSaveName, R.id.textSaveTime});
		saves.setAdapter(scAdapter); 

		
		
		if(game_info != null){
			EditText edit_name = findViewById(R.id.editSaveName);
			edit_name.setText(base.getNextSaveName(getResources().getString(R.string.saveNameDefault)));
			edit_name.selectAll();
			View save = findViewById(R.id.buttonSave);
			save.setOnClickListener(new SaveOverwriter(this,-1,edit_name));
		}else
		{
			View edit_layout = findViewById(R.id.layoutSave);
			edit_layout.setVisibility(View.GONE);
		}
		
		saves.setOnItemClickListener(( adapt,  view, position,   id)->{
			if (game_info != null)
			{
				// Overwriting passes the row id and the row's own name view, so the save keeps
				// that row's existing name rather than the text in the edit field.
				new AlertDialog.Builder(adapt.getContext())
		        .setTitle(R.string.saveDlgTitle)
		        .setMessage(R.string.saveDlgMessage)
		        .setPositiveButton(R.string.yes, new SaveOverwriter(this,id, view.findViewById(R.id.textSaveName)))
		        .setNegativeButton(R.string.no, null)
		        .show();
				
			}
			else
			{
				setResult(RESULT_OK, new Intent().putExtra("SaveIndex", id));
				finish();
			}
		});
		this.registerForContextMenu(saves);
		
		// Cancelled is the default result for a back press; the row and save handlers replace it
		// with RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		base.close();
	}
	@Override
	 public boolean onContextItemSelected(MenuItem item) {
		    AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    switch (item.getItemId()) {
		    case R.id.deleteGame:	    	
		    	base.deleteSave(acmi.id);
		    	// Sets the cloud sync mode to PushToCloud after the deletion, the same mode that
		    	// saving sets.
		    	Settings.setCloudSynced(getApplicationContext(), Settings.CloudSyncMode.PushToCloud);
		    	cursor.requery();
		      return true;
		    default:
		      return super.onContextItemSelected(item);
		    }
		  }
	
	@Override
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.save_list_menu, menu);
	    super.onCreateContextMenu(menu, v, menuInfo);
	 }
}
