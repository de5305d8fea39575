package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen, the current track and the repeat and shuffle modes. Built by
 * PlaylistExpander, stored and read back by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum LoadMode {AUTOMATIC}

    public enum AdvanceReason {MANUAL}

    /**
     * The owner activity's class name; AudioService reopens that screen from its notification.
     */
    public String id;
    public String title;
    /**
     * Asset sub-folder of the tracks; null or "" is the assets root.
     */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String description;
    public String author;
    public String imageUrl;
    public String websiteUrl;
    public String extras;
    public String flags;
    public String options;
    public String metadata;
    public String properties;
    public String attributes;
    public String baseName;
    public String fileType;
    public String version;
    public String category;
    public String created;
    public String modified;
    public String copyright;
    public String genre;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    /**
     * -1 while no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return (index == currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return ((item != null) ? item.uri : null);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the tracks in a random order, which is then the playing order. The current track stays
     * current and moves to the top, so all the others follow it.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        if (current != null) {
            items.remove(currentIndex);
        }
        Collections.shuffle(items);
        if (current != null) {
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * Moves the current track back; before the first it wraps to the last only under ALL_TRACKS,
     * otherwise the index stays. Plays nothing.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves the current track on in list order (the shuffled order after shuffle()); after the
     * last it wraps to the first only under ALL_TRACKS, otherwise the index stays. Plays nothing.
     */
    public void advance(AdvanceReason reason) {
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /**
     * Same logical playlist: same id, not necessarily the same instance.
     */
    public boolean matches(Playlist other) {
        return (other != null) && ((id != null) ? id.equals(other.id) : (other.id == null));
    }

    /**
     * Same instance, so both share one order.
     */
    public boolean isEqualTo(Object other) {
        return (this == other);
    }

    /**
     * Called before playlists are compared; nothing needs preparing.
     */
    public static void prepare() {
    }

    /**
     * True if any track type is a remote feed ("rss"), which only the playlist manager can expand;
     * otherwise the playlist is built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if ("rss".equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds playlists: on a screen from the four track arrays, in a playlist manager by
     * expanding the tracks on its worker thread.
     */
    public static class PlaylistExpander {

        /**
         * e.g. "Audio356428/playlist_825796_417767_356428"; its first part is the asset folder.
         */
        public String storageKey;
        /**
         * Becomes the playlist's id.
         */
        public String playlistId;
        public String title;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String folder;
        public String description;
        public String author;
        public String imageUrl;
        public String websiteUrl;
        public String extras;
        public String flags;
        public String options;
        public String metadata;
        public String properties;
        public String attributes;
        public String baseName;
        public String fileType;
        public String version;
        public String category;
        public String created;
        public String modified;
        public String copyright;
        public String genre;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        /**
         * Adds one track per entry of the four equally long arrays; no network.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.folder = folder;
            if ((folder == null) && (storageKey != null) && (storageKey.indexOf('/') >= 0)) {
                playlist.folder = storageKey.substring(0, storageKey.indexOf('/'));
            }
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.websiteUrl = websiteUrl;
            playlist.extras = extras;
            playlist.flags = flags;
            playlist.options = options;
            playlist.metadata = metadata;
            playlist.properties = properties;
            playlist.attributes = attributes;
            playlist.baseName = baseName;
            playlist.fileType = fileType;
            playlist.version = version;
            playlist.category = category;
            playlist.created = created;
            playlist.modified = modified;
            playlist.copyright = copyright;
            playlist.genre = genre;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files.
     */
    public static class PlaylistLoader {
    }
}
