package com.Velsabex.djmobilelegendterbaruoffline;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

final Audio356435 outer;

final AudioItem item;

TrackInfoDownloadListener(Audio356435 activity, AudioItem itemGroup) {
    outer = activity;
    item = itemGroup;
}

@Override
public final void onSuccess(ListenerStats stats) {
    Audio356435.access$3300(outer, item, stats);
}

@Override
public final void onFailure(String url, int error) {
    // Error codes -3 and -1 record the failing url in lastBadHtml, and other codes are ignored.
    switch (error) {
        case -3:
        case -1:
            outer.lastBadHtml = url;
            break;
    }
}
}
