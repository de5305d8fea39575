/*
 * Ends a track-info lookup on an Audio356447 that has no metadata. run() removes the
 * DIALOG_GETTING_TRACK_INFO dialog, drops the pending lookup through clearPendingTrackInfo and
 * writes the track-info fields directly on the activity. It opens dialog 2 only after
 * showingTrackInfo is set, and it keeps the activity and item given to its constructor.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Fills the track-info fields from the item alone, like the null-result path in Audio356447$17.
 */
final class Audio356447BlankInfoRunnable implements Runnable {
    final Audio356447 audio;
    final AudioItem item;

    Audio356447BlankInfoRunnable(Audio356447 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio356447.DIALOG_GETTING_TRACK_INFO);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier item are not
        // shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackScrollReset();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
