/*
 * Holds the artist, album and year tags read from an audio source.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file; a null TrackInfo means the file gave none.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    // The tags of the source the retriever was given.
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // Always returns an object. extractMetadata returns null for each missing tag, so any
        // field may be null.
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
