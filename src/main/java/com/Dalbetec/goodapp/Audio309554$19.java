package com.Dalbetec.goodapp;

import android.widget.Toast;

final class Audio309554$19
  implements Runnable
{

  Audio309554$19(Audio309549 audio309554)
  {
    audio = audio309554;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio309549 audio;
}
