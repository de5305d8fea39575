/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The current playlist is held in a static
 * field, so it stays in place across service instances and static callers can read it. Each phase
 * writes its PlaylistStatus both to a volatile field and to shared preferences, so other
 * components can query progress through loadStatus and its helpers. CANCEL intents are caught in
 * onStartCommand on the main thread, which flags the active loader or expander. onHandleIntent
 * checks those flags once its work returns.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio356428_PlaylistManager extends IntentService {
    // Extras use a prefix without the activity name
    private static final String EXTRA_PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.";

    /**
     * Set after each successful load or expand, and read by the EXPAND and SAVE handlers and by
     * the static accessors.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by a CANCEL intent and never reset in this class. Any later load or expand on the same
     * instance therefore ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio356428_PlaylistManager() {
        super("Audio356428_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        // MAX_AGE 0 turns off the staleness check in loadPlaylist, because isOutdated requires a
        // positive max age. Without this extra, the handler would default to one day (86,400,000
        // ms).
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio356428_PlaylistManager.class);

        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // The preferences file is named after the action prefix without its trailing dot.
        // loadStatus reads the same name, so both must derive it the same way.
        SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("STATUS", newStatus.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The broadcast carries whatever status is current when it is sent, so every caller sets
        // the failure status first.
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }

        // broadcaster is assigned in onCreate, which runs before any intent is handled.
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the data is
     * fresh. The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays at the caller's
     * LOADING after a cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before the load starts, so age is measured from when the request began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Nothing usable was loaded
                } else {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000, a timestamp 90,000,000 ms old is outdated,
                    // and so is a timestamp in the future (negative age). With maxAge 0, nothing
                    // is ever outdated.
                    boolean isOutdated = ((age < 0) || (age > maxAgeMillisecs)) && (maxAgeMillisecs > 0);

                    if (isOutdated) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about fresh playlists only, and before the handler's
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // A null playlist, a null or empty filename, or an IOException all skip the save. They end
        // below as ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                newStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return newStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A running or pending load is only flagged through
        // cancelMode, while an expander is cancelled outright.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // When the extra is absent, playlists older than one day are treated as stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    // Without a filename, no loader runs and the request ends right away.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation arrives from the main thread, so it is checked after loading. A
                // cancel wins even when a playlist was built, and that playlist is discarded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Playlist resultPlaylist = playlist;
                    if (resultPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast so receivers calling
                        // getCurrentPlaylist see it.
                        currentPlaylist = resultPlaylist;

                        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", resultPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader reported failure without throwing.
                    broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expanding works on the static current playlist, so an earlier load or expand
                // must have set it. Otherwise the request ends as ERROR_EXPANDING with neither id.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    // Each of the four ids is passed straight to getStringArray, with 0 when the
                    // extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes the empty check, so with the flag set it reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is copied from the unexpanded playlist; only the tracks
                                // come from the resource arrays.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.websiteUrl = unexpandedPlaylist.websiteUrl;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread while building, so
                    // this check comes before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        Playlist resultPlaylist = playlist;
                        if (resultPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = resultPlaylist;

                            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", resultPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread and then sets its own SAVING and
                        // SAVED or ERROR_SAVING status after EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again and turns a null current playlist into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On the worker thread a CANCEL would only be seen after the current request finished,
            // so it is acted on here, on the main thread.
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service also leads to onDestroy, which repeats the cancellation of
                // any active expander.
                stopSelf();
            }
        }

        // The superclass call still queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
