/*
 * Stand-in for Google Play Games Services, which no package registry serves (see README):
 * one local player, kept in memory by LocalGamesServer.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/** Boards hold the local player's highest score; time span and collection are all-time, public. */
public class LeaderboardsClient {
    private final LocalGamesServer server;

    LeaderboardsClient(LocalGamesServer server) {
        this.server = server;
    }

    public static class LeaderboardScores {
        private final List<LeaderboardScore> scores;

        LeaderboardScores(List<LeaderboardScore> scores) {
            this.scores = scores;
        }

        public List<LeaderboardScore> getScores() {
            return scores;
        }

        public void release() {}
    }

    /** Keeps the higher of the board's score and this one. */
    public void submitScore(String leaderboardId, long score) {
        server.bestScores.merge(leaderboardId, score, Math::max);
    }

    /** The player's score with its rank, or no data when the player has none on the board. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(
            String leaderboardId, int timeSpan, int collection) {
        Long score = server.bestScores.get(leaderboardId);
        return Tasks.forResult(new AnnotatedData<>(
                score == null ? null : playerScore(score)));
    }

    private static LeaderboardScore playerScore(long score) {
        Player player = LocalGamesServer.PLAYER;
        return new LeaderboardScore(1, player, player.displayName, score);
    }

    /** The board's scores, best first, at most maxResults of them. */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(
            String leaderboardId, int timeSpan, int collection, int maxResults) {
        List<LeaderboardScore> scores = new ArrayList<>();
        Long score = server.bestScores.get(leaderboardId);
        if (score != null && maxResults > 0) {
            scores.add(playerScore(score));
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(scores)));
    }
}
