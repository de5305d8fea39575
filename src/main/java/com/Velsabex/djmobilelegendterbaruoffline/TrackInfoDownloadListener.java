package com.Velsabex.djmobilelegendterbaruoffline;

final class TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {

final Audio356435 outer;

final AudioItem item;

TrackInfoDownloadListener(Audio356435 activity, AudioItem itemGroup) {
    outer = activity;
    item = itemGroup;
}

@Override
public final void onResult(ListenerStats stats) {
    outer.showTrackInfo(item, stats);
}

@Override
public final void onError(String url, int error) {
    // Error codes -3 and -1 record the failing url in lastBadHtml, and other codes are ignored.
    switch (error) {
        case -3:
        case -1:
            outer.lastBadHtml = url;
            break;
    }
}
}
