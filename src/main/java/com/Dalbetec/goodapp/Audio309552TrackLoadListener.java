/*
 * Links the metadata loader to the activity for one item: loaded metadata, even null, goes to
 * onTrackMetadataLoaded, and an error only records the page text.
 */
package com.Dalbetec.goodapp;

final class Audio309552TrackLoadListener implements TrackMetadataLoader.TrackListener {
    final Audio309549 activity;
    final AudioItem item;

    Audio309552TrackLoadListener(Audio309549 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata) {
        // The item is fixed at construction, so each fetch reports against the track that was
        // tapped.
        activity.onTrackMetadataLoaded(item, metadata);
    }

    @Override
    public final void onError(String response, int status) {
        // Only failure codes -3 and -1 keep the failing page text in lastBadHtml; all other codes
        // are ignored.
        switch (status) {
        case -3: 
        case -1: 
            activity.lastBadHtml = response;
            break;
        }
    }
}
