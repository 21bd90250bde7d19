package com.Dalbetec.goodapp;

/**
 * Listener bound to one Audio309554 and the AudioItem it was created for.
 */
final class Audio309554$16
  implements HtmlFetchTask.TrackListener
{

  Audio309554$16(Audio309554 audio309554, AudioItem audioitem)
  {
    audio = audio309554;
    item = audioitem;
  }

  @Override
  public final void onHtmlResult(String s, int i)
  {
    // HTML is kept only for result codes -3 and -1; other codes leave lastFetchedHtml unchanged.
    if(i == -3 || i == -1)
      audio.lastFetchedHtml = s;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata)
  {
    Audio309554.access$3300(audio, item, trackmetadata);
  }

  final Audio309554 audio;
  final AudioItem item;
}
