package com.Velsabex.djmobilelegendterbaruoffline;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final Audio356437 audio;
    final AudioItem item;

    TrackInfoResultCallback(Audio356437 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.dismissProgressDialog();
        audio.trackInfoTitle = item.title;
        if(info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Settings are adjusted before trackInfoShowing is set and dialog 2 is shown.
        audio.adjustSettings();
        audio.trackInfoShowing = true;
        audio.exitFullscreen();
        audio.showDialog(2);
    }
}
