/*
 * Shows a Play Games leaderboard as a table of up to 25 all-time public top scores. A radio button
 * picks the board, and its tag holds the leaderboard id. onCreate restores the checked button
 * after a configuration change. It then waits for the current player id before the first load, so
 * that the player's row can be highlighted. onBoardChange clears the table, loads scores
 * asynchronously and builds rows through AddRow and AddCell, appending the player's own score when
 * it is not among the top entries. cur_board_id is shared by the click handler and the async
 * callbacks, and each callback checks it before touching the table.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

public class LeaderboardScreen extends Activity
{
	/**
	 * Tag of the board last requested. A click on the button of this same board does nothing, and
	 * callbacks compare against it to tell whether their board is still the one shown.
	 */
	private String cur_board_id = "";
	/**
	 * Play Games player id, used to highlight the player's row; it keeps its initial value if the
	 * id request fails.
	 */
	private String cur_player_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    // The language is applied before the layout is inflated below.
	    Settings.setLanguage(this, Settings.getLanguage(this));

		super.onCreate(savedInstanceState);

        setContentView(R.layout.leaderboard);

    	RadioGroup board_group = findViewById(R.id.boardGroup);

    	// Holds the checked button id that onRetainNonConfigurationInstance returned before a
    	// configuration change, or null on a fresh start, in which case the Easy board is
    	// selected.
    	Object last_config = getLastNonConfigurationInstance();
        RadioButton last_selected = board_group.findViewById(last_config == null ? R.id.easy : (int) last_config);

        // toggle only checks the button and loads nothing; the first load is the explicit
        // onBoardChange call in the callback below.
        last_selected.toggle();

		// The first board load waits until the player id request finishes, successfully or not, so
		// that the rows built afterwards can be compared with the id.
		PlayGames.getPlayersClient(this).getCurrentPlayerId().addOnCompleteListener(request -> {
			if (request.isSuccessful()) {
				cur_player_id = request.getResult();
			}

			onBoardChange(last_selected);
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
	    // The checked id is boxed as an Integer and cast back to int in onCreate.
	    return ((RadioGroup) findViewById(R.id.boardGroup)).getCheckedRadioButtonId();
	}

	public void onBack(View view)
    {
		finish();
	}

	/**
	 * Receives the selected radio button, whose tag is the leaderboard id to load.
	 */
	public void onBoardChange(View view)
	{
		if (cur_board_id.equals(view.getTag())) {
			return;
		}

		cur_board_id = (String) view.getTag();

		final TableLayout table = findViewById(R.id.leaders_table);

		// Rows of the previous board are removed at once, before the new scores arrive.
		table.removeAllViews();

	    PlayGames.getLeaderboardsClient(this).loadTopScores(cur_board_id, LeaderboardVariant.TIME_SPAN_ALL_TIME,
			LeaderboardVariant.COLLECTION_PUBLIC, 25).addOnSuccessListener(top_scores -> {
			LeaderboardsClient.LeaderboardScores scores = top_scores.get();
			// Scores of a board that is no longer shown are released unread.
			if (!cur_board_id.equals(view.getTag())) { scores.release(); return; }

			boolean contains_player = false;

			for (LeaderboardScore score : scores.getScores()) {
				Player holder = score.getScoreHolder();
				boolean is_player = (holder != null)
						&& holder.getPlayerId().equals(cur_player_id);

				// Records whether any top row was the player, which decides whether the player's
				// own score is loaded afterwards.
				contains_player |= is_player;

				AddRow(table, score, is_player);
			}

			// Released only after every row is built, because AddRow reads rank, name and score
			// from these buffered entries.
			scores.release();

			// the player is not among the top scores, so add the player's own score below
			if (!contains_player) {
				PlayGames.getLeaderboardsClient(this).loadCurrentPlayerLeaderboardScore(cur_board_id,
					LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).
					addOnSuccessListener(player_score -> {
						// The result is null when the player has no score on this board. The board
						// check drops a result that arrives after the user has switched boards.
						if (player_score.get() != null && cur_board_id.equals(view.getTag())) {
							AddRow(table, player_score.get(), true);
						}
					});
			}
		});
	}

	/**
	 * Builds one row of three equal-weight cells (rank, holder name, displayed score), all
	 * highlighted when is_highlighted is set.
	 */
	private void AddRow(TableLayout table, LeaderboardScore score, boolean is_highlighted)
	{
		TableRow row = new TableRow(this);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1));

        AddCell(row, score.getDisplayRank(), is_highlighted);
        AddCell(row, score.getScoreHolderDisplayName(), is_highlighted);
        AddCell(row, score.getDisplayScore(), is_highlighted);

        table.addView(row);
	}

	/**
	 * Adds a centered text cell to the row
	 * @param row
	 * @param text
	 * @param is_highlighted
	 */	
	private void AddCell(TableRow row, String text, boolean is_highlighted)
    {
        TableRow.LayoutParams cellLp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1);
        
        // gravity centers the cell within its row slot, and setGravity below centers the text
        // inside the cell.
        cellLp.gravity = Gravity.CENTER;
        
        TextViewFont tv = new TextViewFont(this);
        
        tv.setLayoutParams(cellLp);
        tv.setText(text);
        
        if (is_highlighted)
            tv.setBackgroundColor(Settings.highlightColor);
        
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        
        row.addView(tv);
    }
}
