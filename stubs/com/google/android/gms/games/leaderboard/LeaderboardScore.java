/*
 * Stand-in for Google Play Games Services, which no package registry serves (see README):
 * one local player, kept in memory by LocalGamesServer.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final long rank;
    private final Player holder;
    private final String holderName;
    private final long rawScore;

    public LeaderboardScore(long rank, Player holder, String holderName, long rawScore) {
        this.rank = rank;
        this.holder = holder;
        this.holderName = holderName;
        this.rawScore = rawScore;
    }

    public String getDisplayRank() {
        return String.valueOf(rank);
    }

    public Player getScoreHolder() {
        return holder;
    }

    public String getScoreHolderDisplayName() {
        return holderName;
    }

    public String getDisplayScore() {
        return String.valueOf(rawScore);
    }

    public long getRawScore() {
        return rawScore;
    }
}
