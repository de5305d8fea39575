package com.Velsabex.djmobilelegendterbaruoffline;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio356437 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio356437 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.dismissProgressDialog();
        audio.exitFullscreen();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.adjustSettings();
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
