/*
 * A single-method interface, so a lambda can serve as the callback.
 */
package com.Dalbetec.goodapp;

/**
 * Told a track's info when it is ready; null when the track has no tag.
 */
interface TrackInfoCallback {

    void onTrackInfoReady(TrackInfo trackInfo);
}
