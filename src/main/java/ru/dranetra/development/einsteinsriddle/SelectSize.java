/*
 * Lets the player pick a board size and starts DifficultyLevel with it. The clicked view's tag
 * holds the house count, and the attribute count passed on is one more, so tag "5" sends 5 houses
 * and 6 attributes.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SelectSize extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Settings.setLanguage(this, Settings.getLanguage(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_size);
	}
	public void onNewGame(View view) {		
		byte house_count = Byte.parseByte(view.getTag().toString());
		
		startActivity(new Intent(this, DifficultyLevel.class)
				.putExtra("AttrsCount", (byte)(house_count+1))
				.putExtra("HouseCount", house_count));

		
	}
	public void onBack(View view) {
		finish();
	}
}
