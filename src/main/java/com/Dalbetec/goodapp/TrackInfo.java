/*
 * Immutable holder passed from tag reading to the dialog; any of its three fields may be null.
 */
package com.Dalbetec.goodapp;

/**
 * The parts of a track's tag that the track-info dialog shows; null where the tag has none.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
