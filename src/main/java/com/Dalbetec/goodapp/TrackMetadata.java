/*
 * Immutable result of TrackMetadataLoader; a null tag still counts as a successful read.
 */
package com.Dalbetec.goodapp;

import com.mpatric.mp3agic.ID3v2;

/**
 * What was read from the start of a track: its ID3v2 tag, or null when it has none.
 */
final class TrackMetadata {

    final ID3v2 tag;

    TrackMetadata(ID3v2 tag) {
        this.tag = tag;
    }
}
