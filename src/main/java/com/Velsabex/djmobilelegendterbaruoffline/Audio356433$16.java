package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356433$16
  implements RemoteInfoTask.DownloadListener
{
  final Audio356433 this$0;
  final AudioItem item;

  Audio356433$16(Audio356433 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ListenerStats stats)
  {
    this.this$0.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML; any other error leaves lastHtml as it
    // was.
    if ((errorCode != -3) && (errorCode != -1))
      return;
    this.this$0.lastHtml = html;
  }
}
