/*
 * Shows and edits the values held by Settings through checkboxes, a language radio group, font
 * size buttons and a font spinner. onCreate fills each control from the stored values, and each
 * handler writes its change straight back. Font changes walk the whole content view tree, so every
 * TextViewFont on screen refreshes at once. A language change recreates the activity so that its
 * layout is inflated again under the new locale.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Arrays;

public class SettingsScreen extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Settings.setLanguage(this, Settings.getLanguage(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		boolean hints = Settings.getShowHints(this);
		
		CheckBox showHints = findViewById(R.id.showHints);
		showHints.setChecked(hints);
		
		boolean auto_notes = Settings.getAutoNotes(this);
		
		CheckBox autoNotes = findViewById(R.id.autoNotes);
		autoNotes.setChecked(auto_notes);
				
		String lang = Settings.getLanguage(this).getCode();
		
		// Each radio button's tag is a language code, so the stored code picks the button to
		// check.
		RadioButton lang_button = findViewById(R.id.langGroup).findViewWithTag(lang);

		lang_button.toggle();
		
		Spinner spinner = findViewById(R.id.fontName);
		SpinnerDropDownAdapter adapter = new SpinnerDropDownAdapter(this);
		spinner.setAdapter(adapter);
		spinner.setSelection(adapter.findItem(Settings.getFont(this)));
		// Selecting a font stores its assets path and then refreshes every TextViewFont in the
		// content view, including the spinner's selected item.
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Settings.setFont(parent.getContext(), adapter.getItem(position));
				updateFont();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {			
			}
		});
	
	}
	/**
	 * Depth-first walk: view groups are only descended into, and only leaf TextViewFont views are
	 * updated, size before font.
	 */
	private void updateFont(View root){
		if (root instanceof ViewGroup){
			int amount = ((ViewGroup)root).getChildCount();
			for(int i=0;i<amount;i++)
				updateFont(((ViewGroup)root).getChildAt(i));
		} else if (root instanceof TextViewFont)
		{
			TextViewFont view = (TextViewFont)root;
			view.updateFontSize(this);
			view.updateFont(this);
			
		}		
	}
	public void onFontPlus(View button){
		Settings.increaseFontSize(SettingsScreen.this);				
		updateFont();
	}
	public void onFontMinus(View button){
		Settings.decreaseFontSize(SettingsScreen.this);		
		updateFont();
	}
	public void onBack(View button){
		finish();
	}
	public void updateFont(){
		View view = findViewById(android.R.id.content);
		updateFont(view);		
	}
	
	public void onShowHints(View box){
		CheckBox view = (CheckBox)box;
		Settings.setShowHints(SettingsScreen.this,view.isChecked());
		
	}
	public void onAutoNotes(View box){
		CheckBox view = (CheckBox)box;
		Settings.setAutoNotes(SettingsScreen.this,view.isChecked());
		
	}
	public void onLangChange(View button){
		
		Settings.Language lang = Settings.Language.getInstance((String)button.getTag());
		// Returning early avoids recreating the screen when the button of the active language is
		// pressed again.
		if (Settings.getLanguage(this) == lang)
			return;
		Settings.setLanguage(this, lang);	
		// recreate runs onCreate again, whose first step applies the newly stored language.
		this.recreate();
	}
	
	/**
	 * Lists the file names in the assets fonts folder, but hands items out as fonts/ paths, the
	 * form that Settings stores.
	 */
	static class SpinnerDropDownAdapter extends BaseAdapter {

		  Context context;
		  final String[] fonts;
		   
		  

        SpinnerDropDownAdapter(Context context) {
			super();
			this.context = context;
			AssetManager mngr = context.getAssets();
			String[] temp;
			try {
				temp = mngr.list("fonts/");
			} catch (IOException e) {
				// When listing fails, the adapter falls back to the single default font file.
				temp = new String[]{ "write_board.ttf" }; //using default font
				e.printStackTrace();
			}
			fonts = temp;
		}
        
        /**
         * Strips everything up to the first slash before matching, so "fonts/write_board.ttf"
         * finds "write_board.ttf"; an unknown name gives -1.
         */
        public int findItem(String name){
        	int slash_idx = name.indexOf('/');
        	name = name.substring(slash_idx+1);
        	return Arrays.asList(fonts).indexOf(name);
        }

        @Override
		public int getCount() {
			return fonts.length;
		}

		@Override
		public String getItem(int position) {
			return "fonts/"+
					fonts[position];
		}		

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				// A new view is built on every call, labelled with the file name minus its
				// extension (write_board.ttf shows as write_board) and drawn in that font.
				TextViewFont view = new TextViewFont(context);
				view.setText(fonts[position].substring(0, fonts[position].lastIndexOf('.')));
				view.setTextColor(Color.WHITE);
				view.setPadding(6, 6, 6, 6);
				view.setGravity(Gravity.CENTER);
				view.setFont(context, "fonts/"+fonts[position]);
			return view;
		}
	}
}
