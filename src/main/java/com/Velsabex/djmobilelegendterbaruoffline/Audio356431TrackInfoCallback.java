package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356431TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio356431 audio;
  final AudioItem item;

  Audio356431TrackInfoCallback(Audio356431 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio356431.DIALOG_WAIT_TRACK_INFO);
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
    this.audio.showDialog(Audio356431.DIALOG_TRACK_INFO);
  }
}
