package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Forwards remote listener stats for one item back to the activity.
 */
final class Audio356428$16 implements RemoteInfoTask.DownloadListener {
    final Audio356428 this$0;
    final AudioItem val$playable;

    Audio356428$16(Audio356428 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$playable = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        this.this$0.showTrackInfo(this.val$playable, listenerStats);
    }

    @Override
    public final void onError(String str, int i) {
        // Only statuses -3 and -1 keep the returned text in lastBadHtml. All other statuses are
        // ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
