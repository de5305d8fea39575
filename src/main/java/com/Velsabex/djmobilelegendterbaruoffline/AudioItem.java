/*
 * Describes one playable track: its uri, display text, tag fields and kind. The uri is the only
 * field used for identity. The kind and uri decide whether a track counts as remote or
 * downloadable. Items travel between components as Parcelables, written and read back field by
 * field in a fixed order.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is the asset file name (relative to the playlist's folder), a URL
 * or a path; it is also the track's key in the cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Track kind, from the track-type vocabulary: asset, url (remote file), stream (live).
     */
    public enum Source {
        ASSET, URL, STREAM;

        public boolean isLive() {
            return (this == STREAM);
        }

        /**
         * Only the exact strings "asset" and "stream" are recognised; anything else, including
         * null or "Asset", maps to URL.
         */
        static Source fromType(String type) {
            if ("asset".equals(type)) {
                return ASSET;
            }
            return ("stream".equals(type) ? STREAM : URL);
        }
    }

    /**
     * Its uri is null, so isSameAs returns false for it against every item, including itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The shared placeholder item; it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null on the left yields false instead of throwing; null on the right is handled by
        // isSameAs.
        return (a != null) && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Compares uri alone, so two items with different titles but the same uri are the same
        // track; a null uri is never the same as anything.
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return (source == Source.ASSET);
    }

    /**
     * True for http(s) uris, which sharing appends to the text.
     */
    public boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True for remote files the cache may download; live streams are not.
     */
    public boolean isDownloadable() {
        // A null source also makes the item not downloadable.
        return isRemote() && (source != null) && !source.isLive();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel exactly; adding a
        // field means adding it at the same place in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum is sent by name, e.g. URL as "URL", and null stays null.
        out.writeString((source != null) ? source.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String source = in.readString();
            // Source.valueOf throws IllegalArgumentException for a name that is not one of the
            // enum constants.
            AudioItem item = new AudioItem(uri, title, description, (source != null) ? Source.valueOf(source) : null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
