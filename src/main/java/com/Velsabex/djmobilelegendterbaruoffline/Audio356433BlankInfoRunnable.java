package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356433BlankInfoRunnable
  implements Runnable
{
  final Audio356433 audio;
  final AudioItem item;

  Audio356433BlankInfoRunnable(Audio356433 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio356433.GET_TRACK_INFO_DIALOG);
    this.audio.clearPendingTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackScrollReset();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio356433.ShowTrackInfoDialog);
  }
}
