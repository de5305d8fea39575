/*
 * Holds one snapshot of stream listener counts, bitrate and song title. The int fields are public
 * and can change after construction; the title cannot.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * A live stream's listener statistics as its SHOUTcast server reports them in 7.html.
 */
public class ListenerStats {

    /**
     * Built once so that empty() always returns the same object, which identity checks against it
     * rely on; writing its public fields would change it for every caller.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server's source is connected. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    /** Arguments in the order of the 7.html fields. */
    ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no stats" instance; screens compare with it by identity.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
