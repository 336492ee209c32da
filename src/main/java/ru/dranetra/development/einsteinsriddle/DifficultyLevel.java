/*
 * Lets the player pick a difficulty, then builds game rules on a worker thread and opens
 * GameScreen with them as extras. While the task runs, the buttons are disabled and an hourglass
 * animates, and a progress bar appears after one second. Across a configuration change the task is
 * handed to the next instance through onRetainNonConfigurationInstance: it is unlinked from the
 * old activity and linked to the new one in onCreate. Back stops the task and closes the screen.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class DifficultyLevel extends Activity {

	private GenerateRulesTask mTask = null;
	private AnimationDrawable mAnim;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Settings.setLanguage(this, Settings.getLanguage(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.difficulty_level);
		progress = findViewById(R.id.progressBar);
		progress.setVisibility(View.INVISIBLE);
		ImageView hourGlass = findViewById(R.id.hourGlass);
		hourGlass.setBackgroundResource(R.drawable.hour_glass_anim);
		mAnim = (AnimationDrawable)hourGlass.getBackground();
		// A non-null task here was kept from the previous instance, so the busy state is restored.
		mTask = (GenerateRulesTask)getLastNonConfigurationInstance();
		if(mTask != null) {
			mTask.link(this);
			findViewById(R.id.easyGame).setEnabled(false);
			findViewById(R.id.mediumGame).setEnabled(false);
			findViewById(R.id.hardGame).setEnabled(false);
			findViewById(R.id.hourGlass).setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Restarts the hourglass on each focus change while a task runs, since the retained case
		// never starts it in onCreate.
		if(mTask != null)
			mAnim.start();
		super.onWindowFocusChanged(hasFocus);
	}

	public void onNewGame(View view) {
		findViewById(R.id.easyGame).setEnabled(false);
		findViewById(R.id.mediumGame).setEnabled(false);
		findViewById(R.id.hardGame).setEnabled(false);
		findViewById(R.id.hourGlass).setVisibility(View.VISIBLE);
		mAnim.start();
		// The button's tag must name a RiddleCore.DifficultyLevel constant, or valueOf throws.
		mTask = new GenerateRulesTask(new Intent(this, GameScreen.class), RiddleCore.DifficultyLevel.valueOf((String)view.getTag()));
		mTask.link(this);
		Thread thread = new Thread(mTask);
		thread.start();
	}

	public void onBack(View view) {
		onBackPressed();
	}
	private void onStopCalculation()
	{
		findViewById(R.id.easyGame).setEnabled(true);
		findViewById(R.id.mediumGame).setEnabled(true);
		findViewById(R.id.hardGame).setEnabled(true);
		findViewById(R.id.hourGlass).setVisibility(View.INVISIBLE);
		mTask = null;
		mAnim.stop();
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		// unlink also sets active back to true, undoing an earlier stop.
		if(mTask != null) {
			mAnim.stop();
			mTask.unlink();
		}
		return mTask;
	}

	@Override
	public void onBackPressed() {
		if(mTask != null) {
			mAnim.stop();
			mTask.stop();
			onStopCalculation();
		}
		finish();
	}

	static class GenerateRulesTask implements Runnable {
		private RiddleCore.GameRules mRules = null;
		private final Intent mIntent;
		private final RiddleCore.DifficultyLevel level;
		private volatile boolean active = true;
		private volatile DifficultyLevel mActivity;
		GenerateRulesTask(Intent intent, RiddleCore.DifficultyLevel level)
		{
			mIntent = intent;
			this.level = level;
		}
		void link(DifficultyLevel activity)
		{
			mActivity = activity;
		}
		void unlink()
		{
			mActivity = null;
			active = true;
		}
		void stop()
		{
			active = false;
		}
		public void run()
		{
			// Read from the linked activity's launch intent with defaults 6 and 5, so link must
			// come before the thread starts.
			byte attr_count = mActivity.getIntent().getByteExtra("AttrsCount", (byte)6);
			byte house_count = mActivity.getIntent().getByteExtra("HouseCount", (byte) 5);
			// Returning active passes a stop request to GenerateGameRules on each progress report;
			// a fraction such as 0.42 shows as 42.
			RiddleCore.ProgressCallback progressCallback = progress -> {
				if(active && mActivity != null) {
					mActivity.runOnUiThread(() -> mActivity.progress.setProgress((int)(progress * 100)));
				}
				return active;
			};
			// The progress bar appears only after one second, if the rules are still being built.
			new Handler(Looper.getMainLooper()).postDelayed(() -> { if(mActivity != null && mActivity.mTask == this) mActivity.progress.setVisibility(View.VISIBLE); }, 1000);
			mRules = RiddleCore.GenerateGameRules(attr_count, house_count, level, progressCallback);
			// A null result or a stop means no game screen is opened. The main thread runs this
			// once the activity is linked again, should the screen be turning.
			if(mRules == null || !active)
				return;
			// onStopCalculation re-enables the buttons and clears mTask before GameScreen opens
			// with the rules, level, used values, used attributes and both counts.
			new Handler(Looper.getMainLooper()).post(() -> {
				mActivity.onStopCalculation();
				mActivity.startActivity(mIntent.putExtra("GameRules", mRules.rules)
						.putExtra("GameLevel", level)
						.putExtra("UsedVals", mRules.used_vals)
						.putExtra("UsedAttrs", mRules.used_attrs)
						.putExtra("AttrsCount", attr_count).
								putExtra("HouseCount", house_count));
			});
		}
	}
}
