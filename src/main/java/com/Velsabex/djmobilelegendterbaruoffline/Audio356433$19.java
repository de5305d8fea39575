package com.Velsabex.djmobilelegendterbaruoffline;

import android.widget.Toast;

final class Audio356433$19
  implements Runnable
{
  final Audio356433 this$0;

  Audio356433$19(Audio356433 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG, the longer display duration.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
