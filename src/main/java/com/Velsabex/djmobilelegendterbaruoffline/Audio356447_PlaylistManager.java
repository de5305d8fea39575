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
 * IntentService that loads, expands and saves the playlist on one worker thread, one intent at a
 * time. Results go out as local broadcasts. The status is also written to SharedPreferences, so
 * the static is... checks work whether or not the service is running.
 */
public class Audio356447_PlaylistManager extends IntentService {

	/** The current, in-memory model of our playlist. */
	private static Playlist currentPlaylist;

	/** Action name appended at the end when broadcasting that a playlist is now current. */
	private static final String ACTION_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	/** Action name appended at the end when broadcasting that a playlist could NOT be loaded. */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	/** Action name appended at the end when broadcasting that a playlist has been expanded and is now current. */
	private static final String ACTION_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	/** Action name appended at the end when broadcasting that a playlist has been saved to disk. */
	private static final String ACTION_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	/**
	 * Sent for every failure. It carries EXTRA_STATUS set to the status name at send time, plus
	 * the filename or playlist id when known.
	 */
	private static final String ACTION_ERROR = "ERROR";

	// Action names applied when starting the IntentService.
	private static final String ACTION_LOAD_PLAYLIST = "com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.action.LOAD";
	/**
	 * Start actions begin with the string returned by getActionPrefix(), so the two must stay in
	 * step.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = "com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_LOADING = "com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys do not start with getActionPrefix(); receivers must match these strings exactly
	 * as written.
	 */
	private static final String EXTRA_FILENAME = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Array-values resource IDs
	private static final String EXTRA_FILES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// SharedPreferences
	private static final String PREFS = "com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager";
	/**
	 * Holds a PlaylistStatus name(). readStatus turns it back with valueOf, so renaming an enum
	 * constant makes an older stored value throw IllegalArgumentException.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic. Used only when a LOAD
	 * intent has no max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day

	/** Sends local broadcasts about the progress of loading, expanding and saving. */
	private LocalBroadcastManager broadcaster;

	/** The last status set by this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/** Indicates that a client used the 'cancel' action to abort the current loader or expander. */
	private volatile boolean cancelled;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio356447_PlaylistManager() {
		super("Audio356447_PlaylistManager");
	}

	/**
	 * Creates a LOAD intent.
	 * 
	 * @param context
	 *            An Android context, required by the Intent constructor
	 * @param filename
	 *            The name of the playlist file to load
	 * @return The new Intent, ready to be started with startService(Intent)
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio356447_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so these intents load the
		// file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null on an early stop, a stale file, a missing file or an IOException. Stores STALE,
	 * FRESH, NOT_FOUND or ERROR_LOADING for every outcome except the early stop.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		long loadedAt;
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before load() so the age is measured from the start of this call.
				loadedAt = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed() || loader.isCancelled())
					return playlist;
				// Example: loadedAt 1,000,000 and loader.timestamp 900,000 give an age of 100,000
				// ms, which is under the one-day limit, so the playlist is parsed.
				long ageMsecs = loadedAt - loader.timestamp;
				// A max age of 0 or less skips the check. A negative age, meaning a timestamp
				// later than now, counts as stale.
				if (maxAgeMilliseconds > 0 && (ageMsecs < 0 || ageMsecs > maxAgeMilliseconds)) {
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.buildPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent makes it current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file gets its own status and no stack trace.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			updateStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Returns the PlaylistManager's last known status, whether or not it is running.
	 * 
	 * @param context
	 *            An Activity or another Context from which to access SharedPreferences
	 * 
	 * @return A PlaylistManager Status enum constant
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		// With no stored key the result stays UNKNOWN.
		if (null != prefs && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Returns a prefix to compare or prepend to PlaylistManager-related actions.
	 * 
	 * @return Java package name for this app, followed by ".Audio356447.PlaylistManager."
	 */
	public static String getActionPrefix() {
		// Broadcast actions append "broadcast." and a name, e.g.
		// "...PlaylistManager.broadcast.PLAYLIST_SAVED".
		return "com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.";
	}

	/**
	 * Sets which playlist is returned by getCurrentPlaylist() and used as the
	 * source for subsequent Expand and Save operations.
	 * 
	 * @param playlist
	 *            The new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it is shared across service instances and outlives a destroyed service while
		// the process lives.
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. On success it stores SAVED, then broadcasts with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;
		boolean saved = false;
		if (null != playlist && null != filename && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader. onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader)
				return;
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				saved = true;
				intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast." + ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for rejected input and after an IOException.
		if (!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the status of this service and stores it in SharedPreferences.
	 * 
	 * @param newStatus
	 *            A new PlaylistManager.Status value
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// Set before persisting so broadcastError, which reads this field, reports the new value.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so readStatus sees the value once this returns.
				// Callers here run on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast." + ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever updateStatus stored last, so callers must update the status before
		// calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets the current, in-memory playlist model.
	 * 
	 * @return The current playlist, as a Playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Indicates whether the IntentService is expanding a playlist now.
	 * 
	 * @param context
	 *            An Activity or another Context from which to access SharedPreferences
	 * 
	 * @return Whether the stored PlaylistManager status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored value, so a status written by an instance that has since stopped is
		// still returned.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the IntentService is loading or expanding a Playlist now.
	 * 
	 * @param context
	 *            An Activity or another Context from which to access SharedPreferences
	 * 
	 * @return Whether the stored PlaylistManager status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the IntentService is saving or expanding a Playlist now.
	 * 
	 * @param context
	 *            An Activity or another Context from which to access SharedPreferences
	 * 
	 * @return Whether the stored PlaylistManager status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this; onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isRunning() || loader.isPending()) ) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		// The expander is cancelled whatever the status.
		if (null != expander && (expander.isRunning() || expander.isPending()) )
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the IntentService's worker
	 * thread. The CANCEL action is handled in
	 * {@link #onStartCommand(Intent, int, int)}.
	 * 
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Stored before validation so isLoadingOrExpanding reports it; an empty filename
				// replaces it at once.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when absent; createLoadIntent always puts 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (null == filename || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMilliseconds);

				if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()) ) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (null != playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast." + ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so receivers calling getCurrentPlaylist() get the new
					// playlist.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast." + ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status stored by loadPlaylist, e.g. STALE or NOT_FOUND, tells receivers
					// why loading failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// A snapshot, so a later setCurrentPlaylist does not change the source of this
				// expand.
				Playlist working = currentPlaylist;

				if (null != working) {
					playlistId = working.id;
					// notice we're building on the current playlist object 
					// but not replacing it until we've made a -new- playlist
					
					Resources resources = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With no filename extra, filename is null rather than "", so this can be
					// true. savePlaylist then rejects the null and broadcasts an error.
					boolean saveAfterExpanding = ! "".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The flag is set by onStartCommand on the main thread.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, working.id);
						return;
					} else if (null != playlist || (null != working && null != (resources = this.getResources()))) {
						expander = new Playlist.PlaylistExpander(working.id, working.title);
						if (null != expander) {
							// All four resource ids must be supplied; a missing extra defaults to
							// 0.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.folder = working.folder;
							expander.baseName = working.baseName;
							expander.fileType = working.fileType;
							expander.version = working.version;
							// The new playlist keeps folder, base name, file type and version from
							// the working one and takes its tracks from the four arrays.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the previous playlist, before the new one is made
						// current.
						AudioService.onPlaylistExpanded(working);
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast." + ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving happens only after the new playlist is current and EXPANDED has
						// been broadcast. A failed save then overwrites EXPANDED with
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist the error carries neither a filename nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when the intent is handled, not when it was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_LOADING.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles the CANCEL action as soon as it arrives, stopping a running
	 * loader or expander and then this service.
	 * 
	 * @param intent
	 *            An Intent with a static constant string action
	 * @param flags
	 *            Flags for how to start it (see Context.startServiceFlags and
	 *            START_FLAG_ bitfield flag constants)
	 * @param startId
	 *            The startId for this PlaylistManager
	 * 
	 * @see android.app.IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs at once on the main thread, not queued behind running work, so it can stop a load
		// or expand in progress. The cancelled flag stays true for the life of this instance.
		if (null != intent && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader)
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			if (null != expander)
				expander.cancel();
			// Stops the service. onDestroy then cancels the loader unless a save is running.
			stopSelf();
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent; CANCEL does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
}
