package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Fallback path that shows dialog 2 with only the item's title and description. Every other field
 * is blanked.
 */
final class Audio356428$18 implements Runnable {
    final Audio356428 this$0;
    final AudioItem val$item;

    Audio356428$18(Audio356428 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearPendingTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackScrollReset();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
