package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356431BlankInfoRunnable
  implements Runnable
{
  final Audio356431 audio;
  final AudioItem item;

  Audio356431BlankInfoRunnable(Audio356431 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio356431.DIALOG_WAIT_TRACK_INFO);
    this.audio.clearPendingTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackScrollReset();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio356431.DIALOG_TRACK_INFO);
  }
}
