/*
 * Stand-in for Google Play Games Services, which no package registry serves (see README):
 * one local player, kept in memory by LocalGamesServer.
 */
package com.google.android.gms.games;

/** A result as the server gave it. */
public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
