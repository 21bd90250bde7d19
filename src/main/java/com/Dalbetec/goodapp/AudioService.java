/*
 * Holds the current playlist in a static field that both callbacks overwrite, so the last report
 * wins.
 */
package com.Dalbetec.goodapp;

/**
 * Keeps the playlist that the app plays from, as the playlist services report it.
 */
public class AudioService {

    /**
     * Volatile so that a playlist set on one thread is seen on others.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
