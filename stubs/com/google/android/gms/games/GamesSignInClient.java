/*
 * Stand-in for Google Play Games Services, which no package registry serves (see README):
 * one local player, kept in memory by LocalGamesServer.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    private final LocalGamesServer server;

    GamesSignInClient(LocalGamesServer server) {
        this.server = server;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(server.signedIn));
    }

    /** The local player always accepts. */
    public Task<AuthenticationResult> signIn() {
        server.signedIn = true;
        return isAuthenticated();
    }
}
