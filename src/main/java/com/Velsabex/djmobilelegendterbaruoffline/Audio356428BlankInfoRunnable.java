package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Fallback path that shows dialog 2 with only the item's title and description. Every other field
 * is blanked.
 */
final class Audio356428BlankInfoRunnable implements Runnable {
    final Audio356428 activity;
    final AudioItem item;

    Audio356428BlankInfoRunnable(Audio356428 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio356428.DIALOG_PROGRESS_SHOW_TRACK_INFO);
        this.activity.clearPendingTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackScrollReset();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio356428.DIALOG_SHOW_TRACK_INFO);
    }
}
