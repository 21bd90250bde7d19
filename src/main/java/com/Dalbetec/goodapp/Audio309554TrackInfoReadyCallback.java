/*
 * Callback for one tapped item: it merges the received track info with the item's own title and
 * description into the activity's fields, then shows them in a newly built dialog 2.
 */
package com.Dalbetec.goodapp;

final class Audio309554TrackInfoReadyCallback
  implements TrackInfoCallback
{

  Audio309554TrackInfoReadyCallback(Audio309549 audio, AudioItem audioitem)
  {
    this.audio = audio;
    item = audioitem;
  }

  /**
   * Fills the track fields from the item and trackinfo, then shows dialog 2.
   */
  @Override
  public final void onTrackInfoReady(TrackInfo trackinfo)
  {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    // With a null trackinfo, artist, album and year are blanked so earlier values do not show.
    if(trackinfo != null)
    {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    } else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Cleared on both paths.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Reaches only a dialog 2 made earlier, if there is one, which prepareTrackInfoDialog then
    // drops; the new dialog is filled in onCreateDialog.
    audio.updateTrackInfoDialog();
    audio.trackInfoShowing = true;
    audio.prepareTrackInfoDialog();
    // Shown last so that it reads the fields set above.
    audio.showDialog(2);
  }

  final Audio309549 audio;
  final AudioItem item;
}
