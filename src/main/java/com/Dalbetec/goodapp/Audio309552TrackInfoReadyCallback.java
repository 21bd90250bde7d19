/*
 * Takes fetched track info for one item and writes it, with the item's own title and description,
 * into the activity's trackInfo fields. It then replaces dialog 2 with one built from those
 * fields, after removing dialog 3.
 */
package com.Dalbetec.goodapp;

final class Audio309552TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio309549 activity;
    final AudioItem item;

    Audio309552TrackInfoReadyCallback(Audio309549 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year empty rather than null. Title and
        // description always come from the item.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDialog();
        // This flag is set before dialog 2 is shown.
        activity.trackInfoShowing = true;
        // Runs after the flag is set: it drops the old dialog 2 so showDialog(2) builds a new one
        // from the fields. The old dialog's dismiss no longer matches trackInfoDialog, so the flag
        // stays true.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
