/*
 * Runs playlist loading, expanding and saving as queued requests on a background worker thread,
 * and reports each outcome to the rest of the app through local broadcasts. A LOAD request reads a
 * playlist file, checks its age against a limit and keeps the result in a static field. EXPAND
 * builds a larger playlist from that stored one plus four string-array resources and can chain a
 * save, while SAVE writes the stored playlist to a file. Each step records a status both in a
 * field and in shared preferences, so the static helpers can answer status questions from any
 * context. A CANCEL request is acted on as soon as it arrives, flagging the worker and cancelling
 * the current loader or expander.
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

public class Audio356435_PlaylistManager extends IntentService {
    static final String ACTION_LOAD = "com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.action.LOAD";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of the service and outlives any one of them. LOAD
     * sets it, EXPAND replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * The most recent expander, volatile so that onStartCommand and onDestroy on the main thread
     * can cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The most recent loader, whether it was created for loading or for saving. onDestroy checks
     * status to tell which kind it is.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written to preferences. Its name is what broadcasts carry in the
     * STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio356435_PlaylistManager() {
        super("Audio356435_PlaylistManager");
        // Preferences are not touched here, so readStatus may still return whatever an earlier
        // instance stored until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * All failures share one ERROR action, and receivers tell them apart by the STATUS extra.
     * Because that extra is the current status, callers set the failure status before calling
     * this. The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            localIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            localIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns null unless the file loaded without cancel or failure and its age is within the
     * limit. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves the status unchanged when
     * the loader reports cancel or failure without throwing. Example: start 1,000,000 and
     * timestamp 400,000 give an age of 600,000, which is FRESH under 86,400,000 and STALE under
     * 500,000. A timestamp of 1,200,000 gives an age of -200,000, which is STALE unless the limit
     * is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The start time is taken before reading, so the time spent loading does not add
                // to the playlist's age.
                long loadStartTimeMilliseconds = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMilliseconds = loadStartTimeMilliseconds - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if(maxAgeMillis <= 0L || playlistAgeMilliseconds >= 0L && playlistAgeMilliseconds <= maxAgeMillis) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch(FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without writing anything. A
     * successful write gives SAVED and a PLAYLIST_SAVED broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field lets onDestroy see this save, and since status is
            // SAVING at that point, onDestroy lets it finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                } catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value. Mode
     * 0 is private to the app, and every status transition causes a disk write.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager", 0);
        if(preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if(preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Every request and broadcast action string in this class begins with this prefix. Extra keys
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. Enum.valueOf throws for a string that is not a
     * constant name, but setStatus stores name(), so values it writes parse back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager", 0);
        if(preferences != null && preferences.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, because an expand may end
     * with a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 accepts the file however old it is. Without this extra, onHandleIntent
     * would apply its 24-hour default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio356435_PlaylistManager.class);
        loadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service context is only usable from onCreate, and every broadcast in the class goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    @SuppressWarnings("deprecation")
	public void onDestroy() {
        // A save in progress is left to complete, and only a loader doing a load is cancelled. The
        // expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null)
                if(loader.isPending() || loader.isRunning()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
        }
        if(expander != null)
            if(expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND
        // and SAVE never overlap each other.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours and applies only when the extra is
                // absent.
                long playlistMaxAge = intent.getLongExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAge);
                    // A cancel from the flag, the loader or the expander overrides whatever
                    // loadPlaylist returned and replaces its status with CANCELLED_LOADING.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory("android.intent.category.DEFAULT");
                                // The playlist is stored before broadcasting, so a receiver that
                                // calls getLoadedPlaylist sees the new one.
                                setLoadedPlaylist(playlist);
                                localIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", playlistFilename);
                                localIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // The STATUS extra tells receivers why nothing loaded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            localIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
            } else if("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a playlist already stored by an earlier LOAD, or it fails with
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
					// The id is captured here for the error broadcasts sent after expanding.
					String playlistId = playlist.id;
					// Resource ids of the four string arrays fed to the expander. Each defaults to
					// 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an explicit empty filename turns the save off. A null filename lets the
                    // flag through, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(playlistFilename))
                        saveAfterExpanding = intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // A cancel that arrived before this point returns without reading resources or
                    // building anything.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander starts from the stored id and title, and then gets its
							// description, image URL, author and website URL copied over, so the
							// expanded playlist keeps that metadata.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.websiteUrl = playlist.websiteUrl;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else
								expandedPlaylist = null;
						} else
							expandedPlaylist = null;
                    } else
                        expandedPlaylist = null;
                    // A cancel during building takes precedence over a built result.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if(expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the stored one, so later SAVE and
                            // EXPAND requests use it.
                            setLoadedPlaylist(expandedPlaylist);
                            localIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs on the same worker thread straight away, moving the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, playlistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist checks its inputs. With no stored playlist or
                // no filename, it changes to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME"));
            } else if("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }

    // Cancellation is handled here, before the intent is queued for the worker thread
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.Velsabex.djmobilelegendterbaruoffline.Audio356435.PlaylistManager.action.CANCEL".equals(action)) {
                // The worker checks this flag before expanding and again after loading.
                cancelled = true;
                if(loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                if(expander != null)
                    expander.cancel();
                // Stopping the service triggers onDestroy, which makes its own cancellation pass
                // over the loader and expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed on to the queue, where onHandleIntent matches it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
