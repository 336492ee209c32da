/*
 * Pairs a StatisticsItem with its GameInfo so both can travel in one Parcel. writeToParcel writes
 * the two dates, the error count and the game id, then lets GameInfo append its own fields. The
 * Parcel constructor reads them back in that same order, relying on Java evaluating arguments left
 * to right, and builds GameInfo from the rest.
 */
package ru.dranetra.development.einsteinsriddle;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * StatisticsItemWithGame class for grouping statistics method result 
 * */

class StatisticsItemWithGame implements Parcelable{
	public final StatisticsItem stat;
	public final GameInfo game_info;
	
	public StatisticsItemWithGame(StatisticsItem stat, GameInfo game_info) {
		this.stat = stat;
		this.game_info = game_info;
	}

	public static final Parcelable.Creator<StatisticsItemWithGame> CREATOR
    = new Parcelable.Creator<StatisticsItemWithGame>() {
        public StatisticsItemWithGame createFromParcel(Parcel in) {
            return new StatisticsItemWithGame(in); 
        }
 
        public StatisticsItemWithGame[] newArray(int size) {
            return new StatisticsItemWithGame[size];
        }
    };
    
    protected StatisticsItemWithGame (Parcel in){
    	stat = new StatisticsItem((Date)in.readSerializable(), (Date)in.readSerializable(), in.readLong(), in.readLong());
    	game_info = new GameInfo(in);    	
    }
    
    /**
     * Valid requires both dates and a non-negative error count; game_id is not checked.
     */
    public boolean isValid(){
    	return stat.won_time != null && stat.game_time != null && stat.errors_count >= 0;
    }
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(stat.won_time);
		dest.writeSerializable(stat.game_time);
		dest.writeLong(stat.errors_count);
		dest.writeLong(stat.game_id);
		game_info.writeToParcel(dest, flags);
	}	
}
