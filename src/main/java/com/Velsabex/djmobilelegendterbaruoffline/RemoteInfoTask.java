/*
 * Looks up a live stream's listener statistics off the UI thread and hands them to a listener.
 * doInBackground derives the stats page address from the station URL and reads the whole body. It
 * parses the comma list into a ListenerStats, and on failure records an error code in a field.
 * onPostExecute then reads that field, reports the error, and always delivers a result. source and
 * errorCode are written on the worker thread and read back on the UI thread. AsyncTask orders
 * those two steps.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's listener stats from its server's 7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title".
 */
class RemoteInfoTask extends AsyncTask<String, Void, ListenerStats> implements CancellableTask {

    /**
     * Both called on the UI thread: onError first when the lookup failed, then always onResult.
     */
    interface DownloadListener {
        void onResult(ListenerStats stats);

        /**
         * source is the station URL; code -1 = the page is not stats, -2 = I/O error,
         * -3 = HTTP status other than 200.
         */
        void onError(String source, int code);
    }

    /**
     * Receives both callbacks; the task never checks it for null.
     */
    private final DownloadListener listener;
    /**
     * Kept so onError can name the station; set from the first execute argument.
     */
    private String source;
    /**
     * Stays 0 on success. Every failing path sets it to a negative code before returning null.
     */
    private int errorCode;

    RemoteInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        source = params[0];
        HttpURLConnection connection = null;
        try {
            URL station = new URL(source);
            URL url = new URL(station.getProtocol(), station.getHost(), station.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // SHOUTcast answers 7.html with its admin page unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connect and read each give up after 15 s. The IOException that follows is reported
            // as -2.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200 returns -3 at once, without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            // Strips tags, trims, then splits into at most 7 parts so commas in the song title
            // survive. "<body>12,1,30,100,9,128,A, B</body>" gives six numbers and the title "A,
            // B". Fewer than seven parts means the page is not stats.
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length == 7) {
                try {
                    return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                                             Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                                             Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                                             fields[6].trim());
                } catch (NumberFormatException e) {
                    // not stats: falls through to -1
                }
            }
            // Reached when there are not seven fields or any of the first six is not an integer.
            errorCode = -1;
            return null;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // A zero code means the fetch succeeded, so onError is skipped.
        if (errorCode != 0) {
            listener.onError(source, errorCode);
        }
        // On failure the listener gets ListenerStats.empty() instead of null, so onResult never
        // has to check for null.
        listener.onResult(stats != null ? stats : ListenerStats.empty());
    }
}
