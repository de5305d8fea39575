package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

final class Audio356431LoadFailedRunnable
  implements Runnable
{
  final Audio356431 audio;

  Audio356431LoadFailedRunnable(Audio356431 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio356431.DIALOG_WAIT_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
