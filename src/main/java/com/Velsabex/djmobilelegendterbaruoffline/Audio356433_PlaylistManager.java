/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by an action string built from ACTION_PREFIX. Each step records its PlaylistStatus
 * both in a field and, through setStatus, in private shared preferences, so the static helpers can
 * read it from any ContextWrapper. Results go out as local broadcasts. EXPAND and SAVE work on the
 * static currentPlaylist, so a successful LOAD or a call to setCurrentPlaylist has to come first,
 * or they report an error. CANCEL is caught in onStartCommand on the main thread, which flags the
 * loader and expander while a request is still running.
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

public class Audio356433_PlaylistManager extends IntentService
{
    // Prefix of actions and broadcasts; without the trailing dot it also names the status preferences
    private static final String ACTION_PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.";
    /**
     * Prefix of every extra key read and written here, such as FILENAME, MAX_AGE_MILLISECS,
     * STATUS, PLAYLIST_ID and the four resource ids.
     */
    private static final String EXTRA_PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.";

    /**
     * Static, so it outlives each service instance; onHandleIntent replaces it only after a
     * successful load or expand, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch loader and expander on the main thread
     * while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent, and nothing in this class clears it, so it holds for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD intent with a max age of 0, which turns the staleness check off;
     * onHandleIntent falls back to 24 hours only when the extra is absent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD",
                null, context, Audio356433_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when loading succeeds and is recent enough, otherwise null
     * with the status set; a cancelled or failed loader returns null without a new status, so the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// Age is measured from now, read before load ran, and a negative age (timestamp
				// after now) also counts as stale. Example: maxAgeMillis 3600000, now 10000000 and
				// timestamp 5000000 give age 5000000, which is over the limit, so STALE and null.
				// A maxAgeMillis of 0 or less skips this test.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
						// This local shadows the static field, which onHandleIntent sets only
						// after ruling out a cancel.
						Playlist currentPlaylist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist here, before onHandleIntent sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(currentPlaylist);
						return currentPlaylist;
				}				
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status last stored by setStatus, from any context; with nothing stored it gives
     * UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX
                .length() - 1), MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            readStatus = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    public Audio356433_PlaylistManager() {
        super("Audio356433_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or
     * empty filename, or an IOException each end in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                this.broadcastManager.sendBroadcast(savedIntent);
                // Returning here keeps the success path from reaching the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and stores the name under the key STATUS; commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(ACTION_PREFIX.
                substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the name held in the status field at the time of the call, so callers set the error
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the stored status rather than this instance's field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
		super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader is told to cancel unless the status is SAVING, so a save under
     * way is left to finish; an active expander is cancelled in every case.
     */
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE requests to this
     * service never overlap.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            long maxAgeMillis;
            Playlist loadedPlaylist;
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 3600000L * 24); // 24 hours
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins: if the flag is set or the loader or expander was
                    // cancelled, the result is CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // A null result without a cancel: the broadcast carries the status
                        // loadPlaylist left, such as STALE or NOT_FOUND, or still LOADING if the
                        // loader failed without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
                        notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    } else if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only here, on success, so a failed load
                        // leaves the previous one for EXPAND and SAVE.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // A missing or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from the last successful load or expand, read
                // once into a local.
                Playlist expandablePlaylist = currentPlaylist;
                if (expandablePlaylist != null) {
                    int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                    String playlistId = expandablePlaylist.id;
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that names no string-array, 0
                    // included.
                    filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    loadedPlaylist = null;
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before expansion starts ends the request before any
                    // resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandablePlaylist.id);
                        return;
                    } else if (expandablePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(expandablePlaylist.id,
                                    expandablePlaylist.title);
							if (expander != null) {
								String[] filenames  = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's folder, flags,
								// website URL and extras.
								expander.folder = expandablePlaylist.folder;
								expander.flags = expandablePlaylist.flags;
								expander.websiteUrl = expandablePlaylist.websiteUrl;
								expander.extras = expandablePlaylist.extras;
								loadedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).
										build();
                            }
                        }
                    }
                    // A cancelled expander ends as CANCELLED_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (loadedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandablePlaylist);
                        if (loadedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and only when it was requested
                        // with a non-empty filename.
                        if (saveAfterExpand) {
                            savePlaylist(loadedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Setting SAVING first means onDestroy leaves the loader alone for the whole
                // request, even before savePlaylist sets it again.
                setStatus(PlaylistStatus.SAVING);
                Playlist savablePlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(savablePlaylist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker takes it, so CANCEL takes
     * effect while an earlier request is still being handled; the CANCEL intent is still passed on
     * to the queue, where onHandleIntent ignores it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
