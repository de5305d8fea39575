package com.Velsabex.djmobilelegendterbaruoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio356428 extends AndromoActivity implements View.OnClickListener,
														   AudioListAdapter.OnItemClickListener,
														   AudioListAdapter.OnContextMenuCreateListener {

	// Checks the cached files of the playlist's items against the file system
	// and adjusts the cache statuses accordingly.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The owning activity. doInBackground reads the playlist and both services through this
		 * field without a null check, so it must be set before execute is called.
		 */
		Audio356428 activity;

		/**
		 * Runs on a worker thread and returns a Boolean that is true if any cache status was
		 * written. Nothing happens unless both the playlist and the cache service exist. With a
		 * bound player, each item's cache record is checked against the file system, queued items
		 * are re-queued, stale playing markers are cleared, and the current item gets a state that
		 * matches playback. Without a player, only the file checks run.
		 */
		@Override
		protected final Object doInBackground(Object[] arg1) {
			// onPostExecute reads this flag, and the list is redrawn only when at least one status
			// changed.
			boolean cacheChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Read once before the loop, so a change in network permission during the scan
				// takes effect only on the next run.
				boolean canDownload = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// Determine whether the audio service is playing or pausing this playlist.
					boolean activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist, a placeholder item stands in for
					// the current item. The later status update is also gated by activePlaylist,
					// so no row of this list is treated as playing.
					AudioItem currentItem = (activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// The count is taken once and isCancelled is checked on every pass, so
					// onStop's cancel(true) ends the scan between two items instead of finishing
					// the whole list.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Is this item currently playing or pausing?
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Is the item's file in the cache?
							if (activity.audioCacheService.isDownloaded(uri)) {
								// Only fetched after isDownloaded succeeded, which is why cacheItem is
								// used here without a null check.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Is the item marked as downloaded in the cache?
								if (cacheItem.downloaded) {
									// Is the item's file in place?
									boolean fileExists = ((activity.audioCacheService != null) &&
														  (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
														  (new File(activity.audioCacheService.getCachePath
																		(cacheItem.fileName)).exists()));
									// If not, mark the item as
									// not downloaded in the cache.
									if (!fileExists) {
										// Rule: an item flagged as downloaded whose file is gone
										// loses the flag.
										activity.audioCacheService.setDownloaded(uri, false);
										cacheChanged = true;
									}
								}
								// Otherwise if the cache item's file has been downloaded
								// as tracked in the cache.
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Is the item's file in place?
									boolean fileExists = ((activity.audioCacheService != null) &&
														  (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
														  (new File(activity.audioCacheService.getCachePath
																		(cacheItem.fileName)).exists()));
									// If so, mark the item as downloaded in the cache,
									// otherwise reset it and mark it as not downloaded (none) in the
									// cache.
									if (fileExists) {
										// The state is DOWNLOADED but the downloaded flag was
										// false. If the file exists the flag is set again; if it
										// is missing the record goes back to NONE and the item
										// will no longer count as cached.
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									// Counted as a change in both branches, including when the
									// flag was only restored, so the rows redraw after any
									// reconciliation.
									cacheChanged = true;
								}
								// Get the item's latest cache state.
								CacheItem.CacheState state = cacheItem.state;
								// Is downloading possible and the item is marked as queued in the cache?
								if ((canDownload) && (state == CacheItem.CacheState.QUEUED)) {
									// If this item is a remote item and not a live stream,
									// download it from its remote source.
									if ((item.isDownloadable()) && (!item.source.isLive())) {
										// Only remote, non-live items still marked QUEUED are
										// handed back to the download queue. This call does not
										// set cacheChanged, so a re-queue alone does not trigger a
										// list refresh.
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								// Otherwise is the item's cache state "playing" or "streaming"?
								else if ((state == CacheItem.CacheState.PLAYING) ||
										 (state == CacheItem.CacheState.STREAMING)) {
									// If this playlist is not playing or pausing or this is not the
									// current item...
									if ((!activePlaylist) || (!isCurrentItem)) {
										// Set the item to "stopped" in the cache.
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										// A PLAYING or STREAMING marker on a row that is not the
										// service's current track of this playlist is demoted to
										// STOPPED, so a stale playing marker does not stay on
										// other rows.
										cacheChanged = true;
									}
								}
							}
							// Is this playlist playing or pausing this item?
							if (activePlaylist && isCurrentItem) {
								// acs and cacheState are chosen together. A null state means the
								// player is neither playing nor paused, and then nothing is
								// written. For example, if the service is paused on the third
								// track of this playlist, only that item's status becomes PAUSED.
								AudioCacheService acs;
								CacheItem.CacheState cacheState;
								// Is the audio playing?
								if (activity.audioService.isPlaying()) {
									// Mark the item as streaming when it is played from a
									// remote source, otherwise as playing.
									if (activity.audioService.isStreaming()) {
										// isStreaming separates playback from a remote source
										// (STREAMING) from playback of a local or cached file
										// (PLAYING).
										acs = activity.audioCacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										acs = activity.audioCacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								// Otherwise is the audio playback paused?
								else if (activity.audioService.isPaused()) {
									acs = activity.audioCacheService;
									cacheState = CacheItem.CacheState.PAUSED;
								}
								// Otherwise...
								else {
									acs = null;
									cacheState = null;
								}
								// This update runs for the current item whether or not
								// isDownloaded accepted it, so an item that is not cached still
								// gets its playback status.
								if (cacheState != null) {
									acs.setStatus(uri, cacheState);
									cacheChanged = true;
								}
							}
						}
					}
				}
			 else {
				 // Audio service is not bound.
				 int count = activity.playlist.size();
				 // Without a bound player there is no current item or playback state. Only the
				 // downloaded-flag and file-existence reconciliation runs; re-queuing and the
				 // playing-state changes are skipped.
				 for (int i = 0; (i < count) && !isCancelled(); i++) {
					 AudioItem item = activity.playlist.getItem(i);
					 if (item != null) {
						 String uri = item.uri;
						 // Is the item's file in the cache?
						 if (activity.audioCacheService.isDownloaded(uri)) {
							 CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							 // Is the item marked as downloaded in the cache?
							 if (cacheItem.downloaded) {
								 // Is the item's file in place?
								 boolean fileExists = ((activity.audioCacheService != null) &&
													   (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
													   (new File(activity.audioCacheService.getCachePath
																	 (cacheItem.fileName)).exists()));
								 // If not, mark the item as
								 // not downloaded in the cache.
								 if (!fileExists) {
									 activity.audioCacheService.setDownloaded(uri, false);
									 cacheChanged = true;
								 }
							 }
							 // Otherwise if the cache item's file has been downloaded
							 // as tracked in the cache.
							 else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								 // Is the item's file in place?
								 boolean fileExists = ((activity.audioCacheService != null) &&
													   (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
													   (new File(activity.audioCacheService.getCachePath
																	 (cacheItem.fileName)).exists()));
								 // If so, mark the item as downloaded in the cache,
								 // otherwise reset it and mark it as not downloaded (none) in the
								 // cache.
								 if (fileExists) {
									 activity.audioCacheService.setDownloaded(uri, true);
								 } else {
									 activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								 }
								 cacheChanged = true;
							 }
						 }
					}
				 }
			 }
			}
			// The result is boxed to fit the raw AsyncTask result type, and onPostExecute unboxes
			// it.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread, so the adapter can be notified directly. No refresh happens
			// when the scan changed nothing or the adapter is not set yet.
			boolean cacheChanged = ((Boolean) result).booleanValue();
			if (!isCancelled() && cacheChanged) {
				// The list of tracks may have been refreshed.
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Receives the audio service's local broadcasts, registered in onStart, and mirrors them into
	 * the title, seek bar, time text and play/pause buttons. Each case re-reads fields of the
	 * activity, so it assumes onStop has not yet unregistered it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Only status updates for this playlist are of interest.
			if (!isPlayingThisPlaylist()) {
				// isPlayingThisPlaylist needs a bound service, a playlist and a match between
				// them. While the player is busy with another playlist, or unbound, every
				// broadcast is dropped and the controls stay as they are.
				return;
			}

			// Determine the event type and handle it.
			if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.STATE");
				// Enum valueOf throws on an unknown name and on a null extra, so the service must
				// always send a valid state name in this extra.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button in advance, resets the seek bar and time to
					// zero, and stops any pause blinking, because a new track is about to start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// A paused player is shown by blinking the current time and showing the play
					// button again.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// Stopped resets the seek bar and clears the title. The title is kept if it
					// already shows the no-track placeholder, so that placeholder is not wiped by
					// a stop.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(
								getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their playing, paused and stopped
				// indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra counts as position 0, which resets both the bar and the time
					// text.
					int position = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String str = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track placeholder. Non-empty text while the
				// player is stopped clears the title instead, unless the placeholder is shown. For
				// example, if the player is stopped with "Song A" showing and a broadcast carries
				// "Song A", the title becomes empty.
				if ((str == null) || (str.length() == 0)) {
					str = getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.no_track);
				} else if ((audioService != null) &&
						 (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						 (statusText != null) && !statusText.equals(
						 		getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.no_track))) {
					str = "";
				}
				setTrackTitle(str);
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR".equals(action)) {
				// The error text replaces the title. A broadcast without a message leaves the
				// title unchanged.
				String error = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}


	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist becomes the current
	 * one, a failed load starts an expansion, and an expansion error stops the refresh animation.
	 * Each successful case re-applies the saved shuffle and repeat modes and re-syncs the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Determine the event type and handle it.
			if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Does the audio service play the current playlist (or none at all)?
				boolean corresponds = !((audioService == null) ||
										 ((audioService.getPlaylist() != null) &&
										  !audioService.getPlaylist().matches(playlist)));
				// corresponds is computed against the old playlist, before it is replaced. It is
				// true only when the service is bound and has either no playlist or one that
				// matches the old list. The modes are read from preferences so the new list
				// inherits the user's saved choices, not what the file holds.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Set the newly loaded playlist as current.
				Playlist p = Audio356428_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;

					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					// playlist is assigned before this call because syncServicePlaylist compares
					// the service's list with both the field and its argument, and both now refer
					// to the new list.
					syncServicePlaylist(playlist);
					// Refresh the playlist display.
					refreshPlaylistView();
					updateIndicators();
					// Save the new playlist as a file for use by the playlist manager.
					savePlaylist();
					// When the service was on the old version of this playlist, or on none, it is
					// switched to the new instance and told to start at index 0.
					if (corresponds) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// isPlayingThisPlaylist depends on the new playlist, so the seek bar is
					// enabled or disabled again after the swap.
					refreshSeekBar();
					// Blink the current time if this playlist is paused.
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The playlist could not be loaded from the generated file.
				// Expand it again.
				expandPlaylist();
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Does the audio service play the current playlist (or none at all)?
				boolean corresponds = !((audioService == null) ||
										 ((audioService.getPlaylist() != null) &&
										  !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Set the newly expanded playlist as current.
				Playlist p = Audio356428_PlaylistManager.getCurrentPlaylist();
				// Same handling as a loaded playlist, but without savePlaylist, because
				// expandPlaylist already asks the manager to save after expanding.
				if (p != null) {
					playlist = p;

					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Refresh the playlist display.
					refreshPlaylistView();
					updateIndicators();
					if (corresponds) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stop the refresh animation (set in expandPlaylist()).
				stopRefreshAnimation();
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// valueOf throws on unknown names. Only ERROR_EXPANDING has a visible effect,
				// since that is the only failure that started the refresh animation.
				String statusName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Stop the refresh animation set when expanding the playlist.
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	private static boolean enabledByDefault = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();


	// Whether to start playing the first track once the playlist is ready.
	private boolean initialAutoPlay;


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;


	// This activity shows the main music controls, including the seek bar.
	private SeekBar seekBar;

	private TextView titleView;

	/**
	 * -1 means not yet set. onCreate fills it from ColorNames.getDefault, and the share text falls
	 * back to ColorNames.getName with this value when no track text exists.
	 */
	int fallbackColor = -1;

	/**
	 * Overwritten by applyThemeColor, which onCreate calls. accentColor is always derived from it
	 * there, so the two are set together.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Set only when onToolbarSwatchReady receives a color other than -1, and used as the music
	 * controls' background.
	 */
	private int toolbarColor;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;
	/**
	 * Stays -1 when the default display cannot be obtained in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Set when the refresh animation is requested before the menu's refresh item exists.
	 * onCreateOptionsMenu starts the animation later, and the flag survives recreation through the
	 * saved instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * True when the playlist comes from the manager (load or expand) rather than being built from
	 * resources. onRestart reloads and onStop saves only in that case.
	 */
	private boolean playlistExpandable;

	/**
	 * serviceStarted is set as soon as bindService is requested, and serviceBound only when the
	 * connection callback arrives. Checking both prevents a second bind while the first is still
	 * pending, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Whether the corresponding entries are offered in the track's context menu.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;


	/**
	 * -1 means nothing is pending. These hold the sound request code and the playlist index while
	 * a permission dialog or the system settings screen is shown, and they are cleared on every
	 * outcome.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemId = -1;

	private Playlist playlist;
	private CacheListener cacheListener;

	/**
	 * The track-info fields are written to and read from the instance state, so an open track-info
	 * dialog shows the same text and scroll position after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Cancelled and cleared in onStop so a scan never outlives the started activity.
	 */
	private CacheSyncTask cacheTask;

	// The audio service which is acting as the audio player engine.
	private AudioService audioService;
	/**
	 * Re-read from the podcast preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// The audio cache service which is keeping track of cached and streamed
	// audio files.
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared by cacheConnection's callbacks.
	 */
	private boolean cacheBound;

	/**
	 * One Toast is reused by showToast, so each new mode message replaces the text of the previous
	 * one.
	 */
	private Toast toast = null;

	/**
	 * Polls the player's position once per second while it plays, and stops rescheduling itself
	 * when playback stops or the seek bar or service is gone. A position of -1 means none is
	 * known, and the time text then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Request an update 1 second later.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
			}
		}
	};

	// The audio cache service connection.
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Takes the service instance from the binder's reference, marks the connection as usable,
		// then switches the cache to the shared file name and loads this activity's cache file, in
		// that order.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadCache("Audio356428_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag and the listener are dropped. The audioCacheService reference itself
			// is kept.
			cacheBound = false;
			cacheListener = null;
		}
	};

	// Blinks and unblinks the current time TextView.
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		// Each BlinkTimer tick flips visibility. blinkVisible starts false, so the first tick
		// hides the time and the next one shows it again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;


	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * background task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Only the write-settings screen is handled. Its grant is checked with canWriteSettings rather
	 * than through resultCode. If granted, the pending sound request continues with the
	 * storage-permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				if (!canWriteSettings()) {
					permissionRequestCode = -1;
					pendingItemId = -1;
				} else {
					// Retrigger the last action if there is one pending.
					if ((permissionRequestCode != -1) && (pendingItemId != -1)) {
						checkStoragePermissionThenSet(permissionRequestCode,
													  pendingItemId);
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Play always hands the current playlist to the service and sends the play action with the
	 * selected index, or 0 without a playlist. Pause and stop only send their actions. Previous
	 * and next go to the service when it plays this playlist; otherwise only the local selection
	 * moves. Shuffle toggles its mode, and repeat cycles through three modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == com.Velsabex.djmobilelegendterbaruoffline.R.id.play) {
			if (audioService != null) {
				// Handing the playlist over on every play makes the service switch to this list
				// even if it was last on another one.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// Play (or resume playback of the currently selected track).
				Intent intent = new Intent(audioService.getPlayAction(),
										   null,
										   this,
										   audioService.getClass());
				int selectedIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", selectedIndex);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (viewId == com.Velsabex.djmobilelegendterbaruoffline.R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
										   null,
										   this,
										   audioService.getClass());
				startService(intent);
			}
		} else if (viewId == com.Velsabex.djmobilelegendterbaruoffline.R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
										   null,
										   this,
										   audioService.getClass());
				startService(intent);
			}
		} else if (viewId == com.Velsabex.djmobilelegendterbaruoffline.R.id.prev) {
			// When another playlist is playing, the service is left alone and only this list's
			// selection moves, which the redraw then shows.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(),
										   null,
										   this,
										   audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio356428.this, com.Velsabex.djmobilelegendterbaruoffline.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == com.Velsabex.djmobilelegendterbaruoffline.R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
										   null,
										   this,
										   audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio356428.this, com.Velsabex.djmobilelegendterbaruoffline.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == com.Velsabex.djmobilelegendterbaruoffline.R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				// Switch to shuffle mode.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.audio_shuffle_is_on));
			} else {
				// Shuffle mode is on currently and will be switched off.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.audio_shuffle_is_off));
			}
		} else if (viewId == com.Velsabex.djmobilelegendterbaruoffline.R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for
			// each new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: {
					// Switch to "repeat current track".
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
							com.Velsabex.djmobilelegendterbaruoffline.R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					// Switch to "repeat all tracks".
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
							com.Velsabex.djmobilelegendterbaruoffline.R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					// Switch repeating off.
					setRepeatMode(Playlist.RepeatMode.OFF, getString(
							com.Velsabex.djmobilelegendterbaruoffline.R.string.repeat_is_off));
					break;
				}
			}
		}
	}


	/**
	 * Group ids match those passed to menu.add in onCreateContextMenu, and the item id carries
	 * the playlist index. Item id -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Group 6 stores the row's item and opens the progress dialog. onPrepareDialog then
			// starts the lookup for pendingItem.
			case 6: {
				if (playlist != null) {
					// Get the selected item and show its track information.
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(DIALOG_PROGRESS_SHOW_TRACK_INFO);
					}
				}
				break;
			}
			// Groups 1 to 3 set ringtone, notification and alarm sounds. On API 23 and later the
			// write-settings grant comes first, then the storage permission, and only then
			// setTrackAsSound. The request code carries the sound type through every step.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(REQUEST_CODE_RINGTONE, index);
					} else {
						requestWriteSettingsThenSet(REQUEST_CODE_RINGTONE, index);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(REQUEST_CODE_NOTIFICATION, index);
					} else {
						requestWriteSettingsThenSet(REQUEST_CODE_NOTIFICATION, index);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(REQUEST_CODE_ALARM, index);
					} else {
						requestWriteSettingsThenSet(REQUEST_CODE_ALARM, index);
					}
				}
				break;
			}
			// Sharing sends plain text built from the row's item. A missing playlist or item shows
			// a toast, and no activity is started.
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.listening_to,
									ColorNames.getName(Audio356428.this, fallbackColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(Audio356428.this, com.Velsabex.djmobilelegendterbaruoffline.R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio356428.this, com.Velsabex.djmobilelegendterbaruoffline.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Downloads the row and plays it when done. The play intent carries the track index,
			// playlist id, manager prefix, optional title and a nested PendingIntent that reloads
			// the saved playlist file. It is wrapped in a PendingIntent that goes to the cache
			// service directly when bound, or through a DOWNLOAD intent otherwise.
			case 11: {
				// Download the selected remote item and play it once downloaded.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !(audioItem.source.isLive())) {
						// Each PendingIntent gets a fresh request code from IdGenerator. Android
						// treats PendingIntents whose intents differ only in extras as the same
						// when the request codes match, so fresh codes keep one download's extras
						// from replacing another's.
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.PLAY", null,
												   this, AudioService.class);
						intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", index);
						intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
						if (p != null) {
							intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_ID", p.id);
						}
						intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_MANAGER_PREFIX",
										Audio356428_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio356428_PlaylistManager.
															createLoadIntent(this, "Audio356428_playlist.json");
						intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(),
														 		 loadPlaylistIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
																			   intent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
																false,
																true, // Autoplay
																pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD", null,
																getApplicationContext(),
																AudioCacheService.class);
								cacheIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
						} else {
							Toast.makeText(this, com.Velsabex.djmobilelegendterbaruoffline.R.string.error_unable_to_start_audio_service,
										   Toast.LENGTH_LONG).show();
							// The toast is shown and the item counts as handled.
							return true;
						}
					}
				}
				break;
			}
			case 12: {
				// Download the selected remote item without playing it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !(audioItem.source.isLive())) {
						// A bound cache service queues the download directly. Otherwise a DOWNLOAD
						// intent with AUTOPLAY false starts the service.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD", null,
													   getApplicationContext(),
													   AudioCacheService.class);
							intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service. Without one the request is ignored and no
			// intent is sent.
			case 13: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both play the row through the same path as a plain tap.
			case 14:
			case 15: {
				playTrackAt(index);
				break;
			}
			// Pause and stop act only when the service plays this playlist and the row is its
			// current index. Autoplay is turned off first so the service does not start again by
			// itself.
			case 16: {
				if ((audioService != null) && (playlist != null) &&
					(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
												null,
												this,
												audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if ((audioService != null) && (playlist != null) &&
					(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
												null,
												this,
												audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Restart from the beginning. For the service's current row, the player seeks to 0 and
			// the cached start position is reset. For any other row only the cached position is
			// reset, which needs the cache service. The rows redraw only when one of these ran.
			case 18: {
				if ((audioService != null) && (playlist != null)) {
					boolean cacheUpdated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							// Reset the cached item's start position.
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						cacheUpdated = true;
					}
					else if (audioCacheService != null) {
						// Reset the cached item's start position.
						audioCacheService.setProgress(playlist.getUri(index), 0);
						cacheUpdated = true;
					}
					if (cacheUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DELETE", null,
														   getApplicationContext(),
														   AudioCacheService.class);
							intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			// Groups not handled here go to the base class, which decides the return value.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}


	/**
	 * Sets up in a fixed order: local broadcast manager, title, music controls, click listeners,
	 * list, restored state, intent extras, playlist source, volume stream, banner, rotation and
	 * colors. The playlist step must follow the restore, because restored flags choose the load
	 * age and whether an expansion already runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Audio356428.this);
		// Set the activity title.
		setToolbarTitle(com.Velsabex.djmobilelegendterbaruoffline.R.string.Audio356428_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(com.Velsabex.djmobilelegendterbaruoffline.R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with a
			// stub-assigned one.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.
																	indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.
																	indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackColor == -1) {
			fallbackColor = ColorNames.getDefault(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key string is used exactly as onSaveInstanceState writes it. Restoring
			// lastBadHtml keeps a stream whose statistics failed before from being queried again
			// after recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restore the current status text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		// Remember the track index of incoming intents as the one to play.
		boolean fromNotification = false;
		if (intent != null) {
			// -1 means no track was requested. A valid index is played once the service and
			// playlist are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay only if there's no instance state to recreate and the activity
		// wasn't opened from a notification.
		initialAutoPlay = ((savedInstanceState == null) && !fromNotification);
		// When the manager is idle, an expandable playlist is loaded from its saved file, and the
		// reply arrives as a broadcast. Any other playlist is built right away from the resource
		// arrays. When the manager is busy, its pending broadcast will deliver the list, so only
		// the flags and the refresh animation are restored.
		if (!Audio356428_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_types,
												  com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 instead of one day while track info is shown or being
				// fetched.
				loadPlaylist((showingTrackInfo || gettingTrackInfo ? 0L :
																	 DateUtils.DAY_IN_MILLIS));
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio356428/playlist_825796_417767_356428";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_files,
						com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_titles,
						com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_descriptions,
						com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				// The chained assignment gives both flags the same value. It runs only on a fresh
				// start, because a recreated activity already restored them.
				needRefreshAction =
					playlistExpandable =
						Playlist.isExpandable(this, com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_types,
								  			   com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_files);
			}
			if (Audio356428_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(Audio356428.this,
								(LinearLayout) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.contentAdLayout));
		// getDefaultDisplay may return null, in which case displayRotation keeps -1.
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		applyThemeColor(-1);
	}


	/**
	 * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
	 * trackInfoView so onPrepareDialog can fill it each time, and both OK and cancel clear
	 * showingTrackInfo. The progress dialog's cancel stops the running lookup and removes the
	 * dialog, so the next request builds a fresh one.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				// Use a predefined custom layout.
				trackInfoView =
						LayoutInflater.from(Audio356428.this).inflate(
							com.Velsabex.djmobilelegendterbaruoffline.R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
								setCancelable(true).
								setView(trackInfoView).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int i) {
										showingTrackInfo = false;
									}
								}).
								setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface di) {
										showingTrackInfo = false;
									}
								}).
								create();
				break;
			}
			case DIALOG_PROGRESS_SHOW_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancel the task.
						if (infoTask != null) {
							// cancel(true) may interrupt the lookup. Clearing infoTask and
							// pendingItem makes onDestroy and onSaveInstanceState ignore it.
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							// Dismiss and remove the dialog.
							removeDialog(DIALOG_PROGRESS_SHOW_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
		}
		return (dialog != null ? dialog : super.onCreateDialog(id));
	}


	/**
	 * Share becomes an always-visible action when showShareAction is set, and is removed
	 * otherwise. The refresh item exists only for expandable playlists. It is kept in refreshItem
	 * so the animation helpers can swap its action view, and an animation requested earlier starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.Velsabex.djmobilelegendterbaruoffline.R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			// Always show the share item as an action.
			MenuItem shareItem = menu.findItem(com.Velsabex.djmobilelegendterbaruoffline.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.Velsabex.djmobilelegendterbaruoffline.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.Velsabex.djmobilelegendterbaruoffline.R.id.share);
		}

		// refreshItem is set to null when the item is removed, so startRefreshAnimation and
		// stopRefreshAnimation then only update progressWhenReady.
		if (needRefreshAction) {
			refreshItem = menu.findItem(com.Velsabex.djmobilelegendterbaruoffline.R.id.refresh);
			// Restore whether or not to show the animation.
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
 			refreshItem = null;
			menu.removeItem(com.Velsabex.djmobilelegendterbaruoffline.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(Audio356428.this,
								(LinearLayout) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.contentAdLayout));
	}


	/**
	 * Cancels the track-info lookup and drops the service reference. Unbinding and unregistering
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Handles refresh, current track, stop, shuffle, repeat and share. Shuffle choices leave
	 * handled false, so those items are also passed to the base class, whose result decides the
	 * return value. Repeat choices count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case com.Velsabex.djmobilelegendterbaruoffline.R.id.refresh: {
				// Save the current scroll position before expanding the playlist again.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			}
			case com.Velsabex.djmobilelegendterbaruoffline.R.id.goto_current_track: {
				Toast.makeText(Audio356428.this, com.Velsabex.djmobilelegendterbaruoffline.R.string.no_current_track, Toast.LENGTH_LONG).
						show();
				handled = true;
				break;
			}
			case com.Velsabex.djmobilelegendterbaruoffline.R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
												null,
												this,
												audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// The null message means a mode chosen from the menu shows no toast.
			case com.Velsabex.djmobilelegendterbaruoffline.R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case com.Velsabex.djmobilelegendterbaruoffline.R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case com.Velsabex.djmobilelegendterbaruoffline.R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case com.Velsabex.djmobilelegendterbaruoffline.R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case com.Velsabex.djmobilelegendterbaruoffline.R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case com.Velsabex.djmobilelegendterbaruoffline.R.id.share: {
				// The user selected the option to share what is currently playing.
				String nowPlaying = "";
				// With a track in the service, the text is the listening_to string with the title,
				// followed by the URI for remote items. For example, with title "Intro" and a
				// remote URI u, the text is the listening_to string with "Intro", then a space,
				// then u. Without a track, the playlist's selected item is used. If the result is
				// still empty, the fallback color name is used.
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
						!trackTitle.equals(getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.no_track))) {
						nowPlaying = getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.listening_to, trackTitle);
					}
					// Append the item's URI if it is to be shared.
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Get what's currently selected from the playlist.
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.listening_to,
						ColorNames.getName(Audio356428.this, fallbackColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Saves the scroll position and playback summary on every pause, so refreshPlaylistView can
	 * scroll back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}


	/**
	 * For the track-info dialog, each of the artist, album, year, stream and description sections
	 * is shown with its text when non-empty, and its heading, divider and text are hidden when
	 * empty. For the progress dialog, the lookup for pendingItem starts here: remote statistics
	 * for live streams, embedded metadata for assets and other files.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(
																		com.Velsabex.djmobilelegendterbaruoffline.R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
																		trackInfoTitle :
																		getString(com.Velsabex.djmobilelegendterbaruoffline.R.
																						  string.track_has_no_title));
					}
					View artistHeadingLayout = trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.
							R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.
							artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.
																					R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeadingLayout != null) {
							artistHeadingLayout.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingLayout != null) {
							artistHeadingLayout.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingLayout = trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.
																			  album_heading);
					View albumLineView = trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.
																		   album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.
																							id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeadingLayout != null) {
							albumHeadingLayout.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingLayout != null) {
							albumHeadingLayout.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingLayout = trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.
																		   year_heading);
					View yearLineView = trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.
																		   year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.
																							year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeadingLayout != null) {
							yearHeadingLayout.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingLayout != null) {
							yearHeadingLayout.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingLayout =
							trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.
							shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.
																									R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingLayout != null) {
							shoutcastHeadingLayout.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingLayout != null) {
							shoutcastHeadingLayout.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingLayout =
							trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.
							description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.
																									 R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingLayout != null) {
							descriptionHeadingLayout.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// Restore the scroll position once the text has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.
								R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingLayout != null) {
							descriptionHeadingLayout.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				return;
			}
			case DIALOG_PROGRESS_SHOW_TRACK_INFO: {
				// The item is copied to a local final so the task callbacks keep it even if
				// pendingItem changes later.
				final AudioItem trackItem = pendingItem;
				if (trackItem != null) {
					// Live streams get their listener statistics, other items
					// get their metadata read from the file.
					if (trackItem.source.isLive()) {
						// A live source that failed before is not queried again; its dialog opens
						// straight away with empty statistics.
						if (differsFromLastBadHtml(trackItem.uri)) {
							pendingItem = trackItem;
							RemoteInfoTask statsTask = new RemoteInfoTask(new Audio356428DownloadListener(this, trackItem));
							infoTask = statsTask;
							statsTask.execute(new String[]{trackItem.uri});
							return;
						}
						showTrackInfo(trackItem, ListenerStats.empty());
						return;
					}
					pendingItem = trackItem;
					TrackInfoCallback listener = new Audio356428TrackInfoCallback(this, trackItem);
					// Asset items are read through a file descriptor from the app's assets. Other
					// items go to LocalMetadataTask by URI.
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						infoTask = assetTask;
						try {
							String uri = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3". A
							// null or empty folder leaves the uri unchanged.
							String path = ((folder != null) && !"".equals(folder) ? folder + "/" + uri : uri);
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException exc) {
							// openFd failed. The task state is cleared, and the posted runnable
							// shows the dialog without metadata.
							exc.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio356428BlankInfoRunnable(this, trackItem));
							}
							return;
						}
					}
					LocalMetadataTask fileTask = new LocalMetadataTask(listener);
					infoTask = fileTask;
					fileTask.execute(new String[]{trackItem.uri});
					return;
				}
				// With no pending item, for example after a cancel, the progress dialog is
				// removed and a toast says no track info could be had.
				if (handler != null) {
					handler.post(new Audio356428LoadFailedRunnable(this));
				}
			}
		}
	}


	/**
	 * Checks the submenu entries that match the saved modes. Any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(com.Velsabex.djmobilelegendterbaruoffline.R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int shuffleItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
						 			 com.Velsabex.djmobilelegendterbaruoffline.R.id.shuffle_mode_off :
						 			 com.Velsabex.djmobilelegendterbaruoffline.R.id.shuffle_mode_on);
				item = subMenu.findItem(shuffleItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(com.Velsabex.djmobilelegendterbaruoffline.R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatItemId = com.Velsabex.djmobilelegendterbaruoffline.R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						repeatItemId = com.Velsabex.djmobilelegendterbaruoffline.R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatItemId = com.Velsabex.djmobilelegendterbaruoffline.R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				item = subMenu.findItem(repeatItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * The request code is the sound type chosen in the context menu, and pendingItemId is the row.
	 * An empty result array means the request was cancelled, and then nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
									 String[] permissions,
									 int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE: {
				// If the request is cancelled, the results array is empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted.  Continue with setting the ringtone.
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_NOTIFICATION: {
				// If the request is cancelled, the results array is empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted.  Continue with setting the notification sound.
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_ALARM: {
				// If the request is cancelled, the results array is empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted.  Continue with setting the alarm sound.
					setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, granted or not, so a later grant cannot replay an old
		// request.
		permissionRequestCode = -1;
		pendingItemId = -1;
	}


	/**
	 * Only expandable playlists are refreshed here. If the last manager status was EXPANDED the
	 * playlist is expanded again; if it was SAVED the saved file is reloaded when it is older than
	 * a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio356428_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Reload the playlist if it's older than a day.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Marks that a configuration change is in progress. onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * The keys must match the ones onCreate reads. The dialog's scroll position is measured only
	 * while the track-info dialog is showing; otherwise the last known value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// trackInfoScrollY is updated here so the value saved matches what the user last saw.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.
																		id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	/**
	 * Re-reads the player type, binds the audio service with a START intent and registers three
	 * local receivers. Each receiver is registered only when its field is null, which pairs with
	 * onStop's unregister-and-clear, so a receiver is never registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Read the player type from the app's preferences, since it may have
		// changed while the activity was in the background.
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceStarted is set before bindService returns, so a second onStart before the
		// connection callback does not bind again.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.START", null,
									   Audio356428.this,
									   AudioService.class);
			intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Register a broadcast receiver for the audio service's updates.
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter =
					new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		// Register a broadcast receiver about when a ring tone has been
		// set or an error has occurred.
		if (setRingtoneReceiver == null) {
			IntentFilter receiverFilter =
					new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
			}
		}
		// Register a broadcast receiver with the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter =
					new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
			}
		}
		refreshSeekBar();
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache scan, unbinds the player and unregisters every receiver. The view fields are cleared
	 * so later calls look the views up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio356428_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind the player engine service.
		if (serviceBound || serviceStarted) {
			// Both flags are reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clear references to views which this activity had held on to.
		titleView = null;
		// refreshSeekBar and resetSeekBar look the seek bar up again when needed.
		seekBar = null;
		stopRefreshAnimation();
	}


	/**
	 * -1 means no toolbar color was found, and the music controls keep their background. The
	 * controls are always re-tinted from the title text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int titleTextColor) {
		if (actionBarColor != -1) {
			toolbarColor = actionBarColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.
																				   id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		// Theme the music controls according to the title text color.
		applyThemeColor(titleTextColor);
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected void setContentView() {
		setContentView(com.Velsabex.djmobilelegendterbaruoffline.R.layout.audio_main);
	}


	/**
	 * Negative positions are ignored. Any other tapped row is played through playTrackAt.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
	}


	/**
	 * Adds entries only for a valid index. Each entry's group id selects the action in
	 * onContextItemSelected, and its item id carries the row index. The track-info entry needs a
	 * non-null item, and the ringtone entry appears only on devices with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, com.Velsabex.djmobilelegendterbaruoffline.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.Velsabex.djmobilelegendterbaruoffline.R.string.audio_context_menu_title);
			}
			// Devices without a phone radio cannot use a ringtone, so that entry is not offered
			// there.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, com.Velsabex.djmobilelegendterbaruoffline.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, com.Velsabex.djmobilelegendterbaruoffline.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, com.Velsabex.djmobilelegendterbaruoffline.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, com.Velsabex.djmobilelegendterbaruoffline.R.string.audio_context_menu_share);
			}
		}
	}


	private final ServiceConnection playerConnection = new ServiceConnection() {

		// Takes the service from the binder, refreshes the seek bar and blinks the time if the
		// player is paused. If the service holds a non-empty playlist matching ours, its instance
		// replaces ours so both share one current index. An empty or missing service playlist is
		// replaced by ours. A different non-empty playlist is left alone.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Blink the current time when paused.
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				// The adapter is pointed at the service's instance so the rows show the service's
				// current index.
				Playlist p = audioService.getPlaylist();
				if ((p != null) && (p.size() != 0)) {
					if (playlist.matches(p)) {
						playlist = p;
						audioService.startIndex = 0;
						// debugCache always returns false, so autoplay is switched off here.
						audioService.setAutoPlay(debugCache());
						// Update the list to keep track of the service's playlist.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(debugCache());
				}
				// The intent's track wins over the first-track autoplay. Both flags are cleared
				// after use, so a later reconnect does not start playback again.
				// Playback starts only while the service is stopped, or paused on another playlist.
				boolean startPlayback = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// For example, a stopped service starts playing, a service paused on another
				// playlist starts playing, and a service already playing keeps its track. In every
				// case the flags are consumed.
				if (autoPlayTrack >= 0) {
					// Start playing the track passed in the intent.
					if (startPlayback) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					initialAutoPlay = false;
				}
				else if (initialAutoPlay) {
					// Start playing the first track.
					if (startPlayback) {
						playTrackAt(0);
					}
					initialAutoPlay = false;
				}
			}
			// Update the indicator states from the values stored in the
			// preferences.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};


	/**
	 * statusText is stored even when the title view cannot be found, so onSaveInstanceState can
	 * keep the text and onCreate can restore it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}


	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	/**
	 * With a refresh item, its action view becomes the progress layout and no later start is
	 * needed. Without one, progressWhenReady asks onCreateOptionsMenu to start the animation once
	 * the item exists.
	 */
	private void startRefreshAnimation() {
		boolean showAfterResume = true;
		// Show the refresh animation.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem,
					com.Velsabex.djmobilelegendterbaruoffline.R.layout.refresh_progress);
			showAfterResume = false;
		}
		progressWhenReady = showAfterResume;
	}


	/**
	 * Also clears progressWhenReady, so a menu created later does not start a stale animation.
	 */
	private void stopRefreshAnimation() {
		// Dismiss the refresh animation.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.Audio356428_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.Velsabex.djmobilelegendterbaruoffline.R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	/**
	 * "material" is passed unchanged to the shared checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * Looks the seek bar up on every call. It is enabled only while the service plays this
	 * playlist. With a prepared track, the bar's max becomes the duration and its progress the
	 * position, and the one-second updater starts if playback runs. A user-driven change seeks the
	 * player. Otherwise the bar is disabled.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// hasTrack false means nothing is prepared yet, so the duration and position would
				// be meaningless; the bar only resets to zero.
				if (audioService.hasTrack()) {
					// Set the seek bar's progress and total duration
					// from the audio service.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					// Update the seek bar's progress and current time.
					int position = audioService.getPosition();
					String currentTimeString;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeString = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTimeText(currentTimeString);
					int totalDuration = audioService.getDuration();
					String totalTimeString = (totalDuration != -1 ?
												TimeFormat.format(totalDuration) : "0:00");
					setTotalTimeText(totalTimeString);
					if (audioService.isPlaying()) {
						// Request an update 1 second later.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// No track is prepared yet.
					seekBar.setProgress(0);
				}
				// A listener is installed on every refresh, replacing the previous one. The time
				// text follows the user's drag even if the service has since moved to another
				// playlist, but a seek is sent only for this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int i, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								// Seek to the position chosen by the user.
								audioService.seekTo(i);
							}
							setCurrentTimeText(TimeFormat.format(i));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// Shows play or pause according to the service's current state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// This playlist isn't being played.
				seekBar.setEnabled(false);
			}
		}
	}


	/**
	 * Finds the seek bar if onStop cleared it, then resets the bar and time text to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}


	/**
	 * The BlinkTimer field is initialised with the activity, so starting repeatedly only depends
	 * on BlinkTimer's own handling.
	 */
	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}


	/**
	 * The time is forced visible after stopping, because the last tick may have hidden it.
	 */
	private void stopBlinking() {
		if ((blinkHandler != null) && (currentTimeView != null)) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	/**
	 * The pause button shows only when playback runs and the service is on this playlist. For
	 * example, playing=true while another playlist plays still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = (playing && isPlayingThisPlaylist());
		// Show either the "play" or the "pause" button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	/**
	 * Builds the share text from an item. For example, title "Intro", album "Live" and genre "Pop"
	 * give "Intro (Live, Pop)", genre alone gives "Intro (Pop)", and no extra fields give just
	 * "Intro". Remote items get a space and their URI appended. An item without a title uses its
	 * URI.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String str = "";
		if (item != null) {
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String trackAlbum = item.album;
				String trackGenre = item.genre;
				String trackYear = item.year;
				boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
				boolean hasGenre = ((trackGenre != null) && (trackGenre.length() > 0));
				boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
				if (hasAlbum || hasGenre || hasYear) {
					// Start with the track's title.
					str = trackTitle + " (";
					// Append album information.
					if (hasAlbum) {
						str += trackAlbum;
						if (hasGenre) {
							str += (", " + trackGenre);
						}
						if (hasYear) {
							str += (", " + trackYear);
						}
					} else {
						if (hasGenre) {
							str += trackGenre;
							if (hasYear) {
								str += (", " + trackYear);
							}
						} else {
							if (hasYear) {
								str += trackYear;
							}
						}
					}
					// Close the album/genre/year information block.
					str += ")";
				} else {
					// Use only the bare track title.
					str = trackTitle;
				}
				// The URI is appended only for items that have a title; untitled items already
				// consist of their URI.
				if (item.isRemote()) {
					if (str.length() > 0) {
						str += " ";
					}
					str += item.uri;
				}
			} else {
				// Fall back to the URI if there is no title.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					str = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format, including the empty text of a
		// null item.
		str = getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.listening_to, str);
		return str;
	}


	/**
	 * A null source returns false, so a live item without a URI never starts the remote lookup.
	 */
	private boolean differsFromLastBadHtml(String source) {
		return ((source != null) && !source.equals(lastBadHtml));
	}


	/**
	 * Called when a lookup ends. Clears the lookup state at once, then on the UI thread swaps the
	 * progress dialog for the track-info dialog. With statistics, the title gains the stream's
	 * current song on a separate paragraph, and the stream section lists status, listeners, peak,
	 * maximum and bitrate. Artist, album and year are blanked, and the scroll resets to the top.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_SHOW_TRACK_INFO);
					String trackTitle;
					String shoutcast;
					// The empty statistics are recognised by identity with ListenerStats.empty(),
					// so only that instance counts as having no statistics.
					if ((stats != null) && (stats != ListenerStats.empty())) {
						String nl = System.getProperty("line.separator");
						trackTitle = ((stats.getSongTitle().length() > 0) ?
										(item.title + nl + nl + stats.getSongTitle()) :
										item.title);
						// Each statistic is formatted by its own string resource and joined with
						// the platform line separator.
						shoutcast = (getString(stats.online != 0 ? com.Velsabex.djmobilelegendterbaruoffline.R.string.
						metadata_status_online : com.Velsabex.djmobilelegendterbaruoffline.R.string.
						metadata_status_offline)) + nl +
									 (getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.
														metadata_current_listeners,
												Integer.valueOf(stats.currentListeners),
												Integer.valueOf(stats.uniqueListeners))) + nl +
									 (getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.
														metadata_peak_listeners,
												Integer.valueOf(stats.peakListeners))) + nl +
									 (getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.
														metadata_max_listeners,
												Integer.valueOf(stats.maxListeners))) + nl +
									 (getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.
														metadata_bitrate,
												Integer.valueOf(stats.bitrate)));
					} else {
						trackTitle = item.title;
						shoutcast = "";
					}
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
				}
			});
		}
	}


	// Forgets the running track-info lookup.
	void clearPendingTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}


	void trackScrollReset() {
		trackInfoScrollY = 0;
	}


	/**
	 * Selects the row in the playlist, then uses the adapter's item at that index as the check
	 * that the row exists. The service gets this playlist with autoplay off and a play intent for
	 * the index. If the service is not bound yet, the same intent binds it and the seek bar
	 * refreshes on connect instead.
	 */
	private void playTrackAt(int index) {
		// Keep the current list index in the playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			// The adapter is null before refreshPlaylistView has run, and then nothing is played.
			selectedItem = adapter.getItem(index);
		}
		if ((selectedItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
									   null,
									   this,
									   audioService.getClass());
			intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", index);
			startService(intent);
			// The title will be retrieved from the audio service again.
			titleView = null;
			// serviceStarted guards against onStart binding a second time while this bind is
			// pending.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Retrieve and display the current service state.
			refreshSeekBar();
		}
	}


	/**
	 * The playlist goes through the manager's static slot before the SAVE intent starts, so the
	 * manager finds it when it handles the request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.action.SAVE",
									   null,
									   Audio356428.this,
									   Audio356428_PlaylistManager.class);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", "Audio356428_playlist.json");

		// Pass the playlist to the playlist manager.
		Audio356428_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	/**
	 * The manager loads the file asynchronously and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; the age limit travels as an extra.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.action.LOAD",
									   null,
									   this,
									   Audio356428_PlaylistManager.class);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME",
						"Audio356428_playlist.json");
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Cleared to -1 by whichever of onServiceConnected or refreshPlaylistView first sees both the
	 * service and a playlist.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Applies the mode to this playlist, shuffling it when SHUFFLE is chosen, then to the
	 * service's playlist, stores it under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String optToastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p;
		if (audioService != null) {
			p = audioService.getPlaylist();
		} else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = mode;
			// The service's list is shuffled separately only when it is not equal to this
			// playlist, so a shared list is not shuffled twice. Without a local playlist it is
			// always shuffled.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist != null) ? !p.isEqualTo(playlist) : true)) {
				p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so getShuffleMode reads the new value at once.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((optToastMessage != null) && (optToastMessage.length() > 0)) {
			showToast(optToastMessage);
		}
	}


	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator, stores it
	 * under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String optToastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((optToastMessage != null) && (optToastMessage.length() > 0)) {
			showToast(optToastMessage);
		}
	}


	/**
	 * SEQUENTIAL gets the inactive accent tint and SHUFFLE the theme tint. SHUFFLE keeps whatever
	 * drawable is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources()
							.getDrawable(com.Velsabex.djmobilelegendterbaruoffline.R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = themeColor;
					break;
				default:
					button.setImageDrawable(getResources()
							.getDrawable(com.Velsabex.djmobilelegendterbaruoffline.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * OFF shows the plain repeat icon in the accent tint. ONE_TRACK shows the single-repeat icon
	 * and ALL_TRACKS the plain icon, both in the theme tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources()
							.getDrawable(com.Velsabex.djmobilelegendterbaruoffline.R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources()
							.getDrawable(com.Velsabex.djmobilelegendterbaruoffline.R.drawable.ic_repeat_one_black_24dp));
					color = themeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources()
							.getDrawable(com.Velsabex.djmobilelegendterbaruoffline.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, com.Velsabex.djmobilelegendterbaruoffline.R.attr.colorPrimary));
					color = themeColor;
					break;
				default:
					view.setImageDrawable(getResources()
							.getDrawable(com.Velsabex.djmobilelegendterbaruoffline.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * Both buttons call the same listener, so callers tell them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * Stores the pending request first, because every path ends in a callback that reads it.
	 * Without the storage permission, a rationale dialog or a direct request follows, and the
	 * result arrives in onRequestPermissionsResult. With the permission, the sound is set at once
	 * and the pending state cleared.
	 */
	private void checkStoragePermissionThenSet(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		pendingItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before requesting it.
				showPermissionDialog(getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio356428.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						permissionRequestCode = -1;
						pendingItemId = -1;
					}
				});
				return;
			}
			// A direct request is used when no rationale needs to be shown.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION:
				setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM:
				setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		pendingItemId = -1;
	}


	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package. onActivityResult continues the request, and any other button or a cancel
	 * clears it.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		pendingItemId = itemId;
		showPermissionDialog(getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The package: URI opens the settings page for this app only.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.Velsabex.djmobilelegendterbaruoffline"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					default:
						permissionRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				permissionRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}


	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * track is not live, and a ringtone needs telephony. Each failure shows its own toast.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setTrackAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
								getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtones need a phone; notification and alarm sounds pass this check
					// on any device.
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								com.Velsabex.djmobilelegendterbaruoffline.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, com.Velsabex.djmobilelegendterbaruoffline.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.Velsabex.djmobilelegendterbaruoffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(com.Velsabex.djmobilelegendterbaruoffline.R.string.unable_to_set_no_external_storage,
						getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}


	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = com.Velsabex.djmobilelegendterbaruoffline.R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = com.Velsabex.djmobilelegendterbaruoffline.R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = com.Velsabex.djmobilelegendterbaruoffline.R.string.alarm_sound;
		}
		return getString(nameId);
	}


	/**
	 * A color of -1 means the toolbar theme's primary color is used, and if the theme attribute is
	 * unset the current themeColor stays. The controls and times get the theme color, and the
	 * shuffle and repeat indicators get the inactive accent.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, com.Velsabex.djmobilelegendterbaruoffline.R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, toolbarTheme));
			}
		} else {
			themeColor = color;
		}
		// accentColor equals themeColor when no toolbar theme is set.
		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, com.Velsabex.djmobilelegendterbaruoffline.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), themeColor);
		}
		ImageView playView = (ImageView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(themeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(themeColor);
		}
		ImageView prevView = (ImageView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(com.Velsabex.djmobilelegendterbaruoffline.R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(themeColor);
		}
	}


	/**
	 * Before API 23 the permission needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}


	/**
	 * A missing TelephonyManager counts as telephony, so the ringtone option is hidden only when
	 * the phone type is reported as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Shuffle and repeat modes are kept in this named file, separate from getPreferences, which
	 * holds the list position and playback summary.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * The preference default is OFF, so the fallback to the playlist or service applies only when
	 * no preferences are returned. valueOf throws if an unknown name was stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String str = (prefs != null ? prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) : null);
		Playlist.RepeatMode mode = (str != null ? Playlist.RepeatMode.valueOf(str) : null);
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}


	/**
	 * Same lookup order as getRepeatMode: stored name first, with SEQUENTIAL as the stored
	 * default, then the playlist, then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		String name = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
		}
		if (name != null) {
			result = Playlist.ShuffleMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}


	/**
	 * Stores the first fully visible row, or 0 when none is, as listIndex. With a playlist, its
	 * playback state name and current index are stored too.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Record the index of the first completely visible list item in order
			// to restore it when returning to this activity.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * The manager builds the list from the resource ids in the intent and replies with
	 * PLAYLIST_EXPANDED or an ERROR broadcast. Either reply stops the refresh animation started at
	 * the end.
	 */
	private void expandPlaylist() {
		// Pass the array resources for the file names, titles and
		// descriptions of this app's tracks to the playlist manager.
		Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.action.EXPAND",
											   null,
											   getApplicationContext(),
											   Audio356428_PlaylistManager.class);
		// Same storage key, modes and id as the resource playlist in onCreate, so both sources
		// yield playlists with the same identity.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio356428/playlist_825796_417767_356428";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// Set before the service starts so the manager already has a current playlist when it
		// handles EXPAND.
		Audio356428_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID",
							com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_files);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID",
							com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_titles);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_descriptions);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							com.Velsabex.djmobilelegendterbaruoffline.R.array.Audio356428_track_types);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME",
							"Audio356428_playlist.json");
		// SAVE_AFTER_EXPANDING makes the manager write the file itself, which is why the expanded
		// case does not call savePlaylist.
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
		startService(intent);

		startRefreshAnimation();
	}


	// Hands the given playlist to the audio service, keeping the service's
	// current track and playback state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A null playlist or service does nothing. A service without a playlist simply receives
		// the new one.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service's list is a different list, the new one is adopted only if it
				// matches. Otherwise the method returns early and the service keeps its own list.
				if (!current.isEqualTo(playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service list's current index is reused when the item at that index is
					// the service's current item. Otherwise the new list is searched for that
					// item, then for its URI. For example, if the service is on index 4 holding
					// the current item, the new list also selects index 4.
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every time this activity hands the service a playlist, startIndex is reset to
			// 0 as well.
			audioService.startIndex = 0;
		}
	}


	/**
	 * True only for a bound service whose playlist matches this activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}


	/**
	 * Creates the adapter on first use, otherwise points it at the current playlist, then scrolls
	 * to the saved listIndex. With a service and a playlist, a requested track or the first track
	 * is played if the player is stopped or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter =
				new AudioListAdapter(Audio356428.this,
											this,
											Audio356428.this, // context menu callback
											playlist,
							          		com.Velsabex.djmobilelegendterbaruoffline.R.layout.audio_list_row_audio356428);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll to the last item viewed in the playlist.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// initialAutoPlay is cleared only when one of the autoplay branches ran; otherwise it
		// waits for the service connection.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				// Start playing the requested track if the service is stopped,
				// or paused on another playlist.
				boolean corresponds = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && !corresponds)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (initialAutoPlay) {
				// Start playing the first track if the service is stopped,
				// or paused on another playlist.
				boolean corresponds = playlist.matches(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && !corresponds)) {
					playTrackAt(0);
				}
			}
			else {
				// Nothing to do.
				return;
			}
			initialAutoPlay = false;
		}
	}


	/**
	 * Its result is passed to setAutoPlay when the service connects.
	 */
	private static boolean debugCache() {
		return false;
	}


	// The item whose track information is being retrieved.
	AudioItem pendingItem;


	/**
	 * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; the two
	 * values must stay distinct.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS_SHOW_TRACK_INFO = 3;


	/**
	 * Saved as StatusText and restored in onCreate.
	 */
	private String statusText;


	/**
	 * The running track-info lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	CancellableTask infoTask;


	// The source for which retrieving the stream statistics last failed.
	volatile String lastBadHtml;


	/**
	 * Looked up lazily by the setter methods, so onStop can drop views and later calls find them
	 * again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;


	/**
	 * These codes also select the sound type in onRequestPermissionsResult and
	 * checkStoragePermissionThenSet, so each must map to exactly one RingtoneManager type.
	 */
	private final static int REQUEST_CODE_RINGTONE = 1;
	private final static int REQUEST_CODE_NOTIFICATION = 2;
	private final static int REQUEST_CODE_ALARM = 3;


	private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";


	/**
	 * Used only for the write-settings screen in onActivityResult, and kept apart from the three
	 * sound codes.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

}
