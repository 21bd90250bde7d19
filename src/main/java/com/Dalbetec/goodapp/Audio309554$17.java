package com.Dalbetec.goodapp;

final class Audio309554$17
  implements TrackInfoCallback
{

  Audio309554$17(Audio309554 audio309554, AudioItem audioitem)
  {
    audio = audio309554;
    item = audioitem;
  }

  /**
   * Fills the track fields from the item and trackinfo, then shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    audio.removeDialog(3);
    Audio309554.access$5300(audio);
    audio.trackTitle = item.title;
    // With a null trackinfo, artist, album and year are blanked so earlier values do not show.
    if(trackinfo != null)
    {
      audio.trackArtist = trackinfo.artist;
      audio.trackAlbum = trackinfo.album;
      audio.trackYear = trackinfo.year;
    } else
    {
      Audio309554 audio309554 = audio;
      String s = "";
      audio309554.trackArtist = s;
      audio.trackAlbum = s;
      audio.trackYear = s;
    }
    // Cleared on both paths.
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    Audio309554.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio309554.access$5500(audio);
    // Shown last so that it reads the fields set above.
    audio.showDialog(2);
  }

  final Audio309554 audio;
  final AudioItem item;
}
