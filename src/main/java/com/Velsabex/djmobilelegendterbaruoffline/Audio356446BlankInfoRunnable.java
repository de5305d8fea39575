/*
 * Turns one AudioItem into the Audio356446 track-info state when no lookup result exists. run()
 * removes dialog 3, drops the pending lookup, writes the activity's track-info fields directly and
 * opens dialog 2 only after showingTrackInfo is set.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356446BlankInfoRunnable implements Runnable {
    final Audio356446 audio;
    final AudioItem item;

    Audio356446BlankInfoRunnable(Audio356446 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback used when no track info is available. Only the item's title and description are
        // shown, and every other field is cleared.
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = item.title;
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
