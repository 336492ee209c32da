/*
 * Stand-in for Google Play Games Services, which no package registry serves (see README):
 * one local player, kept in memory by LocalGamesServer.
 */
package com.google.android.gms.games;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The game server of the stand-in: what the local player has done, for this process. */
final class LocalGamesServer {
    static final Player PLAYER = new Player("local_player", "Player");

    static LocalGamesServer current = new LocalGamesServer();

    boolean signedIn = false;
    /** Leaderboard id to the player's highest submitted score. */
    final Map<String, Long> bestScores = new HashMap<>();
    /** Snapshot unique name to its committed contents. */
    final Map<String, byte[]> snapshots = new LinkedHashMap<>();
}
