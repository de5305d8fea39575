/*
 * Fills the track info fields of Audio356435 from a TrackInfo result and opens the track info
 * dialog; the title and description always come from the item.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

final class Audio356435TrackInfoCallback implements TrackInfoCallback {

final Audio356435 outer;

final AudioItem item;

Audio356435TrackInfoCallback(Audio356435 activity, AudioItem item) {
    outer = activity;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    // 3: "getting track info" dialog, 2: track info dialog
    outer.removeDialog(3);
    outer.clearPendingTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year as empty strings.
    if (trackInfo != null) {
        outer.trackInfoArtist   = trackInfo.artist;
        outer.trackInfoAlbum    = trackInfo.album;
        outer.trackInfoYear     = trackInfo.year;
    } else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum  = "";
        outer.trackInfoYear   = "";
    }
    // The Shoutcast field is blank whatever the result.
    outer.trackInfoShoutcast    = "";
    outer.trackInfoDescription  = item.description;
    outer.trackScrollReset();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
}
}
