/*
 * Closes progress dialog 3 and shows a long toast saying the track info could not be got; nothing
 * else in the activity changes.
 */
package com.Dalbetec.goodapp;

import android.widget.Toast;

final class Audio309554TrackInfoErrorRunnable
  implements Runnable
{

  Audio309554TrackInfoErrorRunnable(Audio309549 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio309549 audio;
}
