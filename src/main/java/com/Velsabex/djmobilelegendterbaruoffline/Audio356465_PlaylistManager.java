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

/**
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread. Each
 * step's status is persisted to SharedPreferences and results are broadcast locally.
 */
public class  Audio356465_PlaylistManager extends IntentService {
  //----------------------------------------------------------------------------
  // Constants
  //----------------------------------------------------------------------------
  private static final String PACKAGE_NAME = "com.Velsabex.djmobilelegendterbaruoffline";
  /** Name of the SharedPreferences file holding the sticky status. */
  private static final String PREFS_NAME = PACKAGE_NAME + ".Audio356465.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /** Default maximum playlist age: one day. */
  private static final long MAX_AGE_MILLISECS = 86400000L;

  /**
   * Every action and broadcast name in this class starts with this prefix, so receivers filter on
   * the full prefixed strings.
   */
  public static String getActionPrefix() {
    return PACKAGE_NAME + ".Audio356465.PlaylistManager.";
  }
  /** Load a playlist on a background thread. */
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  /**
   * Expand current playlist on a background thread. Needs extras:
   * <ul>
   * <li>EXTRA_FILES_RES_ID
   * <li>EXTRA_TITLES_RES_ID
   * <li>EXTRA_DESCRIPTIONS_RES_ID
   * <li>EXTRA_TRACK_TYPES_RES_ID
   * </ul>
   * Optional extras:
   * <ul>
   * <li>EXTRA_FILENAME: if EXTRA_SAVE_AFTER_EXPANDING is true
   * </ul>
   */
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  /**
   * Save the current playlist on a background thread. Needs extras:
   * <ul>
   * <li>EXTRA_FILENAME
   * </ul>
   */
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  /** Cancel loading or expanding a playlist. */
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

  //----------------------------------------------------------------------------
  // Static methods
  //----------------------------------------------------------------------------

  /* Builds an intent that loads the given playlist file without an age limit. */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null,
      context, Audio356465_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent would apply
    // the one-day default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  /**
   * Loads the playlist from the given file. Returns null if the file is
   * missing, unreadable or older than maxAge (when maxAge is positive).
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    // Each load starts a fresh loader, so onDestroy and cancellation act on the most recent read
    // or write.
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore == null) {
      return playlist;
    }
    try {
      long epoch = System.currentTimeMillis();
      playlistStore.load(this, filename);
      if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
        long age = epoch - playlistStore.timestamp;
        // The age limit applies only when maxAge is positive. A negative age means the file's
        // timestamp is later than now, and that also counts as stale. For example, with maxAge
        // 86400000 a file written 90000000 ms ago is STALE and no playlist is returned.
        if (maxAge > 0L && (age < 0L || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
        }
        else {
          playlist = playlistStore.buildPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  /** Read a sticky status saved to SharedPreferences. */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Callers see UNKNOWN until some instance has stored a status.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
    PREFS_NAME,
      Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      // The stored string must be the name of a PlaylistStatus constant; valueOf throws
      // IllegalArgumentException for any other value. setStatus only ever writes such names.
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
        PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  /* Sets the reference to the current playlist. */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  /* Returns reference to the current playlist. */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /** Whether the saved status says a playlist is being expanded. */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // Reads the persisted value, so the answer reflects the last setStatus from any service
    // instance, even after the service has stopped.
    return status == PlaylistStatus.EXPANDING;
  }
  /** Whether the saved status says a playlist is being loaded or expanded. */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  /** Whether the saved status says a playlist is being saved or expanded. */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  //----------------------------------------------------------------------------
  // Public instance methods
  //----------------------------------------------------------------------------
  public Audio356465_PlaylistManager() {
    super("Audio356465_PlaylistManager");
  }
  /* Obtain the local broadcaster used to report results. */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  /* Cancel any work still in progress. */
  @Override
  public void onDestroy() {
    // When the status is SAVING, the store is not switched to CANCEL, so a write already under way
    // is left to finish when the service is destroyed.
    if (this.status != PlaylistStatus.SAVING && this.playlistStore != null &&
      (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
      playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    }
    if (this.expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  /* Load, expand or save a playlist. */
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist = null;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is absent. createLoadIntent always sets
        // it to 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          playlist = loadPlaylist(filename, maxAge);
          // Make a quick escape if we've stopped loading or expanding
          // while loading or expanding was in progress.
          if (this.cancelled
            || (this.playlistStore != null &&  this.playlistStore.isCancelled())
            || (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Only a successful, uncancelled load replaces the shared current playlist.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcast);
            }
          }
          else {
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
            // stays LOADING when the loader reported failure without throwing.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Resources resources;
        Playlist currentPlaylist = Audio356465_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String currentPlaylistId = currentPlaylist.id;
        // All four resource IDs are required. The default 0 is not a valid resource ID, so
        // getStringArray fails on it.
        int filesResId =
          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId =
          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId =
          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId =
          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename gets past this check. savePlaylist then rejects it and reports
        // ERROR_SAVING after the expansion has succeeded.
        boolean saveAfterExpanding =
        !"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        }
        else if (currentPlaylist == null
          || (resources = getResources()) == null) {
          playlist = null;
        }
        else {
          // The expander is kept in a field so that onStartCommand and onDestroy can cancel it
          // while tracks are being added.
          expander =
            new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
          if (expander == null) {
            playlist = null;
          }
          else {
            // Build audio files from resources.
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            //Copy properties from original to expanded playlist.
            expander.description = currentPlaylist.description;
            expander.category = currentPlaylist.category;
            expander.created = currentPlaylist.created;
            expander.modified = currentPlaylist.modified;
            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
        // Make a quick escape if we've stopped expanding while expanding
        // was in progress.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
        else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the playlist from before expansion, because currentPlaylist is
          // only replaced below.
          AudioService.onPlaylistExpanded(currentPlaylist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Audio356465_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // SAVING is set before the write so that onDestroy does not abort it.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        playlist = currentPlaylist;
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand().
      }
    }
  }
  /** Handle cancellation immediately; other intents are queued. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // This runs on the main thread while onHandleIntent runs on the worker thread, which is why
      // the shared fields are volatile. Cancelling here reaches a read or expansion that is
      // already running, instead of waiting behind it in the queue.
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.playlistStore != null) {
          playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null) {
          expander.cancel();
        }
        // IntentService quits its worker looper when it is destroyed, so intents still queued
        // behind the current one are dropped.
        stopSelf();
      }
    }
    //The superclass queues the intent for onHandleIntent
    return super.onStartCommand(intent, flags, startId);
  }
  //----------------------------------------------------------------------------
  // Private instance methods
  //----------------------------------------------------------------------------
  /**
   * Write a playlist to the given file and broadcast the result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  /** Record a sticky status to SharedPreferences. */
  private void setStatus(PlaylistStatus status) {
    // The field is set first because broadcastError reads this.status for its STATUS extra.
    this.status = status;
    // Persist the status so that readStatus() can report it.
    SharedPreferences prefs = getSharedPreferences(
    PREFS_NAME,
      Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_STATUS, status.name());
        // commit() blocks until the write is done, which is acceptable on the IntentService worker
        // thread.
        editor.commit();  // OK if not successful
      }
    }
  }
  /**
   * The STATUS extra is always present. The filename and playlist ID are added only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  //----------------------------------------------------------------------------
  // Private instance variables
  //----------------------------------------------------------------------------
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, so once a cancel arrives every later intent handled by this instance
   * takes the cancelled path.
   */
  private volatile boolean cancelled;
  /** Asynchronous messaging service to loosely couple activities/fragments. */
  private LocalBroadcastManager broadcaster;
  /** State of an action requiring asynchronous execution. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it is shared by every service instance and by callers, and it outlives the service.
   */
  private static Playlist currentPlaylist;
}
