/*
 * Activity that lists a fixed set of audio tracks with play, pause, skip, shuffle and repeat
 * controls, and lets each row be played, shared, inspected or set as a ringtone, notification or
 * alarm sound. Playback goes through a bound AudioService and downloads through a bound
 * AudioCacheService. The activity's `playlist` field is shared with the service whenever the two
 * lists match. The playlist is either built directly from resource arrays in onCreate or loaded,
 * expanded and saved by a separate playlist manager service, which reports back through local
 * broadcasts that PlaylistManagerReceiver handles. Receivers and the audio binding are set up in
 * onStart and released in onStop. Track details are gathered by background tasks and shown through
 * managed dialogs 2 and 3.
 */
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.Velsabex.djmobilelegendterbaruoffline.AudioService.PlaybackState;
import com.Velsabex.djmobilelegendterbaruoffline.CacheItem.CacheState;
import com.Velsabex.djmobilelegendterbaruoffline.Playlist.AdvanceReason;
import com.Velsabex.djmobilelegendterbaruoffline.Playlist.LoadMode;
import com.Velsabex.djmobilelegendterbaruoffline.Playlist.RepeatMode;
import com.Velsabex.djmobilelegendterbaruoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the adapter's row-click and
 * context-menu listener, so taps on rows come back into playTrack and onCreateContextMenu here.
 */
@SuppressWarnings("deprecation")
public class Audio356444 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener
{
	/**
	 * The same file name goes into the load, save and expand intents and into createLoadIntent, so
	 * all playlist manager operations from this screen act on one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio356444_playlist.json";
	/**
	 * Set on both PlaylistExpander instances built here, in expandPlaylist and in onCreate, so
	 * either build path stores under the same key.
	 */
	private static final String PLAYLIST_STORAGE_KEY = "Audio356444/playlist_825796_417767_356444";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000; passed as the maximum playlist age on ordinary
	 * loads, while onCreate passes 0 when it is restoring track info.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound assignment.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Context-menu group ids. The first three also serve as runtime permission request codes,
	 * because checkStoragePermission passes the type straight to requestPermissions and
	 * onRequestPermissionsResult switches on the same values. They must stay distinct from 50.
	 */
	private static final int CONTEXT_SET_RINGTONE = 1;
	private static final int CONTEXT_SET_NOTIFICATION = 2;
	private static final int CONTEXT_SET_ALARM = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_QUEUE_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_TRACK = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESTART = 18;
	private static final int CONTEXT_CLEAR_FROM_CACHE = 19;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
	 * dialog, the refresh state and the status text survive recreation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_ITEM = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Unlike the keys above, this key and the next are read from the launching intent, not from
	 * saved state. A missing track extra yields -1, which means no requested track.
	 */
	private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Name of the shared preferences file behind getPrefs(), which holds the shuffle and repeat
	 * modes.
	 */
	private static final String PREFS = "com.Velsabex.djmobilelegendterbaruoffline.AudioActivity";
	/**
	 * The list index, player state and current track are written with getPreferences, which is the
	 * activity's own file, not the PREFS file that holds the two mode keys.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final int DEFAULT_LIST_INDEX = 0;

	/**
	 * Extras placed on intents sent to AudioService and AudioCacheService. The cache service
	 * receives them only when it is not bound and an explicit start intent is used instead.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY";
	private static final String ACTION_CACHE_DOWNLOAD = "com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME";

	private static boolean showHints = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable delegates
	 * to it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set from the toolbar swatch and applied as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and AudioServiceReceiver
	 * compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Set when audioConnection connects and cleared in onDestroy. Most control paths check it for
	 * null, because the binding can still be pending.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Several cache actions then fall back to explicit start
	 * intents for AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root of the dialog-2 layout, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * The trackInfo* fields hold what dialog 2 shows. showTrackInfo fills them, onCreate restores
	 * them, and onPrepareDialog shows only the non-empty ones.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before showDialog(3) and cleared when the
	 * result is shown, when the lookup is cancelled, or in onDestroy.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	CancellableTask trackInfoTask;
	/**
	 * When this equals a live item's URI, isNewUrl returns false and dialog 3 shows empty listener
	 * stats without a remote lookup. volatile makes a write on any thread visible to the read in
	 * isNewUrl.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than being built in onCreate.
	 * It drives the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification. It is cleared after
	 * the first autoplay attempt in onServiceConnected or updateAdapter.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null when the menu is not built yet or the refresh entry was removed.
	 * When it is null, showRefreshProgress records the request in progressPending instead.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean needRefresh;
	/**
	 * True while dialog 2 is meant to be visible. It is saved across recreation and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown in the adapter. It may be replaced by the service's own instance when the two
	 * match, or by a playlist the manager loaded.
	 */
	private Playlist playlist;
	private CacheHolder cacheHolder;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate looks up the default; its name is the fallback text when a share message
	 * would be empty.
	 */
	int defaultColor = -1;
	/**
	 * Sound type (1–3) and row waiting for a permission; -1 means nothing pending. Each grant,
	 * denial or cancel path resets both fields.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Nearly opaque white until applyColorScheme derives the real active and inactive colors from
	 * the theme.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * audioBound turns true once the service connects. bindRequested turns true as soon as
	 * bindService is called, so onStart does not bind twice and onStop unbinds even if the
	 * connection never completed.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blink tick, so the current-time text alternates between visible and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from background
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index requested by the launching intent, or -1. It wins over autoPlayOnStart and is
	 * cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder is a ServiceBinder whose serviceRef yields the AudioService instance.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				audioBound = true;
				updateSeekBar();

				// Blink the current time while the service is paused
				if (audioService.getPlaybackState() == PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}

				// Check if we are playing this audio
				if ((playlist != null) && (audioService != null))
				{
					// A service with no playlist receives this one without autoplay. A service
					// already holding a matching playlist keeps it, and the activity adopts that
					// instance and points the adapter at it, so both share the current index and
					// playback state.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.matches(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}

					// An explicit track from the launching intent wins over the plain autoplay
					// flag. Both flags are cleared so autoplay happens at most once per bind.
					// Playback starts only while the service is stopped, or paused on another playlist.
					boolean startPlayback = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
					// Example: if the service is paused on this same playlist, startPlayback is
					// false, so the paused track is left alone and autoPlayTrack is still reset to
					// -1.
					if (autoPlayTrack >= 0)
					{
						if (startPlayback)
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					}
					else if (autoPlayOnStart)
					{
						if (startPlayback)
						{
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}

				// Icons are refreshed once the service is known, since getShuffleMode and
				// getRepeatMode may consult it.
				updateModeIcons();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// Only the flag changes here; audioService keeps its reference until onDestroy.
				audioBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheBound = true;

				// switchCache runs before loadCache on every connect; both file names are fixed
				// here.
				cacheService.switchCache("audio_cache.dat");
				cacheService.loadCache("Audio356444_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				// Cleared so nothing reads a holder from a service that is gone.
				cacheHolder = null;
			}
		};

	/**
	 * Each tick toggles the current-time view. Callers start the timer on Paused and stop it on
	 * Playing, Stopped and Preparing, then force the view back to VISIBLE so it is not left hidden
	 * mid-blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Pushes the service position into the seek bar and time text and reposts itself every 1000
	 * ms. It stops rescheduling as soon as the service reports it is not playing.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position = audioService.getPosition();

						if (position != -1)
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormat.format(position));
						}
						else
						{
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}

						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	/**
	 * Builds the share text from the item's metadata. Example: title "Song", artist "A", no album,
	 * year "2000", remote URI U gives "Song (A, 2000) U", which is then inserted into the
	 * listening_to string. Without a title only the URI is used. A null item yields listening_to
	 * with an empty argument.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			// Title
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				// Artist, album, year
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				nowPlaying = title;

				if (hasArtist || hasAlbum || hasYear)
					nowPlaying += " (";

				if (hasArtist)
				{
					nowPlaying += artist;

					if (hasAlbum)
						nowPlaying += ", " + album;

					if (hasYear)
						nowPlaying += ", " + year;
				}
				else if (hasAlbum)
				{
					nowPlaying += album;

					if (hasYear)
						nowPlaying += ", " + year;
				}
				else if (hasYear)
					nowPlaying += year;

				if (hasArtist || hasAlbum || hasYear)
					nowPlaying += ")";

				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				// Fall back to the URI when there is no title
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					nowPlaying = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the pending action, then either runs it at once (permission already granted) or asks
	 * for WRITE_EXTERNAL_STORAGE. The request code is the sound type, so
	 * onRequestPermissionsResult can resume the right action. If a rationale is due, the request
	 * waits behind a confirm dialog whose cancel paths clear the pending state.
	 */
	private void checkStoragePermission(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRationale)
			{
				// The user has previously denied the request, so explain what is being requested and why.
				String rationale = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The user pressed OK. Try requesting the permission again.
									ActivityCompat.requestPermissions(Audio356444.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
									break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
						}
					};

				showConfirmDialog(rationale, listener, cancelListener);
			}
			else
			{
				// The type doubles as the request code here too, matching the cases in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else
		{
			// Only types 1–3 do anything; any other type just clears the pending state below.
			switch (type)
			{
				case CONTEXT_SET_RINGTONE: setAudioAs(index, RingtoneManager.TYPE_RINGTONE); break;
				case CONTEXT_SET_NOTIFICATION: setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case CONTEXT_SET_ALARM: setAudioAs(index, RingtoneManager.TYPE_ALARM); break;
			}

			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored playlist file. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
	 * PlaylistManagerReceiver fall back to expandPlaylist.
	 */
	private void startPlaylistLoad(long maxPlaylistAge)
	{
		Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.action.LOAD",
			null, this, Audio356444_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * Completion path for a track-info lookup. It drops the task references at once, then on the
	 * UI thread removes progress dialog 3, fills the trackInfo* fields and shows dialog 2. Artist,
	 * album and year are always blanked here, so onPrepareDialog hides those rows for info shown
	 * this way.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);

						String nl = System.getProperty("line.separator");
						String shoutcast;
						// With no stats the title is the item title alone and the statistics
						// section stays empty, so onPrepareDialog hides it.
						if ((stats == null) || (stats == ListenerStats.empty()))
						{
							trackInfoTitle = item.title;
							shoutcast = "";
						}
						else
						{
							String songTitle = stats.getSongTitle();
							// Example: title "Song" with song title "Dance" becomes "Song", a blank
							// line, then "Dance".
							trackInfoTitle = ((songTitle.length() > 0) ? item.title + nl + nl + songTitle : item.title);

							// Any non-zero online value counts as online.
							int statusResId = ((stats.online != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
							String status = getString(statusResId);
							String listeners = getString(R.string.metadata_current_listeners,
								stats.currentListeners, stats.uniqueListeners);
							String peak = getString(R.string.metadata_peak_listeners,
								stats.peakListeners);
							String max = getString(R.string.metadata_max_listeners,
								stats.maxListeners);
							String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
							shoutcast = status +
								nl + listeners +
								nl + peak +
								nl + max +
								nl + bitrate;
						}

						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						showDialog(2);
					}
				});
		}
	}

	/**
	 * Drops the task and item references without showing anything.
	 */
	void clearPendingTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	void trackScrollReset()
	{
		trackInfoScrollY = 0;
	}

	private void setShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist. The service's
	 * list is shuffled only when it is not equal to the activity's list, so a shared list is not
	 * shuffled twice. The choice is committed synchronously to PREFS. Menu paths pass a null
	 * prompt, so no toast appears.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String prompt)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist playlist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if ((this.playlist == null) || !playlist.isEqualTo(this.playlist))
					playlist.shuffle();
			}
		}

		setShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0))
			showToast(prompt);
	}

	private void setRepeatIcon(RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter and the activity's playlist through its field.
	 * The choice is then stored like the shuffle mode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String prompt)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		setRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0))
			showToast(prompt);
	}

	/**
	 * Both icons follow the stored preferences, which getShuffleMode and getRepeatMode read first.
	 */
	private void updateModeIcons()
	{
		setShuffleIcon(getShuffleMode());
		setRepeatIcon(getRepeatMode());
	}

	/**
	 * Part of the sound-assignment flow: OK opens the write-settings screen, and onActivityResult
	 * then continues with checkStoragePermission if writing is now allowed.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		// Setting a sound needs permission to modify system settings, which is granted in the Settings app
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		String rationale = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Open the system settings screen for this app
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open on this app's own
							// entry.
							intent.setData(Uri.parse("package:com.Velsabex.djmobilelegendterbaruoffline"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							// The user cancelled.
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
			};

		showConfirmDialog(rationale, listener, cancelListener);
	}

	/**
	 * One click listener serves both buttons and tells them apart by the `which` argument. The
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String prompt,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is made visible (when the views exist). Pause shows only when
	 * playing is true and the service is playing this activity's list.
	 */
	private void updateControls(boolean playing)
	{
		// Show the pause button only while this playlist is the one playing
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false when the cache service is unbound or the name is null or empty; otherwise it
	 * checks that the file exists at the path the cache service reports.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Returns false for a null URL. Otherwise a URL is new unless it equals lastBadHtml; for
	 * example, with lastBadHtml null, every non-null URL is new.
	 */
	private boolean isNewUrl(String url)
	{
		boolean newUrl = false;
		if (url != null)
		{
			String last = lastBadHtml;
			newUrl = ((last == null) || !url.equals(last));
		}
		return newUrl;
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track. If
	 * the service holds a different playlist that does not match the loaded one, it returns early
	 * and the service is left untouched. Otherwise the service's index is reused when it still
	 * points at the service's current item; failing that, the item is searched in the loaded list,
	 * first as an item and then by URI. The playback state is copied over before setPlaylist.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(loadedPlaylist))
						return;

					// Carry the service's current track over to the loaded playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: service index 3 whose item is the service's current item keeps
					// currentIndex 3; if index 3 holds a different item, the current item is
					// looked up in the loaded list instead.
					if ((currentIndex == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentItem);

							// Not found as an item, so try to find it by its URI
							if (currentIndex == -1)
								currentIndex = loadedPlaylist.indexOf(currentItem.uri);
						}
						else
							currentIndex = -1;
					}

					// An index of -1, or one beyond the loaded list, leaves the loaded playlist's
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex))
						loadedPlaylist.setCurrentIndex(currentIndex);
				}

				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The stored name is parsed with valueOf, and SEQUENTIAL is used when nothing is stored.
	 * Because getString returns the default rather than null, the fallback chain below runs only
	 * when getPrefs returns null.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the stored default.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
	 * exists, its playback state and current index. updateAdapter later scrolls back to that row.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, position);

					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate for most UI updates: true only when a service exists and holds a playlist that matches
	 * this activity's.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) &&
			playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Before Android 6.0 there is no separate write-settings grant, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Assumes telephony when no TelephonyManager is available; false only when the phone type is
	 * NONE. The ringtone menu entry and setAudioAs both consult it.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * Swaps the refresh item for a progress action view. If the menu does not exist yet,
	 * progressPending is set so onCreateOptionsMenu can apply the progress view when it builds the
	 * menu.
	 */
	private void showRefreshProgress()
	{
		boolean pending = false;

		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		else
			pending = true;

		progressPending = pending;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop drops it. The bar is enabled only
	 * while the service plays this playlist. It sets max, progress and the two time labels from
	 * the service and starts progressUpdater when playing. A new change listener is installed each
	 * time; user drags seek the service only if this playlist is still playing, otherwise they
	 * just update the label.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// playTrack and onStop null trackTitleView, so the next call here refreshes
					// the title from the service.
					if (trackTitleView == null)
						setTrackTitle(audioService.getTrackTitle());

					int position = audioService.getPosition();
					String currentTimeText = "0:00";
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTimeText = TimeFormat.format(position);
					}
					else
						seekBar.setProgress(0);

					setCurrentTime(currentTimeText);

					int duration = audioService.getDuration();
					String totalTimeText = ((duration != -1) ?
						TimeFormat.format(duration) : "0:00");
					setTotalTime(totalTimeText);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) { }

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) { }

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && (audioService != null))
							{
								if (isPlayingPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					});

				updateControls(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * The playlist is handed over through the manager's static setLoadedPlaylist before the SAVE
	 * intent starts the service, so the service finds it when it runs.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.action.SAVE",
			null, this, Audio356444_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio356444_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from resources in the manager service. A bare expander carries the
	 * key, modes and id, and the resource array ids travel as extras. SAVE_AFTER_EXPANDING asks
	 * the manager to store the result. The progress indicator stays up until PLAYLIST_EXPANDED, or
	 * an ERROR broadcast with ERROR_EXPANDING, hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio356444_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = PLAYLIST_STORAGE_KEY;
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The class name is used as the playlist id here and in onCreate, so both build paths tag
		// their playlists the same way.
		expander.playlistId = getClass().getName();
		Audio356444_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio356444_track_files);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio356444_track_titles);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio356444_track_descriptions);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio356444_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still records
	 * the latest title.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means "derive from the toolbar theme's primary color". The inactive color is
	 * derived from the active one through the theme, or equals it when no toolbar theme is set.
	 * Shuffle and repeat start in the inactive color until updateModeIcons recolors them.
	 */
	private void applyColorScheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId));
		}
		else
			activeColor = color;

		inactiveColor = activeColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId), activeColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);
		TextView current = (TextView)findViewById(R.id.time_current);
		if (current != null)
			current.setTextColor(activeColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null)
			total.setTextColor(activeColor);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
	 * telephony for ringtones. It then passes the item, the playlist folder and the sound type to
	 * SetRingtoneService.
	 */
	private void setAudioAs(int itemIndex, final int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null)
				{
					if (item.source.isLive())
					{
						String message = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Sets the current index first, then asks the service to play that index through a play-action
	 * intent. Nothing is sent unless the adapter has an item there and a service reference exists.
	 * If the binding was lost, it binds again; otherwise updateSeekBar refreshes the controls and,
	 * because trackTitleView was cleared, the title.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = ((adapter != null) ? adapter.getItem(index) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, index);
				startService(intent);

				trackTitleView = null;

				if (!audioBound)
				{
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Creates the adapter on first use, or swaps its playlist, then scrolls to the row
	 * savePosition stored. The autoplay rule below matches onServiceConnected. Whichever of the
	 * two first sees both a playlist and a service performs it, and both clear the flags so it
	 * happens at most once.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio356444));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(PREF_LIST_INDEX, DEFAULT_LIST_INDEX);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if ((playlist != null) && (audioService != null))
		{
			// Autoplay starts only while the service is stopped, or while it is paused on a
			// different list. The flags are cleared either way, so autoplay is tried once.
			if (autoPlayTrack >= 0)
			{
				// Start playing unless this playlist is already paused in the service
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(currentPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				// Start playing unless this playlist is already paused in the service
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(currentPlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
				autoPlayOnStart = false;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio356444_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * On return from the settings screen, the pending sound action continues to the storage check
	 * only if writing is now allowed and both pending values are set. A refusal clears the pending
	 * state. The result is always passed on to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				if (canWriteSettings())
				{
					if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1))
						checkStoragePermission(pendingPermissionType, pendingPermissionIndex);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Used to implement AudioListAdapter.OnItemClickListener
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
		}
	}

	// Used to implement AudioListAdapter.OnContextMenuCreateListener
	@Override
	public final void onCreateContextMenu(ContextMenu menu, final int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(CONTEXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Item id -1 means no row and falls through to super. Sound actions go through the
	 * write-settings permission first and then the storage permission. Track info sets
	 * gettingTrackInfo and opens dialog 3, whose onPrepareDialog starts the lookup.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			int groupId = item.getGroupId();

			Intent intent;
			switch (groupId)
			{
				case CONTEXT_SET_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							checkStoragePermission(CONTEXT_SET_RINGTONE, index);
						else
							requestWriteSettingsPermission(CONTEXT_SET_RINGTONE, index);
					}
					break;

				case CONTEXT_SET_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							checkStoragePermission(CONTEXT_SET_NOTIFICATION, index);
						else
							requestWriteSettingsPermission(CONTEXT_SET_NOTIFICATION, index);
					}
					break;

				case CONTEXT_SET_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							checkStoragePermission(CONTEXT_SET_ALARM, index);
						else
							requestWriteSettingsPermission(CONTEXT_SET_ALARM, index);
					}
					break;

				case CONTEXT_SHARE:
					if (shareEnabled)
					{
						intent = null;

						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null)
							{
								String nowPlaying = getNowPlayingText(currentItem);
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, defaultColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;

				case CONTEXT_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null)
						{
							gettingTrackInfo = currentItem;
							showDialog(3);
						}
					}
					break;

				case CONTEXT_PLAY:
				case CONTEXT_PLAY_TRACK:
					playTrack(index);
					break;

				case CONTEXT_PAUSE:
					if ((audioService != null) && (playlist != null))
					{
						boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						// Pause, stop and restart act on the service only when this row is the
						// current track of the playlist the service is playing.
						if (isSamePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case CONTEXT_STOP:
					if ((audioService != null) && (playlist != null))
					{
						boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						if (isSamePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// For the current track, the service seeks to 0 and the cached progress is reset.
				// For any other row, only the cached progress is reset, and only when the cache
				// service is bound. The list is redrawn when something changed.
				case CONTEXT_RESTART:
					if ((audioService != null) && (playlist != null))
					{
						boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						boolean postChange = false;
						if (isSamePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(index), 0);
							postChange = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
								postChange = true;
							}
						}

						if (postChange)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case CONTEXT_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.source.isLive())
						{
							// Download the track and play it once the download completes
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = trackItem.title;

							Intent autoPlay = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.PLAY",
								null, this, AudioService.class);
							autoPlay.putExtra(EXTRA_TRACK_INDEX, index);
							// Player type 0, the same value onStart and the play button use.
							autoPlay.putExtra(EXTRA_PLAYER_TYPE, 0);
							if (playlist != null)
								autoPlay.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_ID", playlist.id);
							autoPlay.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio356444_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty())
								autoPlay.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TITLE", title);

							// Pass an intent that loads the playlist again before playing
							Intent playlistIntent = Audio356444_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							int loadRequestCode = IdGenerator.next();
							PendingIntent playlistPendingIntent = PendingIntent.getService(this, loadRequestCode, playlistIntent, 0);
							autoPlay.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_LOAD_INTENT",
								playlistPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);

							if (pendingIntent != null)
							{
								// The bound service takes the PendingIntent directly. Otherwise an
								// explicit DOWNLOAD start intent carries the URI, the autoplay
								// flag and the same PendingIntent.
								if (cacheService != null)
									cacheService.download(trackItem.uri, false, true, pendingIntent);
								else
								{
									intent = new Intent(ACTION_CACHE_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
									intent.putExtra(EXTRA_AUTOPLAY, true);
									intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
					break;

				case CONTEXT_QUEUE_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						// Live streams and items that are not downloadable are skipped silently.
						if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.source.isLive())
						{
							if (cacheService != null)
								cacheService.queueDownload(trackItem.uri);
							else
							{
								intent = new Intent(ACTION_CACHE_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, false);
								startService(intent);
							}
						}
					}
					break;

				case CONTEXT_CANCEL_DOWNLOAD:
					// Cancelling needs the bound service; there is no start-intent fallback here.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null)
							cacheService.cancelDownload(trackItem.uri);
					}
					break;

				case CONTEXT_CLEAR_FROM_CACHE:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							if (cacheService != null)
								cacheService.deleteCache(trackItem.uri);
							else
							{
								intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			// Handled groups consume the event even when their guard conditions skipped the
			// action.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play re-hands the playlist to the service and starts at the playlist's
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this list, skipping goes through the service. Otherwise
				// only the local current index moves and the list is redrawn to show it.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between the two modes using the stored value, then shows a toast
				// confirming the new mode.
				ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies service broadcasts to the controls, but ignores every broadcast while the service is
	 * not playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.STATE");

				switch (PlaybackState.valueOf(state))
				{
					case Stopped:
						// onStop drops seekBar, so it may need a fresh lookup here.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updateControls(false);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updateSeekBar();
						updateControls(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updateControls(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// Preparing shows the new title and the pause button, and resets time and
					// progress to zero before the first position arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());

						updateControls(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					default:
						break;
				}

				// Refresh the list so the playing indicator follows the state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track string. A non-empty text that arrives while
				// stopped blanks the title instead, unless the title already shows no_track.
				String nowPlaying = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null)
					nowPlaying = "";

				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped) &&
					(statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title as it is.
				String errorMessage = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts to the playlist manager's results, adopting a loaded or expanded playlist while
	 * keeping the user's stored shuffle and repeat modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the `playlist` field is replaced, so it compares the service's
				// list with the previous playlist. A service with no playlist counts as playing
				// this one.
				boolean isPlayingPlaylist = ((audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				// Preserve the repeat and shuffle modes
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio356444_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateModeIcons();

					// Writes the adopted playlist back through the manager after the modes and
					// service state are applied.
					savePlaylist();

					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if ((audioService != null) && isPlayingPlaylist() &&
						(audioService.getPlaybackState() == PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If the playlist wasn't loaded, create it from the track resources
				expandPlaylist();
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as for a loaded playlist, but without savePlaylist, since
				// expandPlaylist already asked the manager to save. The progress indicator is
				// hidden whether or not a playlist arrived.
				boolean isPlayingPlaylist = ((audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				// Preserve the repeat and shuffle modes
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio356444_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateModeIcons();

					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only ERROR_EXPANDING changes the UI, by hiding the refresh progress; the
					// other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist row's cache entry with the files on disk and
	 * with the player's state. It returns whether any entry changed so onPostExecute can redraw
	 * the list. The pass stops between rows once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio356444 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean isOnline = NetworkUtils.isDownloadAllowed();

				// Bring the cache states in line with the cached files and the current playback
				if (activity.audioService != null)
				{
					// Player state is applied only when this list is the one the service holds;
					// otherwise AudioItem.empty() is what rows are compared against.
					boolean syncService = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (syncService ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();

					for (int index = 0; (index < size) && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded)
								{
									// A downloaded flag is kept only when the cached file exists;
									// otherwise it is cleared.
									if (!activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									// An entry marked DOWNLOADED but not flagged is either
									// confirmed (same condition) or reset to NONE.
									if (activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheState.NONE);
									updated = true;
								}

								CacheState state = cacheItem.state;
								// Queued entries are queued again only when downloads are allowed.
								// PLAYING or STREAMING entries that are not the service's current
								// item are marked STOPPED.
								if (isOnline && (state == CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.source.isLive())
										activity.cacheService.queueDownload(item.uri);
								}
								else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) &&
									(!syncService || !isCurrentItem))
								{
									activity.cacheService.setStatus(uri, CacheState.STOPPED);
									updated = true;
								}
							}

							// The current item takes the player's state regardless of what is in the cache.
							if (syncService && isCurrentItem)
							{
								CacheState state = null;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										state = CacheState.STREAMING;
									else
										state = CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
									state = CacheState.PAUSED;

								// When the player is neither playing nor paused, the current row's
								// cache status is left as it is.
								if (state != null)
								{
									activity.cacheService.setStatus(uri, state);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded-flag reconciliation runs; no playback
					// states are touched.
					int size = activity.playlist.size();

					for (int index = 0; (index < size) && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded)
								{
									if (!activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									if (activity.isCachedFileAvailable(cacheItem.fileName))
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheState.NONE);
									updated = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			boolean updated = ((Boolean)result).booleanValue();

			if (!isCancelled() && updated && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Runs before each showing of a managed dialog. For dialog 2 it copies the trackInfo* fields
	 * into the view, hiding heading, line and text for any empty field. For dialog 3 it starts the
	 * lookup suited to the item's source.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				String title;
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					title = trackInfoTitle;
					// A null or empty title shows the track_has_no_title string instead.
					if ((title == null) || (title.length() == 0))
						title = getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				String year = trackInfoYear;
				if ((year != null) && (year.length() > 0))
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(year);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				String shoutcast = trackInfoShoutcast;
				if ((shoutcast != null) && (shoutcast.length() > 0))
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(shoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				String description = trackInfoDescription;
				if ((description != null) && (description.length() > 0))
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(description);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the view has been laid out with
							// the new text; scrolling earlier could be clamped to the old content
							// height.
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			AudioItem item = gettingTrackInfo;
			if (item != null)
			{
				// Live items fetch listener stats remotely unless their URI equals lastBadHtml, in
				// which case empty stats are shown at once.
				if (item.source.isLive())
				{
					if (isNewUrl(item.uri))
					{
						gettingTrackInfo = item;

						Audio356444DownloadListener listener = new Audio356444DownloadListener(this, item);
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
					else
						showTrackInfo(item, ListenerStats.empty());
				}
				else
				{
					gettingTrackInfo = item;

					Audio356444TrackInfoCallback listener = new Audio356444TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;

						try
						{
							String uri = item.uri;
							String path = (playlist != null) ? playlist.folder : null;
							// Example: folder "audio" and URI "a.mp3" open the asset
							// "audio/a.mp3"; a null or empty folder uses the URI as is.
							if ((path != null) && !path.equals(""))
								uri = path + "/" + uri;

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null)
								handler.post(new Audio356444BlankInfoRunnable(this, item));
						}
					}
					else
					{
						LocalMetadataTask localTask = new LocalMetadataTask(listener);
						trackInfoTask = localTask;
						localTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Dialog 3 opened without an item posts the load-failed runnable.
				if (handler != null)
					handler.post(new Audio356444LoadFailedRunnable(this));
			}
		}
	}

	/**
	 * Dialog 2 stores its inflated view in trackInfoView, and its OK and cancel handlers clear
	 * showingTrackInfo. Cancelling dialog 3 cancels a running lookup and removes the dialog, so
	 * the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // Track Info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				return builder.create();
			}

			case 3: // Getting Track Info
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;

								gettingTrackInfo = null;
								removeDialog(3);
							}
						}
					});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share item is shown as an action or removed. The refresh item is kept only when
	 * needRefresh is set, and a progress request recorded earlier is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu submenu = shuffleModeMenu.getSubMenu();
			if (submenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				int resId = (shuffleMode == ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = submenu.findItem(resId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu submenu = repeatModeMenu.getSubMenu();
			if (submenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK: resId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem menuItem = submenu.findItem(resId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries leave itemHandled false after applying the mode, so super also sees them.
	 * Repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.share:
			{
				Audio356444 activity = this;

				String message = "";

				AudioService service = audioService;
				String trackTitle;
				// The share text comes from the service's track when it has one, otherwise from
				// the playlist's current item. When both are empty, the default color's name is
				// used.
				if ((service != null) && service.hasTrack())
				{
					trackTitle = service.getTrackTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = service.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (message.length() > 0) message += " ";
						message += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					message = getNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0)
					message = getString(R.string.listening_to, ColorNames.getName(activity, defaultColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				activity.startActivity(intent);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before the rebuild, so updateAdapter can scroll
				// back to the same row afterwards.
				savePosition();
				expandPlaylist();
				break;
			}

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				else
					itemHandled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else
					itemHandled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(RepeatMode.OFF, null);
				else
					itemHandled = false;
				break;

			default:
				itemHandled = false;
				break;
		}

		if (itemHandled)
			return true;

		if (super.onOptionsItemSelected(item))
			return true;

		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll row and playback info every time the activity leaves the foreground.
		savePosition();

		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For manager-backed playlists only: an EXPANDED status re-expands from resources, and
		// SAVED reloads the stored file with the one-day limit. Any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio356444_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(ONE_DAY_IN_MILLISECS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
			outState.putParcelable(KEY_ITEM, gettingTrackInfo);

		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			// The scroll offset is read from the live dialog view so the restored dialog opens at
			// the same place.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS, progressPending);
		outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Request codes are the context-menu sound types passed by checkStoragePermission. A denial
	 * does nothing, and the pending state is cleared in every case afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case CONTEXT_SET_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case CONTEXT_SET_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Maps the three sound types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int typeResId = 0;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE: typeResId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: typeResId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: typeResId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(typeResId);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action unless a bind is already in progress or connected.
		// localBroadcast is set in onCreate, which always runs before onStart.
		if (!audioBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so a start/stop cycle never registers one twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED");

			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			// localBroadcast listens to LocalBroadcastManager messages
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356444.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is still saving or expanding.
		if (playlistExpandable && !Audio356444_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds whenever a bind was requested, even if it never connected, and resets both flags
		// so onStart binds again.
		if (audioBound || bindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next lookups find them again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set first because onStart registers receivers through it.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio356444_activity_title);

		ViewStub musicLayout = (ViewStub)findViewById(R.id.music_controls);
		if (musicLayout != null)
		{
			// The controls are inflated before the buttons below are looked up. NO_ID keeps the id
			// declared in the inflated layout instead of replacing it.
			musicLayout.setLayoutResource(R.layout.music_controls);
			musicLayout.setInflatedId(ViewStub.NO_ID);
			View inflated = musicLayout.inflate();
			if (inflated == null)
				musicLayout.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Look up the default color once
		if (defaultColor == -1)
			defaultColor = ColorNames.getDefault(this);

		boolean restoringTrackInfo = false;

		// Restoring the track-info state also decides the playlist's load age below: any restored
		// dialog or pending item forces a load with age 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			gettingTrackInfo = savedInstanceState.getParcelable(KEY_ITEM);
			if (gettingTrackInfo != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
			fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}

		// Auto-play only on a fresh start that did not come from the notification
		autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

		boolean loadingOrExpanding = Audio356444_PlaylistManager.isLoadingOrExpanding(this);

		// If the manager is idle, an expandable playlist is loaded through it. Otherwise the
		// playlist is built here from the resource arrays and shown at once.
		if (!loadingOrExpanding)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio356444_track_types, R.array.Audio356444_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				long maxAge = (restoringTrackInfo ? 0L : ONE_DAY_IN_MILLISECS);
				startPlaylistLoad(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = PLAYLIST_STORAGE_KEY;
				expander = expander.withResources(this, R.array.Audio356444_track_files,
					R.array.Audio356444_track_titles,
					R.array.Audio356444_track_descriptions,
					R.array.Audio356444_track_types);
				expander.loadMode = LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();

				updateAdapter();
			}
		}
		else
		{
			// While the manager is busy, the result arrives later by broadcast. Only a fresh start
			// recomputes expandability, and the progress indicator is shown only for an expand in
			// progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio356444_track_types, R.array.Audio356444_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio356444_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdLayout);

		// The rotation at creation time is kept in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Apply the color scheme once the theme is loaded
		applyColorScheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The banner is shown again once delayed ads become available.
		AdManager.showBanner(this, contentAdLayout);
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled and the service reference cleared before super.onDestroy, so
		// later callbacks do not reach a service from a finished activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int totalPrimaryColor, int accentColor)
	{
		// -1 means no primary color was found, so the controls keep their background. The accent
		// color still goes to applyColorScheme, where -1 selects the theme-derived colors.
		if (totalPrimaryColor != -1)
		{
			toolbarColor = totalPrimaryColor;
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null)
				musicLayout.setBackgroundColor(toolbarColor);
		}

		applyColorScheme(accentColor);
	}
}
