/*
 * Stand-in for Google Play Games Services, which no package registry serves (see README):
 * one local player, kept in memory by LocalGamesServer.
 */
package com.google.android.gms.games;

public class Player {
    private final String id;
    final String displayName;

    Player(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return id;
    }
}
