package com.Dalbetec.goodapp;

final class Audio309554$18
  implements Runnable
{

  Audio309554$18(Audio309554 audio309554, AudioItem audioitem)
  {
    audio = audio309554;
    item = audioitem;
  }

  /**
   * Same end state as the null-info path in Audio309554$17: title and description from the item,
   * everything else blank.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio309554.access$5300(audio);
    // Called here before the fields are set, unlike in Audio309554$17.
    Audio309554.access$5500(audio);
    audio.trackTitle = item.title;
    Audio309554 audio309554 = audio;
    String s = "";
    audio309554.trackArtist = s;
    audio.trackAlbum = s;
    audio.trackYear = s;
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    Audio309554.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  final Audio309554 audio;
  final AudioItem item;
}
