/*
 * Runs one tag lookup on an AsyncTask worker thread and hands the resulting TrackInfo to the
 * callback on the main thread. The callback receives null when the source cannot be read.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a file path or an http(s) URL.
 */
class LocalMetadataTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask {

    private final TrackInfoCallback callback;

    LocalMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote URLs go through the overload that takes request headers, given an empty map
            // here; anything else is treated as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, the null result included.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
