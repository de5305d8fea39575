package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Tags read from an audio file; a null TrackInfo means the file gave none.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
