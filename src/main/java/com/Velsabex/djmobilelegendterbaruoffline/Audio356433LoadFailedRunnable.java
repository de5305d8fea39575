package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

final class Audio356433LoadFailedRunnable
  implements Runnable
{
  final Audio356433 audio;

  Audio356433LoadFailedRunnable(Audio356433 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio356433.GET_TRACK_INFO_DIALOG);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
