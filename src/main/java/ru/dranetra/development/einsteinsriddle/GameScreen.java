/*
 * Runs one puzzle board as an Android screen: a table of icons, one row per attribute and one
 * column per house, beside the list of riddle conditions. Game state lives in a SaveGameInfo that
 * comes from a retained instance, a saved game in DataBase, or the launching intent's extras, and
 * it is handed back on configuration changes. Tapping an icon opens SelectItemScreen. Its result
 * updates the cell, then RiddleCore.IsPossible recomputes broken and trivial conditions, duplicate
 * cells and the error count, which ResetTextAndImages turns into coloured text and red or
 * highlighted icons. Once IsSolved holds, the win is recorded, scores go to Play Games
 * leaderboards and further edits are refused.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.TreeSet;

public class GameScreen extends Activity {

	/**
	 * Request codes passed to startActivityForResult and told apart again in onActivityResult.
	 */
	private static final int SELECT_ITEM_REQUEST = 1;
	private static final int LOAD_GAME_REQUEST = 2;
	private static final int SAVE_GAME_REQUEST = 3;
		

	/**
	 * Checks the board against the rules; built once in onCreate from the saved sizes, level and
	 * used values.
	 */
	private RiddleCore core;
	/**
	 * Value highlighted in icons and condition links; null means nothing is highlighted. It is
	 * compared with == against Valuable objects from ValGenerator.
	 */
	private Valuable attr_sel;
	/**
	 * Icons are indexed [house][attribute column - 1], since attribute column 0 of attr_vals holds
	 * the house number and has no icon.
	 */
	private ColoredImageView[][] itemIcons;
	private AttributesBase attr_base;
	/**
	 * One animation object shared by every icon and reused for the victory effect.
	 */
	private ColoredImageView.ClearAnimation anim;

	/**
	 * Indices of conditions that IsPossible reports as broken (listed first, in the broken colour)
	 * and as trivial (listed last, in gray); TreeSet keeps each group in ascending order.
	 */
	private final TreeSet<Byte>  broken_cond  = new TreeSet<>();
	private final TreeSet<Byte>  trivial_cond = new TreeSet<>();
	/**
	 * Cells IsPossible flags as duplicates; they are drawn red when hints are shown.
	 */
	private final ArrayList<ItemDescr> dupl_items  = new ArrayList<>();
	/**
	 * One-element array so IsPossible can write the error count back to the caller.
	 */
	private final int[] total_errors_cnt      = new int[] {0};
	
	/**
	 * Set once the board is solved; blocks edits, clearing, the menu and hint links.
	 */
	private boolean is_won = false;
	/**
	 * True while SelectItemScreen is open, so onPause leaves pause_time null and that time counts
	 * toward the solving time.
	 */
	private boolean wait_for_selection = false;
	/**
	 * Set by a condition link's click so that the TextView's own click listener, reached by the
	 * same tap, skips clearing the selection once.
	 */
	private boolean ignore_next_click = false;
	/**
	 * All persistent game state: board values, notes, rules, level, times and error total; it is
	 * retained across configuration changes.
	 */
	private SaveGameInfo dataToSave;
	private DataBase base;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The language is applied before super.onCreate and setContentView, so the layout is
		// inflated with localized resources.
		Settings.setLanguage(this, Settings.getLanguage(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_screen);

		base = new DataBase();
		base.open(this);
		
		// Non-null after a configuration change, when onRetainNonConfigurationInstance returned
		// the running game; the board then resumes without reloading.
		dataToSave = (SaveGameInfo)getLastNonConfigurationInstance();
		if (null == dataToSave)
		{
			//handle from saves list
			long savedGameID = getIntent().getLongExtra("SaveIndex", -1);
			// -1 means no save was chosen, so a new empty board is made. The defaults are 5 houses
			// and 6 attribute columns, column 0 being the house number.
			if (-1 == savedGameID)
			{
				//new game handling
				byte attrQty  = getIntent().getByteExtra("AttrsCount", (byte)6);
				byte householdsQty = getIntent().getByteExtra("HouseCount", (byte)5);
				dataToSave = new SaveGameInfo();
				// Values start at 0, which IsSolved treats as an unfilled cell.
				dataToSave.attr_vals   = new byte[householdsQty][attrQty];
				dataToSave.start_time = new Date();
			}
			else
			{
				dataToSave = base.getSaveInfo(savedGameID);
			}
		}

		anim = new ColoredImageView.ClearAnimation();
		TableLayout tblLayout = findViewById(R.id.gameTable);
		tblLayout.setPadding(16,16,16, 80);
		itemIcons = new ColoredImageView[dataToSave.attr_vals.length][];
		for (int i = 0; i < dataToSave.attr_vals.length; ++i)
		{
			// One icon per attribute column, except column 0.
			itemIcons[i] = new ColoredImageView[dataToSave.attr_vals[i].length - 1];
			// Column 0 holds the 1-based house number (house index 2 stores 3), so it is never 0
			// and never blocks IsSolved.
			dataToSave.attr_vals[i][0] = (byte)(i+1);
		}
		
		attr_base = new AttributesBase(this, dataToSave.attr_vals.length);

		
		// Null rules mean the state did not bring them, so rules, level, used values and used
		// attributes are taken from the intent extras.
		if (null == dataToSave.rules)
		{
			// new game - init game logic and rules to apply/play
			Object[] rules_input = (Object[]) getIntent().getSerializableExtra("GameRules");
			dataToSave.rules = new byte[rules_input.length][];
			dataToSave.level = (RiddleCore.DifficultyLevel)getIntent().getSerializableExtra("GameLevel");
			
			Object[] used_vals_input = (Object[])getIntent().getSerializableExtra("UsedVals");
			// Serializable extras come back as Object[], so they are copied into arrays of the
			// element types the game state declares.
			dataToSave.used_vals = Arrays.copyOf(
													used_vals_input, 
													used_vals_input.length, 
													FixedBitSet[].class);
			Object[] used_attrs_input = (Object[])getIntent().getSerializableExtra("UsedAttrs");
			dataToSave.used_attrs = Arrays.copyOf(
													used_attrs_input, 
													used_attrs_input.length, 
													Byte[].class);
			
			for (int i = 0; i < rules_input.length; ++i)
			{
				dataToSave.rules[i] = (byte[]) rules_input[i];
			}
		}

		// Notes lists are allocated on first use; lists already saved keep their entries, and
		// missing ones are created in the loop below.
		if (dataToSave.disabled_vals == null)
		{
			dataToSave.disabled_vals   = new LinkedList[dataToSave.attr_vals.length][dataToSave.attr_vals[0].length];
		}
			
		// Builds one TableRow per attribute column i+1, holding one icon per house; used_attrs is
		// offset by one because entry 0 belongs to the house column.
		for (int i = 0; i < dataToSave.attr_vals[0].length - 1; ++i)
		{
			byte cur_attr = dataToSave.used_attrs[1 + i];
			
			//creating icon
			TableRow next_row= new TableRow(this);
			next_row.setPadding(0,8,0,0);
			for (int k = 0; k < dataToSave.attr_vals.length; ++k)
			{
				itemIcons[k][i] = new ColoredImageView(this, anim);
				// The tag gives onSelectItem the house index and the attribute column, not the
				// icon column.
				itemIcons[k][i].setTag(new ItemDescr(k, 1 + i));
				byte cur_val  = dataToSave.attr_vals[k][1 + i];
				itemIcons[k][i].setImage(attr_base.GetImageID(cur_attr, cur_val));
				itemIcons[k][i].clearDisabled();
				if (null == dataToSave.disabled_vals[k][i])
				{
					dataToSave.disabled_vals[k][i] = new LinkedList<>();
				}
				
				// Restores notes: each excluded value appears as a disabled image on the icon.
				for (byte val : dataToSave.disabled_vals[k][i])
				{
					itemIcons[k][i].addDisabled(attr_base.GetImageID(cur_attr, val));
				}
				itemIcons[k][i].setContentDescription(attr_base.GetDescription(cur_attr, cur_val));
				itemIcons[k][i].setOnClickListener(this::onSelectItem);
				// Weight 1 for every icon spreads the houses evenly across the row.
				TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
				param.gravity = Gravity.CENTER;
				next_row.addView(itemIcons[k][i], param);
			}
			tblLayout.addView(next_row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1));

		}

		// Sizes include the house column: attribute count first, then house count.
		core = new RiddleCore(
				(byte)dataToSave.attr_vals[0].length,
				(byte)dataToSave.attr_vals.length,
				dataToSave.level,
				dataToSave.used_vals,
				dataToSave.used_attrs
			);
		// A rule set the core rejects is reported, but the screen still opens.
		if (!core.SetGameRules(dataToSave.rules))
		{
			Toast.makeText(this, R.string.messageCoreError, Toast.LENGTH_LONG).show();
		}
		// Evaluates the loaded board once, so restored games open with their hints and duplicates
		// already marked; the collections are still empty at this point.
		core.IsPossible(ValGenerator.GenerateMatrix(dataToSave.attr_vals, dataToSave.used_attrs), 
	 				 broken_cond, 
               		 trivial_cond, 
               		 dupl_items, 
               		 total_errors_cnt
	               );
		ResetTextAndImages();
		// A board loaded already solved shows the victory image at once, with dimmed icons and no
		// animation; IsSolved also sets is_won.
		if (IsSolved())
		{
			ImageView imgView = findViewById(R.id.victory);
			for (ColoredImageView[] iconBase : itemIcons)
			{
				for (ColoredImageView icon : iconBase)
				{
					icon.setAlpha(20);
				}
			}
			imgView.setVisibility(View.VISIBLE);
		}
		
		TextView textRiddle = findViewById(R.id.textRiddle);
		// LinkMovementMethod makes the ClickableSpans built in ColorString respond to taps; a tap
		// elsewhere on the text clears the selection.
		textRiddle.setMovementMethod(LinkMovementMethod.getInstance());
		textRiddle.setOnClickListener(this::onSelectionClear);
		// Long presses are consumed, so they do nothing.
		textRiddle.setOnLongClickListener(v -> true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		base.close();
	}
	
	@Override
	protected void onPause()
	{
		// No pause time is kept while the player picks a value, so that time is counted; otherwise
		// onResume subtracts the paused span.
		dataToSave.pause_time = wait_for_selection ? null : new Date();
		wait_for_selection = false;
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		if (dataToSave.pause_time != null && dataToSave.start_time != null)
		{
			//shift the start time by the paused duration
			long completeTime = new Date().getTime() - dataToSave.pause_time.getTime();
			// Example: a 90 s pause moves start_time 90 s later, so time spent away does not
			// count.
			dataToSave.start_time.setTime(dataToSave.start_time.getTime() + completeTime);
		}
		// Cleared so that a later resume without a pause cannot shift the time twice.
		dataToSave.pause_time = null;
		super.onResume();
	}
		
	
	/**
	 * Clears the highlighted value and redraws, except for the one call that follows a link tap.
	 */
	public void onSelectionClear(View sender)
	{
		if (ignore_next_click)
		{
			ignore_next_click = false;
			return;
		}
		
		attr_sel = null;
		ResetTextAndImages();	
	}
	
	public void onClearBoard(View sender)
	{
		if (is_won)
		{
		    return;
        }
		
		// After confirmation, every icon goes back to value 0 and loses its notes, and the hint
		// collections and current error count are reset; the saved errors_cnt total is left as is.
		new AlertDialog.Builder(this)
			.setTitle(R.string.clearButton)
			.setMessage(R.string.clearDlgMessage)
			.setNegativeButton(R.string.no, (arg0, arg1) -> { })	
			.setPositiveButton(R.string.yes, (arg0, arg1) -> {
                        for (int i = 0; i < dataToSave.attr_vals[0].length - 1; ++i)
                        {
                            byte cur_attr = dataToSave.used_attrs[1 + i];

                            for (int k = 0; k < dataToSave.attr_vals.length; ++k)
                            {
                                itemIcons[k][i].setImage(attr_base.GetImageID(cur_attr, 0));
                                itemIcons[k][i].clearDisabled();
                                dataToSave.disabled_vals[k][i].clear();
                                itemIcons[k][i].setContentDescription(attr_base.GetDescription(cur_attr, 0));
                                dataToSave.attr_vals[k][1 + i] = 0;
                            }
                        }
                        broken_cond.clear();
                        trivial_cond.clear();
                        dupl_items.clear();
                        total_errors_cnt[0] = 0;
                        // Also drops the highlight and redraws text and icons from the emptied
                        // state.
                        onSelectionClear(null);
                    }	
			).show();
	}

	/**
	 * Builds one condition line: the text is parsed as HTML inside "- " and a line break, and each
	 * link span is swapped for a ClickableSpan that selects the linked value.
	 */
	private Spannable ColorString(String str, Object what_clr)
	{
		Spanned input = Html.fromHtml("- " + str + "<br>");
		Spannable output = new SpannableStringBuilder(input);
		URLSpan[] spans = output.getSpans(0, input.length(), URLSpan.class);


		//Now iterate underlying string and make amendments for current string
		for (URLSpan span : spans)
		{
			int start_pos = output.getSpanStart(span);
			int finish_pos = output.getSpanEnd(span);
			int style_flags = output.getSpanFlags(span);
			final Valuable fin_attr;
			// Links only select something while hints are on and the game is not won; otherwise
			// tapping a link clears the selection.
			if (Settings.getShowHints(this) && !is_won)
			{
				fin_attr = ValGenerator.FindValue(span.getURL());
			}
			else
			{
				fin_attr = null;
			}
			output.setSpan(new ClickableSpan()
			{
				@Override
				public void onClick(View v)
				{
					attr_sel = fin_attr;
					ignore_next_click = true;
					ResetTextAndImages();
				}
			}, start_pos, finish_pos, style_flags);
			// The link of the value now selected gets the highlight background; a null value never
			// matches.
			if (fin_attr != null && fin_attr == attr_sel)
			{
				output.setSpan(new BackgroundColorSpan(Settings.highlightColor),
						start_pos, finish_pos, style_flags);
			}
			// Removing the URLSpan keeps the link from opening its URL, so only the ClickableSpan
			// remains.
			output.removeSpan(span);
		}
		if (null != what_clr)
		{
			// Optional colour span over the whole line, used for broken and trivial conditions.
			output.setSpan(what_clr, 0, input.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return output;
	}

	/**
	 * Redraws everything from the current state: the text is rebuilt from scratch, and every
	 * icon's red and selected flags are recomputed before invalidating.
	 */
	private void ResetTextAndImages()
	{
		TextView txtView = findViewById(R.id.textRiddle);
		txtView.setText("");
		boolean showHints = Settings.getShowHints(this);
		if (showHints)
		{
			// With hints, broken conditions come first, then the remaining ones in index order,
			// then trivial ones in gray.
			for (Byte elem :broken_cond)
			{
				txtView.append(ColorString(core.GetCondition(elem).Print(attr_base),
						new ForegroundColorSpan(Settings.brokenColor)));
			}

			// The byte counter requires fewer than 128 conditions. At 127, ++i wraps to -128 and
			// the loop never ends. The same applies to the loop in the else branch.
			for (byte i = 0; i < core.GetConditionQty(); ++i)
			{
				String str = core.GetCondition(i).Print(attr_base);
				if (broken_cond.contains(i) || trivial_cond.contains(i))
				{
					continue;
				}
				txtView.append(ColorString(str, null));
			}

			for (Byte elem : trivial_cond)
			{
				txtView.append(ColorString(core.GetCondition(elem).Print(attr_base),
						new ForegroundColorSpan(Color.GRAY)));
			}
		}
		else
		{
			// Without hints, every condition is listed uncoloured in index order.
			for (byte i = 0; i < core.GetConditionQty(); ++i)
			{
				String str = core.GetCondition(i).Print(attr_base);
				txtView.append(ColorString(str, null));
			}
		}

		for (byte i = 0; i < dataToSave.attr_vals[0].length - 1; ++i)
		{
			byte cur_attr = dataToSave.used_attrs[1 + i];
			
			for (byte k = 0; k < dataToSave.attr_vals.length; ++k)
			{
				itemIcons[k][i].is_red = false;
				// An icon is selected when ValGenerator.Generate for its attribute and value
				// returns the same object as attr_sel.
				itemIcons[k][i].is_selected = 
						attr_sel != null &&
						ValGenerator.Generate(cur_attr, dataToSave.attr_vals[k][1 + i]) == attr_sel;
				itemIcons[k][i].invalidate();
			}
		}

		if (showHints)
		{
			for (ItemDescr cur_pos : dupl_items)
			{
				// attr_idx counts the house column, so 1 is subtracted to reach the icon column.
				itemIcons[cur_pos.house_idx][cur_pos.attr_idx - 1].is_red = true;
				itemIcons[cur_pos.house_idx][cur_pos.attr_idx - 1].invalidate();
			}
		}
	}		
	
	private void onSelectItem(View sender)
	{
		if (is_won)
		{
			return;
		}

		// Marks the selection screen as the reason for the coming pause; see onPause.
		wait_for_selection = true;
		ItemDescr cur_pos = (ItemDescr) sender.getTag();
		// The extras tell SelectItemScreen which cell is edited, which values the attribute uses
		// and which are already noted as excluded; onActivityResult reads AttrIdx and HouseIdx
		// back from the result.
		startActivityForResult(
				new Intent(this, SelectItemScreen.class)
						.putExtra("AttrIdx", cur_pos.attr_idx)
						.putExtra("AttrId", dataToSave.used_attrs[cur_pos.attr_idx])
						.putExtra("UsedVals", dataToSave.used_vals[cur_pos.attr_idx])
						.putExtra("HouseIdx", cur_pos.house_idx)
						.putExtra("Disabled", ((ColoredImageView)sender).getDisabled()),
				SELECT_ITEM_REQUEST);
	}
	
	/**
	 * Locks the activity to its present orientation; configurations other than portrait or
	 * landscape leave the request unchanged.
	 */
	private static void disableRotation(Activity activity)
	{
	    int currentOrientation = activity.getResources().getConfiguration().orientation;
        int activityRotation  = activity.getWindowManager().getDefaultDisplay().getOrientation();

        // we want to disable rotating for current angle

        switch (activityRotation)
        {
            // The screen stays at its present angle. Rotation 0/90 keeps the normal landscape and
            // 180/270 the reverse one; portrait at 0/270 is the normal portrait and at 90/180 the
            // reverse one, 90 and 270 being portrait on a device that is landscape by nature.
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    activity.setRequestedOrientation(activityRotation == Surface.ROTATION_0 ?
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
                if (currentOrientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    activity.setRequestedOrientation(activityRotation == Surface.ROTATION_180 ?
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
				else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
				break;
        }
	}

	private void RunVictoryAnimation()
	{
		// With no start_time, statistics, scores and the time toast are skipped, but the animation
		// still runs.
		if (dataToSave.start_time != null)
		{
			Date wonDate = new Date();
			// start_time has been shifted forward by every pause, so this is active solving time
			// in milliseconds.
			long completedTime = wonDate.getTime() - dataToSave.start_time.getTime();
			// The duration is stored as a Date built from milliseconds.
			StatisticsItem statsItem = new StatisticsItem(wonDate, new Date(completedTime), dataToSave.errors_cnt, dataToSave.game_id);
			// Leaderboards are updated only when the statistics row is added.
			if (base.addStatistics(statsItem))
			{
				String board_id = null;
				if (dataToSave.level == RiddleCore.DifficultyLevel.Easy)
				{
					board_id = getResources().getString(R.string.leaderboard_easy);
				}
				else if (dataToSave.level == RiddleCore.DifficultyLevel.Medium)
				{
					board_id = getResources().getString(R.string.leaderboard_medium);
				}
				else if (dataToSave.level == RiddleCore.DifficultyLevel.Hard)
				{
					board_id = getResources().getString(R.string.leaderboard_hard);
				}
				if (board_id != null)
				{
					// Each win scores houses times attribute columns, e.g. 5 × 6 = 30. It is added
					// to the player's all-time score, so the board keeps a running total.
					long base_score = ((long)dataToSave.attr_vals.length) * dataToSave.attr_vals[0].length;
					final String leaderboard_id = board_id;
					final LeaderboardsClient leaderboardsClient = PlayGames.getLeaderboardsClient(this);
					leaderboardsClient
							.loadCurrentPlayerLeaderboardScore(
									board_id,
									LeaderboardVariant.TIME_SPAN_ALL_TIME,
									LeaderboardVariant.COLLECTION_PUBLIC)
							.addOnSuccessListener(player_score ->
							{
								// With no stored score, or after a failed load, just this win's
								// points are submitted.
								long final_score = (player_score.get() == null) ? base_score : base_score + player_score.get().getRawScore();
								leaderboardsClient.submitScore(leaderboard_id, final_score);
							})
							.addOnFailureListener(e -> leaderboardsClient.submitScore(leaderboard_id, base_score));
				}
			}
			Settings.setCloudSynced(this, Settings.CloudSyncMode.PushToCloud);

			// Example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
			long secs = (completedTime / 1000) % 60;
			long mins = (completedTime / (1000 * 60)) % 60;
			long hours = completedTime / (1000 * 60 * 60);

			Toast.makeText(this, String.format(getResources().getString(R.string.messageWinningTime) + "%02d:%02d:%02d\n" +
							getResources().getString(R.string.messageErrorsCnt) + dataToSave.errors_cnt,
									hours, mins, secs), Toast.LENGTH_LONG).show();
		}
		is_won = true;
		ImageView imgView = findViewById(R.id.victory);
		int[] loc = new int[2];
		imgView.getLocationOnScreen(loc);
		final int ARC_OFFSET = 20;
		// Passes the victory image's screen position moved 20 px up and left, and its half height
		// and width each enlarged by 40 px.
		anim.Animate(loc[0] - ARC_OFFSET,
				loc[1] - ARC_OFFSET,
				imgView.getHeight() / 2 + ARC_OFFSET * 2,
				imgView.getWidth() + ARC_OFFSET * 2);

		AlphaAnimation alpha = new AlphaAnimation(0.0F , 1.0F );
		alpha.setDuration(3000);
		// The image fades in over 3 s after a 5 s delay and stays visible afterwards.
		alpha.setStartOffset(5000);
		alpha.setFillAfter(true);
		imgView.setAnimation(alpha);

		// Rotation is locked for 8000 ms, the delay plus the fade, and then the requested
		// orientation is released.
		disableRotation(this);
		new Handler().postDelayed(() -> GameScreen.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
                    8000);

		alpha.start();
		imgView.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("unchecked")
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        if (resultCode == RESULT_OK) 
        {
			switch (requestCode)
			{
				case SELECT_ITEM_REQUEST:
					// SelectedIndex is the chosen value; Disable means the player toggled it as a
					// note rather than setting it.
					byte selected_item = (byte) data.getLongExtra("SelectedIndex", 0);
					byte old_attr_idx  = (byte) data.getIntExtra("AttrIdx", -1);
					byte old_house_idx = (byte) data.getIntExtra("HouseIdx", -1);
					boolean is_negative= data.getBooleanExtra("Disable", false);
					
					// used_attrs is indexed by attribute column, while icons and notes use the
					// column minus one.
					byte attr_id = dataToSave.used_attrs[old_attr_idx];
					
					if (is_negative)
					{
						int img_id = attr_base.GetImageID(attr_id, selected_item);
						if (dataToSave.disabled_vals[old_house_idx][old_attr_idx - 1].contains(selected_item))
						{
							itemIcons[old_house_idx][old_attr_idx - 1].removeDisabled(img_id);
							// Boxing picks remove(Object); a bare byte would widen to int and call
							// remove(int index).
							dataToSave.disabled_vals[old_house_idx][old_attr_idx - 1].remove(Byte.valueOf(selected_item));
						}
						else
						{
							itemIcons[old_house_idx][old_attr_idx - 1].addDisabled(img_id);
							dataToSave.disabled_vals[old_house_idx][old_attr_idx - 1].add(selected_item);
						}
						// Toggling a note also empties the cell, because value 0 is stored below.
						selected_item = 0;
					}
					else
					{
						// Setting a value clears that cell's notes.
						itemIcons[old_house_idx][old_attr_idx - 1].clearDisabled();
						dataToSave.disabled_vals[old_house_idx][old_attr_idx - 1].clear();
	
						// With auto notes, the chosen value is noted as excluded in the same
						// attribute of every other house whose cell is still empty; filled cells
						// are left alone.
						if (selected_item != 0 && Settings.getAutoNotes(this))
						{
							int img_id = attr_base.GetImageID(attr_id, selected_item);

							for (byte cur_house = 0; cur_house < dataToSave.attr_vals.length; ++cur_house)
                            {
                                if (cur_house == old_house_idx || dataToSave.attr_vals[cur_house][old_attr_idx] != 0)
                                {
                                    continue;
                                }

                                if (!dataToSave.disabled_vals[cur_house][old_attr_idx - 1].contains(selected_item))
                                {
                                    itemIcons[cur_house][old_attr_idx - 1].addDisabled(img_id);
                                    dataToSave.disabled_vals[cur_house][old_attr_idx - 1].add(selected_item);
                                }
                            }
						}
					}
					
					itemIcons[old_house_idx][old_attr_idx - 1].setImage(attr_base.GetImageID(attr_id, selected_item));
					itemIcons[old_house_idx][old_attr_idx - 1].setContentDescription(attr_base.GetDescription(attr_id, selected_item));
					dataToSave.attr_vals[old_house_idx][old_attr_idx] = selected_item;
					
					if (Settings.getShowHints(this) && !is_won)
					{
						// Highlights every icon and link with the value just set; an emptied cell
						// drops the highlight.
						attr_sel = selected_item > 0 ? ValGenerator.Generate(attr_id, selected_item) : null;
					}
					
					// errors_cnt only grows: if the recount rises from 1 to 3 it gains 2, while a
					// drop, e.g. from 3 to 0, leaves it unchanged.
					int prev_errors = total_errors_cnt[0];
	
					// The collections and count are emptied before IsPossible, matching the state
					// onCreate passes it.
					broken_cond.clear();
					trivial_cond.clear();
					dupl_items.clear();
					total_errors_cnt[0] = 0;
					core.IsPossible(ValGenerator.GenerateMatrix(dataToSave.attr_vals, dataToSave.used_attrs),
							 broken_cond,
		               		 trivial_cond,
		               		 dupl_items,
		               		 total_errors_cnt
			               );
					if (prev_errors < total_errors_cnt[0])
					{
						dataToSave.errors_cnt +=  (total_errors_cnt[0] - prev_errors);
					}
					ResetTextAndImages();
					
					// A solved board triggers the win; is_won then blocks further edits.
					if (IsSolved())
					{
						RunVictoryAnimation();
					}
                    break;
				case LOAD_GAME_REQUEST:
					// Restarts this screen with the same intent plus the chosen save; the new
					// instance has no retained state, so onCreate loads the save from DataBase.
					long savedGameID = data.getLongExtra("SaveIndex", -1);
					startActivity(getIntent()
									.putExtra("SaveIndex", savedGameID));
					finish();
					break;
				case SAVE_GAME_REQUEST:
					//bind the current game to the chosen save slot
					long savedID = data.getLongExtra("SaveIndex", -1);
					// Ties this game to the chosen slot's game_id, which the statistics record on
					// a win.
					dataToSave.game_id = base.getSaveInfo(savedID).game_id;
					break;
			}
		}
		else if (requestCode == SELECT_ITEM_REQUEST)
		{
			// Any non-OK result from the selection screen drops the highlight.
			attr_sel = null;
			ResetTextAndImages();
		}
   	}
	
	/**
	 * Solved means no broken condition, no duplicate cell, no error and no 0 left in any cell. On
	 * success it also sets is_won and redraws without a highlight, which makes the condition links
	 * inert.
	 */
	private boolean IsSolved()
	{
		//решена или нет?
		if (broken_cond.size() > 0 || dupl_items.size() > 0 || total_errors_cnt[0] > 0)
		{
			return false;
		}

		for (byte[] byte_arr : dataToSave.attr_vals)
		{
			for (byte val : byte_arr)
			{
				if (val == 0)
				{
					return false;
				}
			}
		}
		is_won = true;
        attr_sel = null;
		ResetTextAndImages();
        return true;
	}
	
	/**
	 * Hands dataToSave to the instance recreated after a configuration change, where onCreate
	 * reads it back.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		return dataToSave;
	}

	@Override
	public void onBackPressed()
	{
		// After a win, back leaves at once. Otherwise a dialog offers to save first: yes opens the
		// saves list with the current state and finishes this screen, and no just finishes.
		if (is_won)
		{
			finish();
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.exitDlgTitle)
			.setMessage(R.string.exitDlgMessage)
			.setPositiveButton(R.string.yes, (arg0, arg1) -> {
					onSaveGame();
					finish();
					})
			.setNegativeButton(R.string.no, (arg0, arg1) -> finish())
			.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// No menu is inflated after a win, so load and save are unavailable.
		if (is_won)
		{
			return true;
		}
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	/**
	 * The saves list gets the whole state under the SaveGameInfo class name key; its result
	 * arrives as SAVE_GAME_REQUEST.
	 */
	private void onSaveGame()
	{
		//open saves list
		startActivityForResult(new Intent(this, SavesListScreen.class)
								.putExtra(SaveGameInfo.class.getCanonicalName(), dataToSave),
								SAVE_GAME_REQUEST);		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.loadGame:
				// Load results come back as LOAD_GAME_REQUEST and restart the screen.
				startActivityForResult(new Intent(this, SavesListScreen.class), LOAD_GAME_REQUEST);
			break;
			case R.id.saveGame:
				onSaveGame();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
