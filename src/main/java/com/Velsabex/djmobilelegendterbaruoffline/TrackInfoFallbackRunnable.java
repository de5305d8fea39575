package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Shows the track info dialog using only the item's title and description, with every other field
 * blank.
 */
final class TrackInfoFallbackRunnable implements Runnable {

final Audio356435 outer;

final AudioItem item;

TrackInfoFallbackRunnable(Audio356435 activity, AudioItem itemGroup) {
    outer = activity;
    item = itemGroup;
}

public final void run() {
    // 3: "getting track info" dialog, 2: track info dialog
    outer.removeDialog(3);
    outer.clearPendingTrackInfo();
    outer.trackInfoTitle =item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackScrollReset();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
}
}
