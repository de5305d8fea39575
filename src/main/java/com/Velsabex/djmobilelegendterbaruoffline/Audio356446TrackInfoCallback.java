/*
 * Turns the result of a metadata lookup for one AudioItem into the Audio356446 track-info fields,
 * then opens dialog 2. The item always supplies the title and description, and the TrackInfo
 * supplies artist, album and year when present. The trackInfoShoutcast field is blanked, so every
 * field is assigned on each call and nothing from an earlier track reaches the dialog.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356446TrackInfoCallback implements TrackInfoCallback {
    final Audio356446 audio;
    final AudioItem item;

    Audio356446TrackInfoCallback(Audio356446 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes the waiting dialog before track info dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();

        audio.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from a previously shown track are
        // not left on screen.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackScrollReset();
        // The flag is set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
