/*
 * Runnable that shows one item in dialog 2 with only its title and description filled in, after
 * closing progress dialog 3.
 */
package com.Dalbetec.goodapp;

final class Audio309554ShowTrackInfoRunnable
  implements Runnable
{

  Audio309554ShowTrackInfoRunnable(Audio309549 audio, AudioItem audioitem)
  {
    this.audio = audio;
    item = audioitem;
  }

  /**
   * Same end state as the null-info path in Audio309554TrackInfoReadyCallback: title and
   * description from the item, everything else blank.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    // Called here before the fields are set, unlike in Audio309554TrackInfoReadyCallback.
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Does nothing at this point, since prepareTrackInfoDialog has just cleared trackInfoDialog;
    // onCreateDialog fills the new dialog when showDialog(2) builds it.
    audio.updateTrackInfoDialog();
    audio.trackInfoShowing = true;
    audio.showDialog(2);
  }

  final Audio309549 audio;
  final AudioItem item;
}
