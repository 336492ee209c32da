/*
 * Stand-in for Google Play Games Services, which no package registry serves (see README):
 * one local player, kept in memory by LocalGamesServer.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    PlayersClient() {}

    public Task<String> getCurrentPlayerId() {
        return Tasks.forResult(LocalGamesServer.PLAYER.getPlayerId());
    }
}
