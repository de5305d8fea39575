/*
 * Callback that delivers track tags from a metadata lookup.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Receives the tags of a metadata task on the UI thread (null when none could be read).
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
