/*
 * Runs an audio playlist screen. It builds or loads a Playlist, lists its tracks in a
 * RecyclerView, and drives AudioService by binding to it and sending it play, pause, stop,
 * previous and next intents. Playlists come either straight from resource arrays or from
 * Audio356465_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts. PlaylistManagerReceiver turns those broadcasts back into the playlist
 * field, the adapter and the service's playlist. The playlist and audioService fields are the
 * state most methods read, and the auto-play flags are consumed by whichever of
 * refreshPlaylistAdapter and onServiceConnected first has both. onStart binds and registers the
 * receivers, and onStop saves, unbinds and unregisters, so broadcasts reach the screen only
 * between those calls.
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
import android.content.res.AssetManager;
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
import android.support.v4.content.ContextCompat;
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
import com.Velsabex.djmobilelegendterbaruoffline.Playlist.RepeatMode;
import com.Velsabex.djmobilelegendterbaruoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio356465 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	/**
	 * Starts as -1 and is replaced in onCreate by ColorNames.getDefault; both share paths turn it
	 * into a name for their fallback text when no track text can be built.
	 */
	int defaultColor = -1;
	/**
	 * Holds the pending set-as type (1 ringtone, 2 notification, 3 alarm) between asking for a
	 * permission and receiving the answer; -1 means nothing is pending, and every answer path
	 * resets it.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index paired with permissionRequestCode; it is kept and reset together with it, and
	 * onActivityResult resumes only when both are not -1.
	 */
	private int permissionTrackIndex = -1;

	/**
	 * Local broadcasts only reach receivers registered through this manager; onStart registers the
	 * three receivers below and onStop unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is null while unregistered; onStart checks for null before registering,
	 * so one start/stop cycle never registers the same kind twice.
	 */
	private Audio356465.AudioServiceReceiver audioReceiver;
	private Audio356465.SetRingtoneReceiver ringtoneReceiver;
	private Audio356465.PlaylistManagerReceiver playlistReceiver;

	/**
	 * Assigned in playerConnection.onServiceConnected and cleared only in onDestroy; until the
	 * first connection it is null, which is why nearly every caller checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection; while it is null, the download, queue and delete actions fall back
	 * to starting AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it is saved across
	 * recreation and compared with the no_track string to decide whether a stop clears the title.
	 */
	private String statusText;

	// Tracking the info dialog
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied by a post in
	 * onPrepareDialog after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the content of dialog 2; they are filled by fillTrackInfo, saved
	 * in onSaveInstanceState and restored in onCreate under matching keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Dialog 3 reads it in onPrepareDialog to start the lookup,
	 * and it is saved in instance state so a rebuilt screen still knows the item.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo or clearPendingTrackInfo forget it.
	 */
	CancellableTask metadataTask;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills dialog
	 * 2 only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Volatile, so a write from any thread is seen by isNewBadHtml on the main thread, which
	 * compares live stream uris against it.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource arrays describe a playlist that must be expanded by the manager; it
	 * decides load versus direct build in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. It is replaced when the manager loads or expands one, and by
	 * the service's own instance when onServiceConnected finds the two match.
	 */
	private Playlist playlist;
	private CacheHolder infoLoader;

	/**
	 * The view fields below are looked up lazily and reset to null in onStop, so each start finds
	 * them again from the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again if the refresh item is
	 * removed; the spinner methods only touch it when present.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
	 * once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; it is set for expandable playlists and
	 * survives recreation through instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Fresh-launch auto-play flag; together with autoPlayTrack it is consumed at most once by
	 * refreshPlaylistAdapter or onServiceConnected.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track to auto-play taken from the AutoPlayTrack intent extra; -1 means none, and it takes
	 * priority over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A single Toast is reused by showToast, so quick successive messages replace each other
	 * instead of queueing.
	 */
	private Toast toast = null;

	private int rotation = -1;
	/**
	 * activeColor tints the transport controls and times; inactiveColor tints the shuffle and
	 * repeat icons when those modes are off. applyToolbarColors recomputes both.
	 */
	private int activeColor = 0xDFFFFFFF; // Replaced by swatch
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * These flags decide which context-menu entries onCreateContextMenu adds and which groups
	 * onContextItemSelected acts on; shareMenuEnabled keeps or removes the toolbar share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * serviceBindRequested is set as soon as bindService is called, so onStart does not bind a
	 * second time before the connection arrives; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Visibility that the next blink tick will apply to the current-time view.
	 */
	private boolean blinkVisible = false;

	private boolean retainingConfig;

	/**
	 * Created with the activity, so runnables posted to it run on the activity's main thread; the
	 * info dialog work is posted through it.
	 */
	private final Handler handler = new Handler();

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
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
	 * Moves the seek bar and time text to the service's position, then reposts itself after 1000
	 * ms only while the service is playing; setupSeekBar starts the loop again when playback
	 * resumes.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (seekBar == null)
			{
				return;
			}
			int position = audioService.getPosition();

			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			}
			else
			{
				// A position of -1 is handed to the seek bar as is, and ProgressBar clamps it into
				// its range, while the time text is forced to "0:00".
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Examples: title "Song", album "A", year "2001" gives "Song (A, 2001)". No album, artist "B"
	 * and year "1999" gives "Song (B, 1999)". isRemote appends the uri after a space. An empty
	 * title uses the uri alone. The result always goes through R.string.listening_to.
	 */
	private String describeTrack(AudioItem item)
	{
		String shareText = "";
		// With a null item, shareText stays empty and the result is listening_to formatted with an
		// empty string.
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						shareText = title + " " + item.uri;
					}
					else
					{
						shareText = item.uri;
					}
				}
				else
				{
					shareText= title;
				}
			}
			else
			{
				// An empty or null title falls back to the uri; if the uri is also empty,
				// shareText stays "".
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					shareText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Stores type and index first, so the rationale dialog, onRequestPermissionsResult and
	 * onActivityResult can all find them. With storage permission already granted, the set-as runs
	 * at once; otherwise a rationale dialog or a direct request follows.
	 */
	private void setAsWithPermission(int type, int index)
	{
		permissionRequestCode = type;
		permissionTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored permissionRequestCode as the request code; it equals
							// type here, so onRequestPermissionsResult routes the answer to the
							// matching case 1, 2 or 3.
							ActivityCompat.requestPermissions(Audio356465.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel or any other button drops the pending request, so a later
							// permission answer or settings return cannot act on a stale track.
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			}
			else
			{
				// The request code is the set-as type itself, which is how
				// onRequestPermissionsResult knows which sound to set once permission is granted.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Request codes 1, 2, 3 map to ringtone, notification and alarm
			// Any other type sets nothing but still clears the pending state below.
			switch (type)
			{
			case 1:
				setAsTrack(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsTrack(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsTrack(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Reached after a direct set-as, so the pending state is cleared here instead of in a
			// permission callback.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing maxAge as a limit
	 * in milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter makes PlaylistManagerReceiver expand from resources.
	 */
	private void loadPlaylist(long maxAge)
	{
		String fileName = "Audio356465_playlist.json";

		Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.action.LOAD", null, this, Audio356465_PlaylistManager.class);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * stats is compared by identity with the ListenerStats.empty() instance. The stream's own title
	 * follows the item title after a blank line. Artist, album and year are cleared because this
	 * path has none.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats stats)
	{
		String shoutcastInfo = "";

		if ((stats != null) && (stats != ListenerStats.empty()))
		{
			// The platform line separator is used so the two-line gap and the listener lines break
			// the same way on every device.
			String newLine = System.getProperty("line.separator");
			if (stats.getSongTitle().length() > 0)
			{
				// Example: item title "Radio" and stream title "Song" give "Radio", a blank line,
				// then "Song".
				trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// online of 0 selects the offline text; any other value selects online. Each statistic
			// then gets its own line, and the bitrate line has no trailing separator.
			shoutcastInfo = getString((stats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
			shoutcastInfo += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine;
			shoutcastInfo += getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine;
			shoutcastInfo += getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state right away, then posts the UI work to the handler. The posted step
	 * removes the progress dialog 3, fills the fields, resets the scroll and shows dialog 2, so
	 * callers may run it from any thread.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		metadataTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	// Forgets the running track-info lookup.
	void clearPendingTrackInfo()
	{
		metadataTask = null;
		pendingInfoItem = null;
	}

	void trackScrollReset()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE only re-tints the current drawable with the active color; SEQUENTIAL and any other
	 * mode reset the drawable and use the inactive color.
	 */
	private void updateShuffleIcon(ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * persists the choice and shows the optional message. A null or empty message shows no toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				// A service playlist that isEqualTo the activity's one is skipped, so a playlist
				// matching the one shuffled just above is not shuffled a second time.
				boolean differentPlaylist = (playlist != null) ? !audioPlaylist.isEqualTo(playlist) : true;
				if (differentPlaylist)
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored, and getShuffleMode reads it back with valueOf, so a
				// stored string must always be a ShuffleMode constant name.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
	 * drawable and differ only by the inactive or active tint.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById((R.id.indicator_repeat));

		if (imageView != null)
		{
			switch (mode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(Audio356465.this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Mirrors setShuffleMode for repeat: it updates the service and the activity's playlist, the
	 * icon and the REPEAT_MODE preference, then shows the optional message.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back or outside touch reaches onCancel instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when asked for and the service is
	 * playing this screen's playlist, so another screen's playback shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		boolean showPauseButton = showPause && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null uri is never new; otherwise any value other than the last recorded one counts as new,
	 * and that decides whether live-stream listener stats are fetched.
	 */
	private boolean isNewBadHtml(final String html)
	{
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Used when the app may not change system settings. OK opens the system write-settings screen
	 * for this app with request code 50, and onActivityResult case 50 resumes the set-as from the
	 * stored type and index.
	 */
	private void setWriteSettingsWithPermission(int type, int index)
	{
		permissionRequestCode = type;
		permissionTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Velsabex.djmobilelegendterbaruoffline"));
							startActivityForResult(intent, 50);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
	 * When the service has no playlist yet, the downloaded one is handed over as is.
	 */
	private void syncPlaylist(Playlist downloadedPlaylist)
	{
		if ((audioService != null) && (downloadedPlaylist != null))
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.prepare();
				// When the service already plays a playlist equal to the screen's one, the current
				// index is not recovered; only the playback state is copied below.
				boolean samePlaylist = audioPlaylist.isEqualTo(playlist);
				if (!samePlaylist)
				{
					// The service is playing an unrelated playlist; leave it alone
					if (!audioPlaylist.matches(downloadedPlaylist))
					{
						return;
					}
					int rawIndex = audioPlaylist.getCurrentIndex();
					// Example: the service's raw index is 3 but item 3 is no longer the playing
					// item, so the playing item is searched for in the downloaded list, first as
					// an item and then by uri.
					if ((rawIndex == -1) || (!AudioItem.areSame(audioPlaylist.getItem(rawIndex),
							audioService.getCurrentItem())))
					{
						// The current index isn't valid any more
						// Try to find the current item in the downloaded playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							rawIndex = downloadedPlaylist.indexOf(currentItem);
							if (rawIndex == -1)
							{
								rawIndex = downloadedPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							rawIndex = -1;
						}
					}
					// Only a valid recovered index is applied; -1 or an out-of-range value leaves
					// the downloaded playlist's own current index.
					if (downloadedPlaylist.isValidIndex(rawIndex))
					{
						downloadedPlaylist.setCurrentIndex(rawIndex);
					}
				}
				// Copies the service's playback state so the new object reports what the service
				// is actually doing once it replaces the old one.
				downloadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(downloadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; the toast is created once with empty text and then
	 * re-texted, so a new message replaces the one on screen.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * A swatch of -1 means "use the toolbar theme's primary color"; if no toolbar theme is set,
	 * activeColor keeps its previous value. An opaque white swatch also equals -1 as an int, so it
	 * takes the theme path too.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			// Use theme color
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId));
				activeColor = swatchColor;
			}
		}
		else
		{
			activeColor = swatchColor;
		}
		// inactiveColor equals activeColor unless a toolbar theme is present, in which case
		// ThemeUtils derives it from the active color.
		inactiveColor = activeColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId), activeColor);
		}
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat are tinted inactive here whatever their mode; updateShuffleIcon and
		// updateRepeatIcon apply the active tint when the modes are redrawn.
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not live, and for ringtones that the device has telephony. It
	 * then asks SetRingtoneService to do the work, and each failed check shows its own toast.
	 */
	private void setAsTrack(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (!item.source.isLive())
					{
						// Ringtones can only be set on devices with telephony
						if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// type here is always one of the three RingtoneManager types, so
						// getSetAsLabel does not throw on this path.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * The index changes the activity playlist first, then names an adapter item; play is sent with
	 * startService so the service keeps running after unbinding. Without an adapter item or a
	 * service, the index is still moved but nothing plays.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes the next setupSeekBar look it up again and
			// refill it from the service's track title.
			titleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				// When not yet bound, the bind brings onServiceConnected, which calls setupSeekBar
				// itself; when already bound, it is called directly.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				setupSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
	 * callers must pass one of the three.
	 */
	private String getSetAsLabel(int type)
	{
		int resId;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so the text is still saved
	 * and restored with the instance state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Starts the manager's EXPAND action with the four resource arrays and the JSON file name,
	 * asking it to save afterwards. A defaults-only playlist with the stored modes is registered
	 * as the manager's current playlist first; PLAYLIST_EXPANDED or ERROR_EXPANDING stops the
	 * spinner started here.
	 */
	private void launchPlaylistExpand()
	{
		Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio356465_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio356465/playlist_825796_417767_356465";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Playlist defaultsOnly = builder.build();
		
		Audio356465_PlaylistManager.setCurrentPlaylist(defaultsOnly);
		
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio356465_track_files);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio356465_track_titles);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio356465_track_descriptions);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio356465_track_types);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME",
				"Audio356465_playlist.json");
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * The first call creates the adapter with this activity as both click and context-menu
	 * listener; later calls only swap its playlist. It then scrolls to the position
	 * savePlaylistState stored under listIndex and handles any pending auto-play.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			AudioListAdapter adapter =
				new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio356465);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is this activity's private file, separate from the shared file returned
		// by getAudioPrefs.
		SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		// An explicit track takes priority over autoPlayOnStart. Playback starts only when the
		// service is stopped, or is paused on a different playlist. The flags are consumed either
		// way.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else
			{
				if (!autoPlayOnStart)
				{
					// Without an explicit track or a pending start flag there is nothing to
					// auto-play.
					return;
				}
				boolean isPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
				{
					playTrackAt(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * One named preferences file holds the REPEAT_MODE and PLAYLIST_MODE choices; the list
	 * position uses getPreferences instead.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * With preferences present, the default OFF name means mode is never null, so the fallbacks
	 * are reached only if getAudioPrefs returns null. A stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		RepeatMode mode = null;
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		ShuffleMode mode = null;
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Runs only once the layout manager exists. It stores the first fully visible row, with
	 * NO_POSITION stored as 0, plus the playlist's playback state name and current index, in this
	 * activity's preferences.
	 */
	private void savePlaylistState()
	{
		int listIndex = 0;

		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The service's playlist matching this screen's one is what makes transport buttons,
	 * broadcasts and the seek bar act on this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// Compare selected playlist to playlist used in service
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Besides stopping the timer, it forces the time view visible, so a blink stopped mid-cycle
	 * never leaves the time hidden; nothing happens until the time view has been found.
	 */
	private static void stopBlink(Audio356465 activity)
	{
		if ((activity.blinkTimer != null) && (activity.currentTimeView != null))
		{
			activity.blinkTimer.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static void startBlink(Audio356465 activity)
	{
		if (activity.blinkTimer != null)
		{
			activity.blinkTimer.start();
		}
	}

	/**
	 * False without a cache service or a file name; otherwise it asks the service for the path and
	 * checks the file on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as available; PHONE_TYPE_NONE marks a device without a
	 * phone radio, which hides the ringtone entry and blocks ringtone setting.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}	

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio356465_activity_title);		
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen, restores the saved state, decides how the playlist is obtained, and
	 * applies the theme colors; binding to the service waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		WindowManager windowManager;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio356465_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// Inflates the controls layout into the stub; NO_ID keeps the id the inflated root has
			// in its own layout instead of giving it the stub's id.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The transport, shuffle and repeat buttons all route to this activity's onClick, which
		// tells them apart by view id.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById((R.id.indicator_shuffle));
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = ColorNames.getDefault(this);
		}

		boolean justShowingTrackInfo = false;
		boolean justGettingTrackInfo = false;

		// The keys read here must match those written in onSaveInstanceState, or the restored
		// values silently become null, false or 0.
		if (savedInstanceState != null)
		{
			justShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = justShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			justGettingTrackInfo = pendingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored title is shown at once, before the service is bound.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play happens only on a fresh launch that did not come from the notification;
		// recreations and notification taps leave playback alone.
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		boolean showingDialog = justShowingTrackInfo || justGettingTrackInfo;
		// When the manager is idle, an expandable playlist is loaded from its saved JSON with a
		// 24-hour (86400000 ms) age limit, or 0 while an info dialog is being restored; a plain
		// playlist is built right here.
		if (!Audio356465_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio356465_track_types, R.array.Audio356465_track_files);
			if (playlistExpandable)
			{
				long maxAge = !showingDialog ? 86400000L : 0L;
				needRefreshAction = true;
				loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable playlists come straight from the four resource arrays with the
				// stored modes, so the adapter can be filled now.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Audio356465/playlist_825796_417767_356465";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio356465_track_files,
						R.array.Audio356465_track_titles, R.array.Audio356465_track_descriptions,
						R.array.Audio356465_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already working, so no new request is made; the result arrives later
			// through PlaylistManagerReceiver.
			if (savedInstanceState == null)
			{
				// App was just launched
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio356465_track_types, R.array.Audio356465_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio356465_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyToolbarColors(-1);
	}

	/**
	 * Two managed dialogs: 2 shows the info filled in by onPrepareDialog, 3 is the progress dialog
	 * whose preparation starts the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 2: // track info dialog
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// refilled after the user closed it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				dialog = builder.create();
			}
			break;
		case 3: // progress while the track info is loaded
			{
				ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the running lookup and
							// forgets the item, and removeDialog discards the managed instance so
							// the next show builds a new one.
							if (metadataTask != null)
							{
								metadataTask.cancel(true);
								metadataTask = null;
								pendingInfoItem = null;
								removeDialog(3);
							}
						}
					});
				dialog = loadingDialog;
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2:
			// Nothing is filled unless showTrackInfo has set the flag and the dialog view has been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null)
			{
				break;
			}
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				// An empty or null title shows the track_has_no_title text.
				String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title);
				titleText.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, listener stats, description) shows its heading,
			// divider and text only when its string is non-empty, and hides all three otherwise.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descHeading = trackInfoView.findViewById(R.id.description_heading);
			View descLine = trackInfoView.findViewById(R.id.description_line);
			TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descHeading != null)
				{
					descHeading.setVisibility(View.VISIBLE);
				}
				if (descLine != null)
				{
					descLine.setVisibility(View.VISIBLE);
				}
				if (descText != null)
				{
					descText.setText(trackInfoDescription);
					descText.setVisibility(View.VISIBLE);
					final ScrollView scrollView =
						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Restore the scroll position once the dialog is laid out
						scrollView.post(
							new Runnable()
							{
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
				if (descHeading != null)
				{
					descHeading.setVisibility(View.GONE);
				}
				if (descLine != null)
				{
					descLine.setVisibility(View.GONE);
				}
				if (descText != null)
				{
					descText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			{
				// Preparing dialog 3 is what starts a lookup, so each showDialog(3) with a pending
				// item runs a new fetch.
				AudioItem item = pendingInfoItem;
				if (item != null)
				{
					final AudioItem pending = item;
					// Listener stats are fetched only when isNewBadHtml accepts the uri. Otherwise
					// the dialog opens at once with ListenerStats.empty().
					if (item.source.isLive())
					{
						if (isNewBadHtml(item.uri))
						{
							pendingInfoItem = item;
							RemoteInfoTask task =
									new RemoteInfoTask(
											new Audio356465DownloadListener(this, pending));
							metadataTask = task;
							task.execute(item.uri);
						}
						else
						{
							// With the empty stats instance, fillTrackInfo takes its title-only
							// path and no listener section is shown.
							showTrackInfo(item, ListenerStats.empty());
						}
					}
					else
					{
						pendingInfoItem = item;
						// Non-live items use a metadata task that reports through this callback,
						// which gets the activity and the item.
						TrackInfoCallback callback = new Audio356465TrackInfoCallback(this, pending);

						// Asset paths are resolved under playlist.folder: folder "music" with
						// uri "a.mp3" gives "music/a.mp3". A null or empty folder uses the uri
						// unchanged.
						if (pending.isAsset())
						{
							AssetMetadataTask task =
								new AssetMetadataTask(
									callback);
							metadataTask = task;

							String fileName = pending.uri;
							String assetFolderName = (playlist != null) ? playlist.folder : null;
							String path = fileName;
							if (assetFolderName != null)
							{
								if (!"".equals(assetFolderName))
								{
									path = assetFolderName + "/" + fileName;
								}
							}

							// openFd throws an IOException, for example for a missing asset or one
							// stored compressed; the lookup state is then cleared and
							// Audio356465BlankInfoRunnable is posted with the item.
							try
							{
								AssetManager assetManager = getAssets();
								AssetFileDescriptor fd = assetManager.openFd(path);
								task.execute(fd);
							}
							catch (IOException ex)
							{
								metadataTask = null;
								pendingInfoItem = null;
								ex.printStackTrace();
								if (handler != null)
								{
									handler.post(new Audio356465BlankInfoRunnable(this, pending));
								}
							}
						}
						else
						{
							// Items that are neither live nor assets are read by uri.
							LocalMetadataTask task =
								new LocalMetadataTask(
									callback);
							metadataTask = task;
							task.execute(pending.uri);
						}
					}
				}
				else
				{
					// With no pending item, for example after the progress dialog was cancelled,
					// the progress dialog is closed and a toast says no track info could be had.
					// The removal is posted rather than done inside its own prepare call.
					if (handler != null)
					{
						handler.post(new Audio356465LoadFailedRunnable(this));
					}
				}
			}
			break;
		default:
			// No custom handling
			break;
		}
	}

	/**
	 * Share is always shown as an action with its icon when enabled and removed otherwise. Refresh
	 * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items matching the stored modes each time the menu is shown; any shuffle
	 * mode other than SEQUENTIAL checks the "on" item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode)
				{
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that leave result false fall through to the base class; the shuffle cases do so after
	 * applying the mode, and the repeat cases only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
			}
			else
			{
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else
			{
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				result = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		// With a service track, the title is used unless it is the no_track placeholder, and a
		// remote current item's uri is appended after a space. Example: title "Song" and remote
		// uri u give listening_to("Song") + " " + u.
		case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();

					if ((title != null) && (title.length() > 0)
						&& (!title.equals(getString(R.string.no_track))))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem current = audioService.getCurrentItem();
					if ((current != null) && (current.isRemote()))
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += current.uri;
					}
				}
				else
				{
					// Without a service track, the playlist's selected item is described; with no
					// selection either, the fallback below uses the default color's name.
					if ((playlist != null) && playlist.getCurrentIndex() != -1)
					{
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
							ColorNames.getName(this, defaultColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
			}
			break;
		case R.id.refresh:
			{
				// The scroll position and playback state are saved before the playlist is rebuilt.
				savePlaylistState();
				launchPlaylistExpand();
			}
			break;
		default:
			result = false;
			break;
		}
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
	}

	// Manages the binding to the audio service; onServiceConnected is called when bound
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through its serviceRef; the seek bar and blink state
			// are set up at once for whatever the service is doing.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			setupSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlink(Audio356465.this);
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// When the service holds a non-empty playlist matching this screen's one, the
				// activity adopts that same object, so index and state changes made by the service
				// show up in the list.
				if ((audioPlaylist != null) && (audioPlaylist.size() != 0))
				{
					if (playlist.matches(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					// A service with no playlist, or an empty one, is given this screen's playlist
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Whichever of this and refreshPlaylistAdapter runs first with both playlist and
				// service consumes the flags.
				// Playback starts only while the service is stopped, or paused on another playlist.
				boolean startPlayback = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (startPlayback)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else
				{
					if (autoPlayOnStart)
					{
						if (startPlayback)
						{
							playTrackAt(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
			
			// Icons are refreshed here because the modes may now come from the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to audio_cache.dat and then loads this screen's
	 * Audio356465_cache.dat, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadCache("Audio356465_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			infoLoader = null;
		}
	};

	private boolean cacheBound;

	/**
	 * Play always hands this screen's playlist to the service and plays its current index. Prev
	 * and next move the service only when it is on this playlist; otherwise they move the
	 * selection locally and redraw without playing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Make sure the service plays this playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				// getCurrentIndex is passed as is, including -1 when nothing is selected; only a
				// missing playlist falls back to 0.
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);

				startService(intent);

			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			RecyclerView.Adapter adapter;
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null,
					this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			RecyclerView.Adapter adapter;
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			RepeatMode mode = getRepeatMode();
			String message;

			switch (mode)
			{
			case OFF:
				message = getString(R.string.repeating_current_song);
				mode = RepeatMode.ONE_TRACK;
				setRepeatMode(mode, message);
				break;
			case ONE_TRACK:
				message = getString(R.string.repeating_all_songs);
				mode = RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, message);
				break;
			case ALL_TRACKS:
				message = getString(R.string.repeat_is_off);
				mode = RepeatMode.OFF;
				setRepeatMode(mode, message);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	// Start the service if not already running and bind to it.
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; playback itself starts only
		// through the play intents.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here and removed in onStop, so state, position, title, playlist
		// and ringtone broadcasts reach the screen only while it is started.
		if (audioReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio356465.AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio356465.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio356465.PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Covers a service reference kept from before the stop, which the upcoming connection
		// would otherwise have to refresh.
		setupSeekBar();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, which also
	 * drops them while audioService is null.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.STATE");
				// The STATE extra must be a PlaybackState constant name; a null or unknown value
				// makes valueOf throw.
				switch (PlaybackState.valueOf(state))
				{
				case Playing:
					setupSeekBar();
					updatePlayPauseButtons(true);
					stopBlink(Audio356465.this);
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink(Audio356465.this);
					break;
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlink(Audio356465.this);
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// On stop, the title is blanked unless it already shows the no_track placeholder.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink(Audio356465.this);
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so each track's play state marker
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; non-empty text while the service is
				// stopped becomes "" unless the placeholder is already shown. Example: stopped
				// with title "Song" showing gives "".
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == PlaybackState.Stopped)
						{
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									title = "";
								}
							}
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
	 * into the service and refresh the list; NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// samePlaylist is computed before the playlist field is replaced, because it
				// compares the service's playlist with the old one; it is false without a service,
				// which guards the service call below.
				boolean samePlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().matches(playlist))) : false;
				RepeatMode mode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio356465_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A freshly loaded playlist is written back through the manager's SAVE action.
					savePlaylist();

					if (samePlaylist)
					{
						// Keep the service on the freshly loaded playlist object
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					setupSeekBar();

					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == PlaybackState.Paused)
						{
							startBlink(Audio356465.this);
						}
					}
				}
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				launchPlaylistExpand();
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().matches(playlist))) : false;
				RepeatMode mode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio356465_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshSpinner();
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// The STATUS extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING has to stop the spinner started by launchPlaylistExpand.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Finds the seek bar again on every call and enables it only while the service plays this
	 * playlist. The bar's maximum becomes the track duration, times are filled, the progress loop
	 * starts when playing, and the play and pause buttons are synced.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only when the title view is not
					// cached, which is why playTrackAt and onStop drop it.
					if (titleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service is on this playlist;
						// the time text follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Registers the current playlist with the manager and starts its SAVE action with the JSON
	 * file name; the manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		String fileName = "Audio356465_playlist.json";

		Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356465.PlaylistManager.action.SAVE", null, this, Audio356465_PlaylistManager.class);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", fileName);
		Audio356465_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads it without a null check.
		 */
		Audio356465 host;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			Playlist _playlist = host.playlist;
			if (_playlist != null && host.cacheService != null)
			{
				boolean cacheAll = NetworkUtils.isDownloadAllowed();
				if (host.audioService != null)
				{
					boolean isPlayingPlaylist = host.playlist.matches(host.audioService.getPlaylist());
					// When the service plays another playlist, the comparison is against
					// AudioItem.empty(), so no item in this list counts as the playing one.
					AudioItem playing = isPlayingPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

					int count = host.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex += 1)
					{
						AudioItem item = host.playlist.getItem(trackIndex);
						if (item != null)
						{
							String itemUri = item.uri;

							boolean same = item.isSameAs(playing);

							if (host.cacheService.isDownloaded(itemUri))
							{
								CacheItem cacheItem = host.cacheService.getCacheItem(itemUri);

								// A downloaded flag whose file is gone is cleared; a DOWNLOADED
								// state without the flag gets the flag if the file exists, or is
								// reset to NONE.
								if (cacheItem.downloaded)
								{
									boolean stillCached = host.cacheFileExists(cacheItem.fileName);
									if (!stillCached)
									{
										host.cacheService.setDownloaded(itemUri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean stillCached = host.cacheFileExists(cacheItem.fileName);
									if (stillCached)
									{
										// Set the flag
										host.cacheService.setDownloaded(itemUri, true);
									}
									else
									{
										// Reset the status
										host.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items are sent to the download queue only when downloads
								// are allowed and the item is downloadable and not live.
								if (cacheAll && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable())
									{
										if (!item.source.isLive())
										{
											host.cacheService.queueDownload(item.uri);
										}
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlayingPlaylist || !same))
								{
									host.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The playing track is marked STREAMING or PLAYING, or PAUSED when the
							// service is paused; other states are left to the checks above.
							if (isPlayingPlaylist && same)
							{
								if (host.audioService.isPlaying())
								{
									if (host.audioService.isStreaming())
									{
										host.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										host.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								}
								else if (host.audioService.isPaused())
								{
									host.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					int count = host.playlist.size();

					// Make sure any item marked as downloaded still exists
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex += 1)
					{
						AudioItem item = host.playlist.getItem(trackIndex);

						if (item != null)
						{
							String itemUri = item.uri;

							if (host.cacheService.isDownloaded(itemUri))
							{
								CacheItem cacheItem = host.cacheService.getCacheItem(itemUri);
								boolean stillCached = host.cacheFileExists(cacheItem.fileName);

								if (cacheItem.downloaded)
								{
									if (stillCached)
									{
										continue;
									}
									host.cacheService.setDownloaded(itemUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (stillCached)
									{
										// Set the flag
										host.cacheService.setDownloaded(itemUri, true);
									}
									else
									{
										// Reset the status
										host.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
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
			Boolean booleanResult = (Boolean)result;
			// A cancelled task skips the redraw; otherwise rows are redrawn only when an entry
			// changed.
			if (!isCancelled())
			{
				boolean contentUpdated = booleanResult.booleanValue();
				if (contentUpdated && host.recyclerView != null)
				{
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * With no refresh item yet, the request is remembered in startProgressWhenReady and carried
	 * out in onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		boolean postponeProgress = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			postponeProgress = false;
		}
		startProgressWhenReady = postponeProgress;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio356465_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested)
		{
			// Unbinding also covers a bind that was requested but never connected, and both flags
			// are cleared so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again and refreshes the
		// title from the service.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		// A running info lookup is cancelled and the service reference dropped, so nothing here
		// holds the service after the activity is gone.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so returning to the screen scrolls back to
		// it.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's last status decides the refresh: EXPANDED expands
		// again, and SAVED reloads with a 24-hour (86400000 ms) age limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio356465_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				launchPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The framework calls this on a configuration change; the flag stays set until the next
		// onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while dialog 2 is showing; otherwise the key is not
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int mutedDarkColor, int bodyTextColor)
	{
		// -1 keeps the current control background; the body text color goes to applyToolbarColors,
		// where -1 again means the theme color.
		if (mutedDarkColor != -1)
		{
			toolbarColor = mutedDarkColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(bodyTextColor);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context items carry the track index as their item id and the action as their group id;
		// an id of -1 goes to the base class.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		else
		{
			Intent intent = null;
			switch (item.getGroupId())
			{
			case 1:
				// The set-as groups first check write-settings access; with access they go to the
				// storage permission step, otherwise to the system settings screen.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setAsWithPermission(1, index);
					}
					else
					{
						setWriteSettingsWithPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setAsWithPermission(2, index);
					}
					else
					{
						setWriteSettingsWithPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setAsWithPermission(3, index);
					}
					else
					{
						setWriteSettingsWithPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							String shareText = describeTrack(selectedItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to,
										ColorNames.getName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// Marks the item as pending and shows the progress dialog, whose preparation starts
			// the lookup.
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						pendingInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11: // Download, then play
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null)
					{
						if (downloadItem.isDownloadable())
						{
							if (!downloadItem.source.isLive())
							{
								// The play intent is wrapped in a PendingIntent with a fresh
								// request code from IdGenerator, so separate download-then-play
								// requests do not overwrite each other. It carries the playlist
								// id, manager prefix, title and a second PendingIntent that
								// reloads the playlist.
								int autoplayIntentId = IdGenerator.next();

								Playlist p = playlist;
								String title = downloadItem.title;

								// Intent that starts playing the track once it is downloaded
								Intent autoPlayIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.PLAY", null,
										this, AudioService.class);
								autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", index);
								autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
								if (p != null)
								{
									autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_ID",
											p.id);
								}
								autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_MANAGER_PREFIX",
										Audio356465_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TITLE", title);
								}

								// Lets the player reload the playlist before it starts
								Intent loadPlaylistIntent = Audio356465_PlaylistManager.createLoadIntent(this, "Audio356465_playlist.json");
								PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
										loadPlaylistIntent, 0);
								autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_LOAD_INTENT",
										playlistPendingIntent);

								PendingIntent autoPlayPendingIntent =
										PendingIntent.getService(this, autoplayIntentId, autoPlayIntent, 0);
								if (autoPlayPendingIntent != null)
								{
									if (cacheService != null)
									{
										// With a bound cache service the download is started
										// directly with the auto-play intent; otherwise the same
										// request goes to AudioCacheService as a DOWNLOAD intent.
										cacheService.download(downloadItem.uri, false, true, autoPlayPendingIntent);
									}
									else
									{
										Intent serviceIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI",
												downloadItem.uri);
										serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT",
												autoPlayPendingIntent);
										startService(serviceIntent);
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			case 12: // Queue download
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null)
					{
						if (downloadItem.isDownloadable())
						{
							if (!downloadItem.source.isLive())
							{
								if (cacheService != null)
								{
									cacheService.queueDownload(downloadItem.uri);
								}
								else
								{
									Intent serviceIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI",
											downloadItem.uri);
									serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
				}
				break;
			case 13: // Cancel download/queue
				if (playlist != null && cacheService != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null)
					{
						cacheService.cancelDownload(downloadItem.uri);
					}
				}
				break;
			case 14: // Play
			case 15:
				playTrackAt(index);
				break;
			case 16: // Pause
				{
					boolean isPlaying = (audioService != null) && (playlist != null) &&
							(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isPlaying)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				break;
			case 17: // Stop
				{
					boolean isPlaying = (audioService != null) && (playlist != null) &&
							(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isPlaying)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				break;
			case 18: // Restart from the beginning
				if ((audioService != null) && (playlist != null))
				{
					// Restarting the current track seeks the service to 0; any track's stored
					// cache progress is reset to 0 when the cache service is bound, and rows are
					// redrawn if anything changed.
					boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean updated = false;
					if (playingThisTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						updated = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					}
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete download
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCache(downloadItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI",
									downloadItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Fetch the selected item
		if ((playlist == null) || (!playlist.isValidIndex(index)))
		{
			return;
		}
		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled)
		{
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setAsTrack.
			if (isPhoneAvailable())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			{
				// An empty grantResults array, as for an interrupted request, sets nothing.
				if ((grantResults.length > 0) && (grantResults[0] ==
					PackageManager.PERMISSION_GRANTED))
				{
					setAsTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] ==
					PackageManager.PERMISSION_GRANTED))
				{
					setAsTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] ==
					PackageManager.PERMISSION_GRANTED))
				{
					setAsTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending set-as state is cleared after every result, including codes passed to the
		// base class.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50: // returning from the write settings screen
			// The result code is ignored and access is checked again; with access granted and a
			// pending type and index, the flow continues to the storage permission step.
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					setAsWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		}
		// The base class sees every result, including request code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
