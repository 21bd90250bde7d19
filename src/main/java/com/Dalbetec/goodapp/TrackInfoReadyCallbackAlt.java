/*
 * Callback that takes title and description from the item and artist, album and year from the
 * delivered TrackInfo, updates the owner's track-info dialog, prepares it and shows dialog 2.
 */
package com.Dalbetec.goodapp;

final class TrackInfoReadyCallbackAlt implements TrackInfoCallback {

    final Audio309549 owner;
    final AudioItem    item;

    TrackInfoReadyCallbackAlt(Audio309549 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;

        // When no TrackInfo arrives the dialog is still shown, with artist, album and year blank.
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoDialog();

        owner.trackInfoShowing = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
