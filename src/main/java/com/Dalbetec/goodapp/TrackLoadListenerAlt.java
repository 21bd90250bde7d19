/*
 * Listener that passes loaded metadata and its item to the owner, and on error stores the response
 * in lastBadHtml only when the status is -3 or -1.
 */
package com.Dalbetec.goodapp;

final class TrackLoadListenerAlt implements TrackMetadataLoader.TrackListener {
    final Audio309549 owner;
    final AudioItem item;

    TrackLoadListenerAlt(Audio309549 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata result) {
        owner.onTrackMetadataLoaded(item, result);
    }

    @Override
    public final void onError(String response, int status) {
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = response;
                break;
            default:
                break;
        }
    }
}
