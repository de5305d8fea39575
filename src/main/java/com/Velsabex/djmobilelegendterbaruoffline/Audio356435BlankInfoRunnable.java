/*
 * Fills the track info fields of Audio356435 with only the item's title and description, blanks
 * the rest, and opens the track info dialog.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356435BlankInfoRunnable implements Runnable {

final Audio356435 outer;

final AudioItem item;

Audio356435BlankInfoRunnable(Audio356435 activity, AudioItem item) {
    outer = activity;
    this.item = item;
}

public final void run() {
    // 3: "getting track info" dialog, 2: track info dialog
    outer.removeDialog(3);
    outer.clearPendingTrackInfo();
    outer.trackInfoTitle =item.title;
    // Fields this item has no data for are set to empty strings, not null.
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
