/*
 * Forwards download results to Audio356435: stats go to showTrackInfo, and for error codes -3 and
 * -1 the failing url is stored in lastBadHtml, while other codes are ignored.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356435DownloadListener implements RemoteInfoTask.DownloadListener {

final Audio356435 outer;

final AudioItem item;

Audio356435DownloadListener(Audio356435 activity, AudioItem item) {
    outer = activity;
    this.item = item;
}

@Override
public final void onResult(ListenerStats stats) {
    outer.showTrackInfo(item, stats);
}

@Override
public final void onError(String url, int error) {
    switch (error) {
        case -3:
        case -1:
            outer.lastBadHtml = url;
            break;
    }
}
}
