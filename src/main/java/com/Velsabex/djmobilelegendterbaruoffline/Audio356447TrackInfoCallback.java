/*
 * Turns the result of a metadata lookup for one AudioItem into the Audio356447 track-info fields,
 * then opens dialog 2. clearPendingTrackInfo drops the finished lookup first. The item then
 * supplies the title and description, the TrackInfo supplies artist, album and year, and
 * trackScrollReset is called, so each call assigns every field the dialog shows.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356447TrackInfoCallback implements TrackInfoCallback {
    final Audio356447 audio;
    final AudioItem item;

    Audio356447TrackInfoCallback(Audio356447 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo resultData) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(Audio356447.DIALOG_GETTING_TRACK_INFO);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (resultData != null) {
            audio.trackInfoArtist = resultData.artist;
            audio.trackInfoAlbum = resultData.album;
            audio.trackInfoYear = resultData.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackScrollReset();
        // showingTrackInfo is set before showDialog(2) is called.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
