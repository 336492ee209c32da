/*
 * Holds one statistics record: two dates, an error count and a game id, all set by the
 * constructor; only game_id stays reassignable.
 */
package ru.dranetra.development.einsteinsriddle;

import java.util.Date;

/**
 * StatisticsItem class for grouping statistics method result 
 * */

class StatisticsItem{
	public final Date won_time;
	public final Date game_time;
	public long game_id = -1;
	public final long errors_count;
	
	public StatisticsItem(Date won_time, Date game_time, long errors_count,
			long game_id) {
		this.won_time = won_time;
		this.game_time = game_time;
		this.errors_count = errors_count;
		this.game_id = game_id;
	}
		
			
}
