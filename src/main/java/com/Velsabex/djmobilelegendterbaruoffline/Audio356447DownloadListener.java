/*
 * Receives the outcome of a RemoteInfoTask for one Audio356447 item. onResult forwards the
 * ListenerStats, with that item, to showTrackInfo. onError may record the failure text but shows
 * nothing and changes no other field on the activity.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Dialog listener bound to one Audio356447 and the AudioItem it was created for.
 */
final class Audio356447DownloadListener implements RemoteInfoTask.DownloadListener {
    final Audio356447 audio;
    final AudioItem item;

    Audio356447DownloadListener(Audio356447 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats dialogResult) {
        // The result goes to showTrackInfo together with the item it belongs to.
        audio.showTrackInfo(item, dialogResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the failure text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
