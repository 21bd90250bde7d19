/*
 * Passes the outcome of one item's metadata fetch back to the activity: success goes to
 * onTrackMetadataLoaded, and an error only stores the response text.
 */
package com.Dalbetec.goodapp;

/**
 * Listener bound to one Audio309554 and the AudioItem it was created for.
 */
final class Audio309554TrackLoadListener
  implements TrackMetadataLoader.TrackListener
{

  Audio309554TrackLoadListener(Audio309549 audio, AudioItem audioitem)
  {
    this.audio = audio;
    item = audioitem;
  }

  @Override
  public final void onError(String response, int status)
  {
    // HTML is kept only for result codes -3 and -1; other codes leave lastBadHtml unchanged.
    if(status == -3 || status == -1)
      audio.lastBadHtml = response;
  }

  @Override
  public final void onTrackLoaded(TrackMetadata trackmetadata)
  {
    // Null metadata is passed on too, and the activity turns it into the error toast.
    audio.onTrackMetadataLoaded(item, trackmetadata);
  }

  final Audio309549 audio;
  final AudioItem item;
}
