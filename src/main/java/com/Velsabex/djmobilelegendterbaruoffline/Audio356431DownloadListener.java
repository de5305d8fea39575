/*
 * Passes a RemoteInfoTask result for one AudioItem on to Audio356431.showTrackInfo. Errors are
 * ignored except codes -3 and -1, whose HTML is stored in lastBadHtml.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356431DownloadListener
  implements RemoteInfoTask.DownloadListener
{
  final Audio356431 audio;
  final AudioItem item;

  Audio356431DownloadListener(Audio356431 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ListenerStats stats)
  {
    this.audio.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode != -3) && (errorCode != -1))
      return;
    this.audio.lastBadHtml = html;
  }
}
