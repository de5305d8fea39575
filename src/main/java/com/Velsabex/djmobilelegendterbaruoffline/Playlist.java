/*
 * Holds an ordered list of AudioItem tracks, a current index and the repeat and shuffle modes that
 * advance() and previous() use to move that index. PlaylistExpander collects tracks, either from
 * string-array resources or by fetching each rss entry as an M3U list on a worker thread, and
 * build() turns them into a Playlist. PlaylistLoader writes every field and track to a private
 * JSON file and reads it back into a new Playlist. Both helpers keep volatile started, running and
 * failed flags so another thread can poll and cancel their work.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen, the current track and the repeat and shuffle modes. Built by
 * PlaylistExpander, stored and read back by PlaylistLoader.
 */
public class Playlist {

    /**
     * advance() and previous() test only for ALL_TRACKS, so OFF and ONE_TRACK both leave the index
     * unchanged at the ends of the playing order.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * SHUFFLE takes effect only once shuffle() has built an order covering every track; until then
     * list order is used.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * Like the other modes it is saved by name() and restored with valueOf, so renaming a constant
     * makes stored playlists fail to load.
     */
    public enum LoadMode {AUTOMATIC}

    /**
     * Passed to advance(), which does not branch on it.
     */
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
    /**
     * Neither written by save() nor read by load(), so a loaded playlist starts at Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * These strings are copied from the expander by build() and kept in the JSON file under keys
     * of the same name.
     */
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

    /**
     * Filled only by PlaylistExpander.build() and PlaylistLoader.fromJson; nothing here adds or
     * removes tracks later, which keeps shuffle()'s order in step with the list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Item indexes in the playing order that shuffle() sets.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * Stays -1 after build() and load, so a caller must set it before getCurrentItem() returns a
     * track.
     */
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

    /**
     * No range check: an out-of-range index makes getCurrentItem() and getUri return null, and
     * advance() then treats it like -1.
     */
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

    /**
     * Returns the first position whose item AudioItem.areSame pairs with the argument, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first match wins when URIs repeat; a null uri always gives -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives the tracks a random playing order, which advance() and previous() follow under
     * SHUFFLE, with the current track first. The tracks keep their list positions.
     */
    public void shuffle() {
        // Rebuilding from scratch on each call keeps exactly one entry per track.
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out here so it can be put back at the front after
            // shuffling.
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With no valid current track nothing was left out, so the order already holds every
        // index. Example: 4 tracks, current 2, shuffled rest [3, 0, 1] gives [2, 3, 0, 1].
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    /**
     * The shuffled order under SHUFFLE once shuffle() has run, otherwise list order.
     */
    private List<Integer> playingOrder() {
        // The size test falls back to list order when shuffle() has never run and the order is
        // empty; an empty playlist gets the empty order, which has the same effect.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (order.size() == items.size())) {
            return order;
        }
        List<Integer> inList = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            inList.add(i);
        }
        return inList;
    }

    /**
     * Moves the current track back in the playing order; before the first it wraps to the last
     * only under ALL_TRACKS, otherwise the index stays. Plays nothing.
     */
    public void previous() {
        List<Integer> playing = playingOrder();
        // indexOf gives -1 when no track is current or currentIndex is out of range.
        int position = playing.indexOf(currentIndex);
        // Example under SHUFFLE with order [2, 3, 0, 1] and current 0: position 2, so current
        // becomes 3. From position 0 or -1 only ALL_TRACKS moves it, to the last entry of the
        // playing order.
        if (position > 0) {
            currentIndex = playing.get(position - 1);
        } else if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
            currentIndex = playing.get(items.size() - 1);
        }
    }

    /**
     * Moves the current track on in the playing order; after the last it wraps to the first only
     * under ALL_TRACKS, otherwise the index stays. Plays nothing.
     */
    public void advance(AdvanceReason reason) {
        List<Integer> playing = playingOrder();
        // A position of -1, meaning no current track, is below size - 1, so the first entry of the
        // playing order becomes current.
        int position = playing.indexOf(currentIndex);
        // Example with 3 tracks in list order: current 1 sits at position 1, below 2, so it
        // becomes 2; from 2 only ALL_TRACKS moves it, back to 0. An empty playlist never changes
        // the index.
        if (position < items.size() - 1) {
            currentIndex = playing.get(position + 1);
        } else if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
            currentIndex = playing.get(0);
        }
    }

    /**
     * Same logical playlist: same id, not necessarily the same instance.
     */
    public boolean matches(Playlist other) {
        // Two null ids also match.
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
        // Stops at the first entry exactly equal to "rss"; case matters.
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
         * Without it, build() takes the folder from the simple class name in playlistId.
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

        /**
         * Collected by withResources and addTracks; build() copies them into each playlist it
         * makes.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because addTracks writes these flags on the worker thread while the main thread
         * polls isPending, isRunning and isCancelled.
         */
        private volatile boolean started = false;
        private volatile boolean running = false;
        private volatile boolean cancelled = false;
        private volatile boolean failed = false;

        public PlaylistExpander(Context context) {
        }

        /**
         * Expander of a playlist manager, seeded from the unexpanded playlist.
         */
        public PlaylistExpander(String id, String title) {
            playlistId = id;
            this.title = title;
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
            // The titles, descriptions and types arrays need at least as many entries as files, or
            // this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                // The type string becomes a source through AudioItem.Source.fromType; rss entries
                // are added as they are, without fetching.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        /**
         * Runs on the playlist manager's worker thread and blocks: each "rss" entry is fetched and
         * every entry of its M3U text becomes a url track (titled by its #EXTINF line if any), the
         * other entries become tracks as they are. Stops when cancelled; a failed fetch makes
         * build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work so isPending() turns false at once and stays false.
            started = true;
            running = true;
            try {
                // Cancel is checked between entries; tracks added before it stay, and build()
                // still returns them.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    if ("rss".equals(types[i])) {
                        addFeed(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Cleared on every exit, the exception paths included, so isRunning() is false
                // once addTracks returns.
                running = false;
            }
            return this;
        }

        private void addFeed(String feedUrl, String feedTitle, String description) throws IOException {
            URL url = new URL(feedUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Any status other than 200 becomes an IOException and so fails the whole
                // expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " from " + feedUrl);
                }
                // The feed text is decoded as UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                String line;
                // Cancel is also checked per line, so a long feed stops at the next line read;
                // entries already added stay.
                while (((line = reader.readLine()) != null) && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        // The title is the text after the first comma, e.g. "#EXTINF:215,Artist -
                        // Song" gives "Artist - Song"; without a comma it is null and the feed
                        // title is used.
                        entryTitle = (line.indexOf(',') >= 0) ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // Relative entries resolve against the feed URL, e.g. "a.mp3" in a feed at
                        // .../list/feed.m3u becomes .../list/a.mp3; a line that forms no valid URL
                        // throws MalformedURLException, an IOException, and fails the expansion.
                        items.add(new AudioItem(new URL(url, line).toString(), (entryTitle != null) ? entryTitle : feedTitle,
                                                description, AudioItem.Source.URL));
                        // Reset so an #EXTINF title names only the entry right after it.
                        entryTitle = null;
                    }
                }
            } finally {
                // Runs on success, failure and cancel alike.
                connection.disconnect();
            }
        }

        /**
         * Thread-safe; called on the main thread while addTracks runs.
         */
        public void cancel() {
            // Takes effect at the next entry or feed line; build() afterwards returns what was
            // added so far.
            cancelled = true;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The playlist with the tracks added so far; null if addTracks failed.
         */
        public Playlist build() {
            // A failed expansion yields no partial playlist.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.folder = folder;
            // Folder precedence is the explicit folder, then the storageKey text before its first
            // '/', then the simple class name in playlistId. Example: playlistId "pkg.Audio356431"
            // gives "Audio356431"; an id without '.' is used whole, since lastIndexOf returns -1.
            if ((folder == null) && (storageKey != null) && (storageKey.indexOf('/') >= 0)) {
                playlist.folder = storageKey.substring(0, storageKey.indexOf('/'));
            } else if ((folder == null) && (playlistId != null)) {
                // The assets live in a folder named after the owner screen, whose class name is the id.
                playlist.folder = playlistId.substring(playlistId.lastIndexOf('.') + 1);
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
            // The playlist gets its own list holding the same AudioItem objects, with no track
            // current.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files.
     */
    public static class PlaylistLoader {

        public enum CancelMode {CANCEL}

        /**
         * The main thread sets CANCEL to abort a load.
         */
        public volatile CancelMode cancelMode = null;
        /**
         * When the loaded or saved file was written, in epoch ms.
         */
        public long timestamp;

        /**
         * Needed by save(); the no-argument constructor leaves it null and is meant for load().
         */
        private final Playlist playlist;
        /**
         * Set only by a load that finishes without cancel; null before that.
         */
        private Playlist loaded;
        /**
         * Volatile so a thread other than the one running load or save sees their latest values.
         */
        private volatile boolean started = false;
        private volatile boolean running = false;
        private volatile boolean failed = false;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A cancelled load keeps nothing.
         */
        public void load(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                // openFileInput throws FileNotFoundException when the file is missing, which is
                // passed on below without marking failure.
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                StringBuilder text = new StringBuilder();
                try {
                    String line;
                    // Checked per line, so a cancel stops reading at the next line.
                    while (((line = reader.readLine()) != null) && !isCancelled()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // A cancelled load returns normally with loaded and timestamp unchanged; callers
                // tell it apart by isCancelled().
                if (!isCancelled()) {
                    loaded = fromJson(new JSONObject(text.toString()));
                    timestamp = context.getFileStreamPath(fileName).lastModified();
                }
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                failed = true;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        /**
         * The playlist read by load, no track current.
         */
        public Playlist buildPlaylist(Context context) {
            // Returns the same instance on each call, so changes made to it show in later calls.
            return loaded;
        }

        private static Playlist fromJson(JSONObject data) throws JSONException {
            Playlist result = new Playlist();
            // optString with a null fallback turns absent keys into null, which matches save(),
            // where null values are left out.
            result.id = data.optString("id", null);
            result.title = data.optString("title", null);
            result.folder = data.optString("folder", null);
            // The three modes, the items array and each item's source are required: getString and
            // getJSONArray throw JSONException when they are missing.
            result.loadMode = LoadMode.valueOf(data.getString("loadMode"));
            result.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
            result.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
            result.description = data.optString("description", null);
            result.author = data.optString("author", null);
            result.imageUrl = data.optString("imageUrl", null);
            result.websiteUrl = data.optString("websiteUrl", null);
            result.extras = data.optString("extras", null);
            result.flags = data.optString("flags", null);
            result.options = data.optString("options", null);
            result.metadata = data.optString("metadata", null);
            result.properties = data.optString("properties", null);
            result.attributes = data.optString("attributes", null);
            result.baseName = data.optString("baseName", null);
            result.fileType = data.optString("fileType", null);
            result.version = data.optString("version", null);
            result.category = data.optString("category", null);
            result.created = data.optString("created", null);
            result.modified = data.optString("modified", null);
            result.copyright = data.optString("copyright", null);
            result.genre = data.optString("genre", null);
            JSONArray items = data.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                                               entry.optString("description", null),
                                               AudioItem.Source.valueOf(entry.getString("source")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                item.genre = entry.optString("genre", null);
                result.items.add(item);
            }
            return result;
        }

        /**
         * Writes the playlist given to the constructor as JSON.
         */
        public void save(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are absent from
                // the file.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("loadMode", playlist.loadMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("websiteUrl", playlist.websiteUrl);
                json.put("extras", playlist.extras);
                json.put("flags", playlist.flags);
                json.put("options", playlist.options);
                json.put("metadata", playlist.metadata);
                json.put("properties", playlist.properties);
                json.put("attributes", playlist.attributes);
                json.put("baseName", playlist.baseName);
                json.put("fileType", playlist.fileType);
                json.put("version", playlist.version);
                json.put("category", playlist.category);
                json.put("created", playlist.created);
                json.put("modified", playlist.modified);
                json.put("copyright", playlist.copyright);
                json.put("genre", playlist.genre);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("source", item.source.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("genre", item.genre);
                    items.put(entry);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Read back from the file so it matches what load() reports for the same file.
                timestamp = context.getFileStreamPath(fileName).lastModified();
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        /**
         * Only CANCEL counts; null means not cancelled.
         */
        public boolean isCancelled() {
            return (cancelMode == CancelMode.CANCEL);
        }

        /**
         * True after an error other than a missing file or a cancel.
         */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }
    }
}
