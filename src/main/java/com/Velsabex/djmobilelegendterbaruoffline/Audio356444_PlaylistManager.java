/*
 * Runs playlist work on a background queue: loading a playlist file, expanding the loaded playlist
 * with tracks from string-array resources, and saving it back to a file. Each job first records
 * its progress as a PlaylistStatus, both in a field and in shared preferences, so the static query
 * methods can read it from any context. Results are sent as local broadcasts carrying the
 * filename, playlist id or status name. The loaded playlist is kept in a static field, so expand
 * and save jobs need an earlier successful load. Cancellation arrives through onStartCommand and
 * sets flags that the queued job checks after its work returns.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Velsabex.djmobilelegendterbaruoffline.Playlist.PlaylistExpander;
import com.Velsabex.djmobilelegendterbaruoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio356444_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read by the job running on the IntentService
     * worker thread, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader are replaced by each new job and kept in fields so onStartCommand
     * and onDestroy can cancel the one in progress.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Static, so the playlist outlives this service instance and is shared with the static getter
     * and setter; EXPAND and SAVE read whatever it holds when they run.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts and onDestroy use it
     * without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio356444_PlaylistManager() {
        super("Audio356444_PlaylistManager");
    }

    /**
     * Sends the ERROR broadcast, always with the current status name so receivers can tell which
     * failure (for example NOT_FOUND or CANCELLED_LOADING) occurred; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The intent targets this service explicitly; onHandleIntent recognises it by the same prefix
     * plus "action.LOAD".
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio356444_PlaylistManager.class);
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 loads the playlist regardless of its age
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Shared by every action and broadcast name; the trailing dot is removed to form the shared
     * preferences file name.
     */
    public static String getActionPrefix() {
        return "com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.";
    }

    /**
     * The three status queries read the persisted status, so they reflect the last setStatus call
     * of any service instance, or UNKNOWN if none was ever written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio356444_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = Audio356444_PlaylistManager.readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = Audio356444_PlaylistManager.readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the built playlist only when loading finishes without cancellation or failure and
     * the file is fresh enough; every other path returns null, with the reason left in the status
     * (STALE, NOT_FOUND or ERROR_LOADING). A cancelled or failed load sets no status here, leaving
     * LOADING for the caller to overwrite.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the file's
                // measured age.
                long currentMs = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with the default max age of 86400000 ms (24 hours), a file stamped
                    // 25 hours ago has an age of 90000000 ms, exceeds the limit, becomes STALE,
                    // and the method returns null.
                    long age = currentMs - this.loader.timestamp;
                    // Playlists older than the max age (or dated in the future) are stale
                    if (maxAgeInMs > 0 && (age < 0 || age > maxAgeInMs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.buildPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The stored string must be a PlaylistStatus constant name, which setStatus guarantees;
     * valueOf turns it back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The name is the action prefix minus its last character, the trailing dot, giving the
        // same file that setStatus writes to; mode 0 is private mode.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Rejects a null playlist or a null or empty filename before any file work, reporting
     * ERROR_SAVING with the filename (which may be null) in the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            } else {
                try {
                    this.loader.save(this, filename);
                    // SAVED is recorded before the PLAYLIST_SAVED broadcast, so receivers that
                    // query the status see the finished state.
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }

            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio356444_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Writes both the volatile field and the preference, so instance code and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        this.status = playlistStatus;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled on destroy except during SAVING, so a save
        // already under way is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;

        if (intent != null) {
            String action = intent.getAction();
            // LOAD: sets LOADING first, so isLoadingOrExpanding reports true for the whole job.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default max age is 86400000 ms, that is 24 hours.
                long maxAgeInMs = intent.getLongExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeInMs);
                    // Cancellation is checked before the playlist result, so a cancelled job
                    // reports CANCELLED_LOADING even if a playlist was built.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled()
                            || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getLoadedPlaylist get the new one.
                        loadedPlaylist = playlist;
                        broadcast.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND needs an earlier successful load; with no loaded playlist it reports
                // ERROR_EXPANDING with neither filename nor id.
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist current = loadedPlaylist;
                if (current != null) {
                    String playListID = current.id;
                    // The caller must supply all four array resource ids, because each one is
                    // passed to getStringArray.
                    int filesResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off whatever the SAVE_AFTER_EXPANDING extra
                    // says.
                    boolean save = ("".equals(filename) ? false
                            : intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist playlist;
                    // A cancel received before expansion starts ends the job at once with
                    // CANCELLED_EXPANDING and the current playlist id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else if (current != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new PlaylistExpander(current.id, current.title);
                            if (this.expander != null) {
                                PlaylistExpander expander = this.expander;
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the author, image, description and
                                // extras of the loaded one; only the tracks are added from
                                // resources.
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.description = current.description;
                                expander.extras = current.extras;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Expander cancellation takes precedence over a built result, as in the load
                    // path.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playListID);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs only after the EXPANDED status and broadcast, so the save
                        // then moves the status on to SAVING and SAVED or ERROR_SAVING.
                        if (save) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playListID);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                String filename = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME");
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(loadedPlaylist, filename);
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            // Cancellation is handled here because onHandleIntent runs queued, one intent at a time
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // The flag is read by the job now running, or by the next queued one, after its
                // current step returns.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // still running or pending.
                this.stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on to the queue; onHandleIntent matches
        // no branch for CANCEL and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
