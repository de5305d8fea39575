/*
 * Passes the result of a RemoteInfoTask download for one AudioItem back to the Audio356428
 * activity that created this listener.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356428DownloadListener implements RemoteInfoTask.DownloadListener {
    final Audio356428 activity;
    final AudioItem item;

    Audio356428DownloadListener(Audio356428 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        this.activity.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 store the text in the activity's lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
