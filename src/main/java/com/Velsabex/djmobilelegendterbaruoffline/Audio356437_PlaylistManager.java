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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Results
 * go out as local broadcasts. The status is also kept in shared preferences, so other components
 * can query it through readStatus even when no instance is running.
 */
public class Audio356437_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager";
    private static final String STATUS = "STATUS";

	/**
	 * Calling getActionPrefix during static initialisation works because it returns a literal and
	 * reads no field that might not be set yet.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILE_NAME = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is static because the service instance is destroyed once its queue drains, and the
     * playlist must outlive it. It is written on the worker thread.
     */
    private static Playlist currentPlaylist;

    // the current status, also used in the broadcasts and when this service is destroyed.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand sets them on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return "com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.";
	}						

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio356437_PlaylistManager.currentPlaylist = playlist;		
	}

	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio356437_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, playlistFile);
		// A maxAge of 0 turns off the age check in loadPlaylist, so a stored playlist of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * EXPANDING counts as loading here, and isSavingOrExpanding counts it as saving too, because an expand
	 * may end with a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((preferences != null) && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The field feeds the broadcasts and the preference feeds readStatus. commit() writes
	 * synchronously, so a readStatus right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	public Audio356437_PlaylistManager() {
		super("Audio356437_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is the writer, so it is left to finish. Only a loading handler
		// is cancelled here.
		if(this.status != PlaylistStatus.SAVING) {
			if((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

    /**
	 * Handles {@link IntentService Intent}s sent to this PlaylistManager.
	 *
	 *  @param intent The Intent being handled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
		{
			// if no intent is received, then there is nothing to do
		} else {
		
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))	{
				// specify the status
				this.setStatus(PlaylistStatus.LOADING);
				
				// Try to load a file that is named in the file extra.
				String playlistFile	= intent.getStringExtra(EXTRA_FILE_NAME);
				// the default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if((playlistFile != null) && !"".equals(playlistFile)) {
					Playlist playlist = loadPlaylist(playlistFile, maxAge);
					// Because loading a playlist can take a long time, some extra checks here too.
					if(this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || (this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFile, null);
					} else if(playlist != null) {
						// Return the playlist with broadcast.
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before broadcasting, so receivers calling
							// getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILE_NAME, playlistFile);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Notify that the playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, for example STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILE_NAME, playlistFile);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// the filename has not been provided, so there is an error
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFile, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				// specify the status
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				if(currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// All four ids must be supplied. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				

					String playlistFile = intent.getStringExtra(EXTRA_FILE_NAME);
					// A null name passes this test, and savePlaylist then ends with ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(playlistFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Try to expand the playlist with this IntentService's expander.
					// Because the expander can take a long time to run, some extra checks are necessary.
					if(this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					} else if(currentPlaylist != null) {
						// Resources are available from the Context.
						Resources resources = this.getResources();
						if(resources != null) {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(this.expander != null) {
								// Expand the resources into the expander's fields.
								String[] files = resources.getStringArray(filesResId);					
								String[] titles = resources.getStringArray(titlesResId);					
								String[] descriptions = resources.getStringArray(descriptionsResId);					
								String[] types = resources.getStringArray(typesResId);
                                // The header fields are copied so the expanded playlist keeps the
                                // current one's metadata.
                                this.expander.author = currentPlaylist.author;
                                this.expander.copyright = currentPlaylist.copyright;
                                this.expander.description = currentPlaylist.description;
                                this.expander.genre = currentPlaylist.genre;
								// Expand the files into audio items in a playlist.
								playlist = this.expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// Because expanding a playlist can take a long time, some extra checks here too.
					if((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist != null) {
                        // AudioService receives currentPlaylist before it is replaced by the
                        // expanded playlist below.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Inform the AudioService that the playlist has been expanded.
                        AudioService.onPlaylistExpanded(currentPlaylist);
						// Return the playlist with broadcast.
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// If the playlist has been specified as needing to be saved, then save it again
						if(saveAfterExpanding) this.savePlaylist(playlist, playlistFile);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so no id is reported.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// specify that an attempt to save the playlist is started.
				this.setStatus(PlaylistStatus.SAVING);
				
				// A null currentPlaylist or an empty name ends in ERROR_SAVING through
				// savePlaylist.
				String playlistFile = intent.getStringExtra(EXTRA_FILE_NAME);
				this.savePlaylist(currentPlaylist, playlistFile);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();			
			// Cancel is taken here because onStartCommand runs at once on the main thread. Handled
			// in onHandleIntent, it would wait in the queue behind the job it is meant to stop.
			if(ACTION_CANCEL.equals(action)) {
				// set cancelled to true
				this.cancelled = true;
				// set the cancelled state for the loader
				if(this.loader != null) this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				// cancel the expander
				if(this.expander != null) this.expander.cancel();
				// stop the service
				this.stopSelf();
			}
		}
		// CANCEL is still queued, but onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, header error, stale age, missing file or read error. After a cancel
	 * or header error the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(this.loader != null) {

			try {
				// reference the current time in milliseconds since January 1, 1970 UTC.
				long now = System.currentTimeMillis();
				// try to load the playlist header
				this.loader.load(this, filename);
                // If the loading has been cancelled or has failed, then no need to load any further.
                if(this.loader.isCancelled() || this.loader.hasFailed()) return playlist;
				// if the playlist has acceptable age (i.e. not stale; i.e. lower than maxAge) then try to load the entire playlist
				long age = now - this.loader.timestamp;			
				// Example: a timestamp 2 h old gives an age of 7200000, which is at most 86400000,
				// so the playlist loads. A timestamp in the future gives a negative age and counts
				// as stale unless maxAge <= 0.
				if((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
					// try to load the items
					playlist = this.loader.buildPlaylist(this);				
					// if loading the playlist is successful, then set the status for this loader
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the LOADED broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				// if the age of the file is unacceptable (i.e. too old) then set the stale status
				} else {
					this.setStatus(PlaylistStatus.STALE);
					// reset the playlist reference to no playlist
					playlist = null;
				}
			} catch (FileNotFoundException e) {
				// if the used file cannot be found, then set the not found status for this loader
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// if a read error occurs, then set an error status for this loader
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Success returns early. Every other path falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
		if((playlist != null) && (playlistFile != null) && !"".equals(playlistFile)) {
			// specify that an attempt to save the playlist is started.
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing loader means cancel and onDestroy now act on this writer.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader != null) {
				try {
					this.loader.save(this, playlistFile);
					
					this.setStatus(PlaylistStatus.SAVED);
					
					// Return the playlist with broadcast.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILE_NAME, playlistFile);
					broadcastManager.sendBroadcast(intent);
					
					return;
				} catch (IOException e) {
                    e.printStackTrace();
                    // do nothing here, the general error after the if statement will be raised.
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFile, null);
	}

	/**
	 * The status comes from the field, so setStatus must run before this call. File name and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error together with the current status.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) intent.putExtra(EXTRA_FILE_NAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
