package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356433TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio356433 audio;
  final AudioItem item;

  Audio356433TrackInfoCallback(Audio356433 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio356433.GET_TRACK_INFO_DIALOG);
    this.audio.clearPendingTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo still opens dialog 2. Artist, album and year are blanked so that values
    // from a previously shown track never carry over.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackScrollReset();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio356433.ShowTrackInfoDialog);
  }
}
