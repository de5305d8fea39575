package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Fills the activity's track info fields for one item and then shows dialog 2.
 */
final class Audio356428$17 implements TrackInfoCallback {
    final Audio356428 this$0;
    final AudioItem val$item;

    Audio356428$17(Audio356428 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearPendingTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values from a previously shown track are
        // not carried over.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for items.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackScrollReset();
        // Every field is assigned before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
