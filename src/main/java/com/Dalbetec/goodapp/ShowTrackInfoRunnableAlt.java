/*
 * Runnable that swaps the owner's dialog 3 for dialog 2 after resetting and preparing track info,
 * taking only title and description from the item and blanking the rest.
 */
package com.Dalbetec.goodapp;

final class ShowTrackInfoRunnableAlt implements Runnable {

    final Audio309549 owner;
    final AudioItem       item;

    ShowTrackInfoRunnableAlt(Audio309549 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
