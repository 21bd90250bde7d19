/*
 * Shows an item's title and description in dialog 2 with every other field empty, after taking
 * down progress dialog 3.
 */
package com.Dalbetec.goodapp;

final class Audio309552ShowTrackInfoRunnable implements Runnable {
    final Audio309549 activity;
    final AudioItem item;

    Audio309552ShowTrackInfoRunnable(Audio309549 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This path has no fetched track info. Only the title and description come from the item;
        // the other fields are set empty before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // trackInfoDialog is null here after prepareTrackInfoDialog, so the fields reach the
        // dialog when showDialog(2) makes it through onCreateDialog.
        activity.updateTrackInfoDialog();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
