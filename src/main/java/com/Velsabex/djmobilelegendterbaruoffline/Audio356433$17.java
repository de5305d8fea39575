package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356433$17
  implements TrackInfoCallback
{
  final Audio356433 this$0;
  final AudioItem item;

  Audio356433$17(Audio356433 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearPendingTrackInfo();
    this.this$0.trackInfoTitle = this.item.title;
    // A null trackInfo still opens dialog 2. Artist, album and year are blanked so that values
    // from a previously shown track never carry over.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackScrollReset();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
