/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome to in-process receivers through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static helpers can
 * report progress to other components. A loaded or expanded playlist is kept in a static field
 * shared across the process, and both expand and save work on that field, so a successful load
 * must come first. Cancel requests are handled in onStartCommand, which sets a flag and asks the
 * active loader or expander to stop.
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

public class Audio356457_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors; replaced after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the persisted status; broadcastError reads this field for EXTRA_STATUS, so the error
	 * status must be set before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile; nothing in this class resets it, so it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds whichever loader was created last, by loadPlaylist or savePlaylist, so cancel handling
	 * and onDestroy can reach it from the main thread.
	 */
	private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;
    
    private LocalBroadcastManager localBroadcastManager = null;
	
    /**
     * Common prefix of the action and broadcast names below; the extra keys use a shorter prefix
     * without the Audio356457 segment, so this does not match them.
     */
    static public String getActionPrefix()
    	{ return "com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager."; }
    
    private static final String ACTION_LOAD = "com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED 
    	= "com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED 
    	= "com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED 
		= "com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED 
		= "com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR
		= "com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS";
    
    /**
     * One day: 24 × 60 × 60 × 1000 ms. Used only when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    private static final String STATUS_KEY = "STATUS";
	
	public Audio356457_PlaylistManager() {
		super("Audio356457_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
	 * accepts a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio356457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * A stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException; an absent key gives UNKNOWN.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager", 0);
		if( sharedPrefs != null && sharedPrefs.contains(STATUS_KEY) ) {
			String resultName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(resultName);
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the committed preference, not the live field, so they report the last
	 * status written by setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				  || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				  || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * The field is set first so a following broadcastError sees the new value; commit writes
	 * synchronously, so the stored status is current before the next step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.Audio356457.PlaylistManager", 0);
		if( sharedPrefs != null ) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if( editor != null ) {
            	editor.putString(STATUS_KEY, newStatus.name());
            	editor.commit();
            }
    	}
	}
	
	/**
	 * Returns the built playlist, or null with the status set. Example: max age 86,400,000 and a
	 * saved timestamp 100,000,000 ms old give age 100,000,000 > 86,400,000, so STALE and null; a
	 * negative age is also stale. A cancelled or failed loader returns null and leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if( loader != null ) {
			try {
				// Taken before load so the time spent loading does not count toward the age.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if( ! loader.isCancelled() 
					&& ! loader.hasFailed() ) {
					long age = (currentTimeMillisecs - loader.timestamp);
					if( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING;
	 * an IOException ends there too, and the error broadcast carries the filename, possibly null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean playlistSaved = false;
		if( playlist != null 
			&& filename != null && ! "".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel arriving now targets this save loader, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if( loader != null ) {
    			try {
    				loader.save(this, filename);
    				playlistSaved = true;
    				setStatus(PlaylistStatus.SAVED);
    				Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        			localBroadcastManager.sendBroadcast(broadcastIntent);
    			} catch( IOException e ) {
    				e.printStackTrace();
    			}
			}
		}
		if( ! playlistSaved ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if( filename != null ) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if( playlistId != null ) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; broadcasts sent through it reach only receivers
		// registered in this app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Only work still running or pending is stopped; the expander is cancelled whatever the
	 * status.
	 */
	@Override
	public void onDestroy() {
		// If we are in the middle of saving, let it finish
		if( this.status != PlaylistStatus.SAVING
			&& this.loader != null &&
			(loader.isRunning() || loader.isPending()) ) {
			this.loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
		}
		if( this.expander != null &&
			(this.expander.isRunning() || this.expander.isPending()) ) {
			this.expander.cancel();
		}
    	super.onDestroy();
	}

	/**
	 * IntentService hands intents over one at a time on its worker thread, so only one action runs
	 * at once.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the one-day default, while 0 from createLoadIntent
				// disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if( filename != null && ! "".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Make sure we weren't cancelled
					if( cancelled
						|| (loader != null && loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled()) ) {
						// Cancellation wins even when a playlist was built, so that playlist is
						// neither stored nor broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if( playlist != null ) {
		    			if( playlist != null ) {
		    				Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Stored just before the broadcast so receivers calling
		        			// getCurrentPlaylist see the new playlist.
		        			currentPlaylist = playlist;
		        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        			localBroadcastManager.sendBroadcast(broadcastIntent);
		    			}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, or with the status still
						// LOADING when the loader reported failure; EXTRA_STATUS tells receivers
						// which.
						Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load or expansion stored; with nothing
				// stored it ends in ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				if( playlist != null ) {
					String playlistId = playlist.id;
					// All four ids must be supplied: with the default 0, getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here; a null filename still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) 
												 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Checked once before building; a cancel after this point reaches the expander
					// through onStartCommand instead.
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if( playlist != null ) {
						Resources resources = this.getResources();
						if( resources != null ) {
							this.expander = new PlaylistExpander(playlist.id, playlist.title);
                            if( this.expander != null ) {
							    String[] files = resources.getStringArray(filesResId);
							    String[] titles = resources.getStringArray(titlesResId);
							    String[] descriptions = resources.getStringArray(descriptionsResId);
							    String[] trackTypes = resources.getStringArray(trackTypesResId);
							    // Metadata comes from the current playlist so the expanded one
							    // keeps it; only the tracks come from the resource arrays.
							    this.expander.description = playlist.description;
							    this.expander.imageUrl = playlist.imageUrl;
							    this.expander.author = playlist.author;
							    this.expander.websiteUrl = playlist.websiteUrl;
							    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
						}
					}
					// The expander's own flag is checked after build, so a cancel during addTracks
					// discards the result.
					if( this.expander != null &&
						this.expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist read before expansion;
						// currentPlaylist is switched to the expanded one just below.
						AudioService.onPlaylistExpanded(playlist);
						if( expandedPlaylist != null ) {
		    				Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = expandedPlaylist;
		        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        			localBroadcastManager.sendBroadcast(broadcastIntent);
		    			}
						// Saving runs inline on the same worker thread after the expanded
						// broadcast, so the status moves EXPANDED, SAVING, then SAVED or
						// ERROR_SAVING.
						if( saveAfterExpanding ) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if( ACTION_SAVE.equals(action) ) {
				// Saves whatever currentPlaylist holds; if no load has succeeded it is null and
				// the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if( ACTION_CANCEL.equals(action) ) {
				// If we get this during onHandleIntent, we already
				// got it from onStartCommand, so do nothing now
			}
		}
	}
	
	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued, so a
	 * cancel takes effect while an earlier intent is still being handled; stopSelf then asks the
	 * system to stop the service, which calls onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if( intent != null ) {
			final String action = intent.getAction();
            if( ACTION_CANCEL.equals(action) ) {
            	cancelled = true;
            	if( this.loader != null ) {
            		this.loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
            	}
            	if( this.expander != null ) {
        			this.expander.cancel();
            	}
            	stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
