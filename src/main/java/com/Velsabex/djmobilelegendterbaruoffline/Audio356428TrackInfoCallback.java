package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Fills the activity's track info fields for one item and then shows dialog 2.
 */
final class Audio356428TrackInfoCallback implements TrackInfoCallback {
    final Audio356428 activity;
    final AudioItem item;

    Audio356428TrackInfoCallback(Audio356428 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio356428.DIALOG_PROGRESS_SHOW_TRACK_INFO);
        this.activity.clearPendingTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from a previously shown track are
        // not carried over.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for items.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackScrollReset();
        // Every field is assigned before showDialog(Audio356428.DIALOG_SHOW_TRACK_INFO) is called.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio356428.DIALOG_SHOW_TRACK_INFO);
    }
}
