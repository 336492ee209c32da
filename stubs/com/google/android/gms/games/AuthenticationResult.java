/*
 * Stand-in for Google Play Games Services, which no package registry serves (see README):
 * one local player, kept in memory by LocalGamesServer.
 */
package com.google.android.gms.games;

public class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
