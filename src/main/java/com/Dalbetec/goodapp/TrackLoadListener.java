/*
 * Listener that hands loaded metadata to the owner along with its item; on error it keeps the
 * response text in lastBadHtml only for status -3 or -1 and ignores every other status.
 */
package com.Dalbetec.goodapp;

final class TrackLoadListener implements TrackMetadataLoader.TrackListener {
    final Audio309549 owner;
    final AudioItem item;

    TrackLoadListener(Audio309549 owner, AudioItem item) {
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
