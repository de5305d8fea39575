/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the resulting playlist in a static field that other components share. Each step's
 * outcome is recorded as a PlaylistStatus, both in a field and in shared preferences. That lets
 * static helpers check progress from any Context. Results go out as local broadcasts that carry a
 * file name, a playlist id or a status. A CANCEL intent is intercepted in onStartCommand on the
 * calling thread: it flags the running loader or expander and stops the service, while
 * onHandleIntent checks those flags after each long step.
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

public class Audio356431_PlaylistManager extends IntentService
{
  /**
   * Last playlist loaded or expanded, and the input for EXPAND and SAVE. It is static, so it
   * outlives a service instance. It is set after a successful LOAD or EXPAND, and from outside
   * through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Loader for the operation in progress, with a new one for each load or save. It is volatile
   * because onStartCommand and onDestroy read it on the main thread to cancel work running on the
   * worker thread.
   */
  private volatile Playlist.PlaylistLoader storage;
  /**
   * In-memory copy of the status last written by updateStatus. broadcastError and the not-loaded
   * broadcast report it, and onDestroy uses it to leave a save in progress alone.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Expander created for each EXPAND request; onStartCommand or onDestroy cancels it while it is
   * running or pending.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Obtained in onCreate, which the service framework runs before any intent is handled, so every
   * broadcast below can rely on it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL intent and never cleared in this class. After a cancel, every later LOAD or
   * EXPAND handled by the same instance takes its cancelled path.
   */
  private volatile boolean cancelRequested;

  public Audio356431_PlaylistManager()
  {
    super("Audio356431_PlaylistManager");
  }

  /**
   * Builds a LOAD request for the given file. The age extra is 0, which turns off the staleness
   * check in loadPlaylist; an intent without that extra gets 86400000 ms instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.action.LOAD", null, context, Audio356431_PlaylistManager.class);
    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Reads fileName through a fresh loader and returns the built playlist. It returns null when the
   * load was cancelled, failed, was too old, found no file or raised an IOException. Only the
   * stale, success and exception paths change the status; on cancel or failure the caller's
   * LOADING stays in place.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.storage = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.storage;
    Playlist playlist = null;
    if (loader != null)
    {
      try
      {
        // Taken before loading, so the age is measured against the moment the request began.
        long now = System.currentTimeMillis();
        this.storage.load(this, fileName);
        if ((!this.storage.isCancelled()) && (!this.storage.hasFailed()))
        {
          // A positive maximum age rejects stored playlists that are too old
          long age = now - this.storage.timestamp;
          // A timestamp ahead of now gives a negative age and is rejected as well. Example: with
          // maxAge 1000 and timestamp now-1500, age is 1500, so the status becomes STALE and null
          // is returned; maxAge 0 skips the test.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            updateStatus(PlaylistStatus.STALE);
            return null;
          }
          // The status becomes FRESH and AudioService is told before the caller stores the
          // playlist in currentPlaylist and broadcasts it.
          playlist = this.storage.buildPlaylist(this);
          updateStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to be
        // reported as NOT_FOUND rather than ERROR_LOADING.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status persisted by updateStatus, so any Context can check progress without a
   * reference to the service; it is UNKNOWN when nothing was ever written. The stored text must be
   * a PlaylistStatus constant name, since valueOf accepts nothing else.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager", 0);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * Common prefix of the action and broadcast strings used here. The extra keys use a different
   * prefix without the Audio356431 part, so it does not match them.
   */
  public static String getActionPrefix()
  {
    return "com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.";
  }

  /**
   * Replaces the shared playlist that EXPAND and SAVE read, taking effect for the next request
   * handled.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Saves through a new loader built from the playlist and broadcasts PLAYLIST_SAVED with the file
   * name on success. A null playlist, a null or empty name, or an IOException all end in
   * ERROR_SAVING and an error broadcast, whose file name may be null.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // SAVING is set before the loader replaces storage, so a concurrent onDestroy leaves this
      // save running rather than cancelling it.
      updateStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistLoader(playlist);
      if (this.storage == null)
        return;
      try
      {
        this.storage.save(this, fileName);
        updateStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached both for rejected input and after an IOException from save.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Updates the field and the shared preferences entry that readStatus reads. commit blocks until
   * the value is written, so the persisted status is in place before the broadcasts that follow.
   */
  private void updateStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the ERROR broadcast with the current status as its reason, so callers must set the
   * specific status first. The file name and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the persisted value rather than the field, so they reflect the latest
   * updateStatus of whichever instance wrote last.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader still running or pending is told to cancel unless a save is in progress, which lets
    // a save finish. The expander is cancelled whenever it is running or pending.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isRunning()) || (this.storage.isPending())))
      this.storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      // Requests arrive here one at a time on the IntentService worker thread. A CANCEL intent
      // also reaches this method, but it matches no branch and does nothing.
      String action = intent.getAction();
      if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is written first, and it remains if loadPlaylist returns null after the loader
        // reports failure.
        updateStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME");
        // A missing age extra means 86400000 ms; a value of 0 or less disables the age check.
        long maxAgeMillis = intent.getLongExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
          // A cancel can arrive while loadPlaylist runs, so all three cancel signals are checked
          // before any result is published.
          if ((!this.cancelRequested) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loaded != null)
            {
              if (loaded != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The playlist becomes current only after a load that was not cancelled.
                currentPlaylist = loaded;
                loadedIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // Reached with a null result. The status carried tells receivers why: STALE,
            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported failure.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          // The load was cancelled, so any result is dropped and currentPlaylist keeps its
          // previous value.
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A null or empty file name is rejected without creating a loader.
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND works on the current playlist and needs all four array resource ids; a missing id
        // extra defaults to 0.
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          int filesResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME");
          // Saving after expanding needs the flag and a name that is not empty. A null name passes
          // this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expanded;
          // A cancel that came before expansion starts skips the work entirely.
          if (this.cancelRequested)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            expanded = null;
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The new expander takes the source's id and title and copies its options, extras,
              // flags and metadata, so only the added tracks differ. The four resource arrays are
              // passed together to addTracks.
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.options = source.options;
                this.expander.extras = source.extras;
                this.expander.flags = source.flags;
                this.expander.metadata = source.metadata;
                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Checked after build, so a cancel during expansion discards the result even if build
          // returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified with the source playlist before currentPlaylist switches to
            // the expanded one.
            AudioService.onPlaylistExpanded(source);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // The save runs inline on this worker thread and reuses savePlaylist's status
              // updates and broadcasts.
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // With no current playlist there is nothing to expand, and the error broadcast carries
        // neither a file name nor an id.
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.action.SAVE".equals(action))
      {
        // Writes the current playlist; savePlaylist sets SAVING again and handles a null playlist
        // or name.
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
    // worker is still busy with an earlier request; other actions pass straight to the queue.
    if ((intent == null) || (!"com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      return super.onStartCommand(intent, flags, startId);
    // The flag, together with direct cancellation of the loader and expander, reaches work already
    // under way; stopSelf then ends the service.
    this.cancelRequested = true;
    if (this.storage != null)
      this.storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    if (this.expander != null)
      this.expander.cancel();
    stopSelf();
    return super.onStartCommand(intent, flags, startId);
  }
}
