/*
 * Connects a RemoteInfoTask to Audio356446 for the one AudioItem given at construction. A
 * successful fetch goes with that item to showTrackInfo. A failure at most records the returned
 * HTML on the activity and shows nothing.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356446DownloadListener implements RemoteInfoTask.DownloadListener {
    final Audio356446 audio;
    final AudioItem item;

    Audio356446DownloadListener(Audio356446 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats dialogResult) {
        // Passes the dialog outcome to the activity along with the item it was opened for.
        this.audio.showTrackInfo(this.item, dialogResult);
    }

    @Override
    public final void onError(String html, int httpResponseCode) {
        // Only response codes -3 and -1 keep the HTML. Any other code leaves lastHtml unchanged.
        if (httpResponseCode != -3 && httpResponseCode != -1) {
            return;
        }

        audio.lastHtml = html;
    }
}
