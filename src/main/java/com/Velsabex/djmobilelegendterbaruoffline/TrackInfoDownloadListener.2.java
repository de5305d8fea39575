package com.Velsabex.djmobilelegendterbaruoffline;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio356437 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio356437 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void onDownloaded(ListenerStats listenerStats) {
        audio.onTrackInfoDownloaded(item, listenerStats);
        return;
    }

    @Override
    public final void onError(String html, int error) {
        // The returned HTML is kept only for error codes -3 and -1; other codes leave lastBadHtml
        // unchanged.
        if (error == -3 || error == -1) audio.lastBadHtml = html;
    }
}
