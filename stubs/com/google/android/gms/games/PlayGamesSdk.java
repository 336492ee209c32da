/*
 * Stand-in for Google Play Games Services, which no package registry serves (see README):
 * one local player, kept in memory by LocalGamesServer.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {}

    /** Starts the stand-in's server for this process: signed out, no scores, no snapshots. */
    public static void initialize(Context context) {
        LocalGamesServer.current = new LocalGamesServer();
    }
}
