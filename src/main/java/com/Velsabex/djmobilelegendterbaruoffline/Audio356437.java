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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

public class Audio356437 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If this is not the current playlist, ignore this message
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.STATE");
				// valueOf throws for a null or unknown state name, so the service must always send
				// STATE as a PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) (findViewById(R.id.seekbar));
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn on every state change so the per-track play, pause and stream
				// marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. When stopped and not already on
				// no_track, the title is blanked instead, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					// If we're stopped but are not at the NO_TRACK element, fake it
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	final class CacheSyncTask extends AsyncTask {
		Audio356437 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// Get current track and compare to playlist to decide
					// if it's the current playlist or something we're streaming.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this is not the service's playlist, an empty item is compared against.
					// The isCurrentPlaylist checks below also keep any row from being treated as
					// current.
					AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int n = activity.playlist.size();
					// isCancelled() is checked per item, so cancel(true) from onStop ends the scan
					// at the next item.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentTrack);
							
							if (activity.cacheService.isDownloaded(itemUri)) {
								CacheItem cache = activity.cacheService.getCacheItem(itemUri);
								
								// Two cases are reconciled. If the record says downloaded, the
								// file must still exist, otherwise the flag is cleared. If only
								// the state says DOWNLOADED, the flag is set or the state reset
								// depending on whether the file is there.
								if (cache.downloaded) {
									boolean exists = (
											activity.cacheService != null && 
											cache.fileName != null && 
											cache.fileName.length() > 0 && 
											new File(activity.cacheService.getCachePath(cache.fileName)).exists()
											);
									if (!exists) {
										activity.cacheService.setDownloaded(itemUri, false);
										updated = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = (
											activity.cacheService != null && 
											cache.fileName != null && 
											cache.fileName.length() > 0 && 
											new File(activity.cacheService.getCachePath(cache.fileName)).exists()
											);
									if (exists) {
										activity.cacheService.setDownloaded(itemUri, true);
									} else {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									
									updated = true;
								}
								CacheItem.CacheState state = cache.state;
								// Queued items are pushed to the downloader only when mobile data
								// is allowed, and never for non-downloadable items or live
								// sources.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									// Don't force a download of an item that cannot be cached
									// or that refers to a live stream.
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									// Only the current item may be in a playing state.
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// This runs even for items not in the cache. When the service is
							// neither playing nor paused, the row keeps its state and updated is
							// not set.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
					
				} else {
					// Without a bound audio service, only the download flags are reconciled.
					// Queuing and play states are left alone.
					int n = activity.playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.isDownloaded(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								if (cacheItem.downloaded) {
									boolean exists = (
											activity.cacheService != null && 
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && 
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()
											);
									if (!exists) {
										activity.cacheService.setDownloaded(itemUri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = (
											activity.cacheService != null && 
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && 
											new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()
											);

									if (exists) {
										activity.cacheService.setDownloaded(itemUri, true);
									} else {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			// result is never null because doInBackground always returns a Boolean.
			if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced, so it tells whether the service
				// was on the old playlist or had none at all. After the swap, matches() would
				// compare against the new list.
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Keep the user's repeat and shuffle mode settings.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				
				Playlist loadedPlaylist = Audio356437_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					// This runs before refreshList, so the new list already carries the service's
					// current index and playback state when the rows are bound.
					loadPlaylistFromService(playlist);
					
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again right after loading. The expanded branch
					// below does not save, because the expand intent already asks the manager to
					// save after expanding.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist, the list is rebuilt from the track resources.
				expandPlaylist();
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Keep the user's repeat and shuffle mode settings.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				
				Playlist loadedPlaylist = Audio356437_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					loadPlaylistFromService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	static final class TrackInfoDownloadListener implements RemoteInfoTask.DownloadListener {
		final Audio356437 audio;
		final AudioItem item;

		TrackInfoDownloadListener(Audio356437 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult(ListenerStats listenerStats) {
			audio.showTrackInfo(item, listenerStats);
		}

		@Override
		public final void onError(String html, int error) {
			// The returned HTML is kept only for error codes -3 and -1; other codes leave lastBadHtml
			// unchanged.
			if (error == -3 || error == -1) audio.lastBadHtml = html;
		}
	}

	static final class TrackInfoResultCallback implements TrackInfoCallback {
		final Audio356437 audio;
		final AudioItem item;

		TrackInfoResultCallback(Audio356437 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			audio.removeDialog(3);
			audio.clearPendingTrackInfo();
			audio.trackInfoTitle = item.title;
			if(info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// The scroll position is reset before showingTrackInfo is set and dialog 2 is shown.
			audio.trackScrollReset();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	static final class TrackInfoFallbackRunnable implements Runnable {
		final Audio356437 audio;
		final AudioItem item;

		TrackInfoFallbackRunnable(Audio356437 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.clearPendingTrackInfo();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackScrollReset();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio356437 audio;

		TrackInfoErrorRunnable(Audio356437 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
	
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private boolean retainingInstance;
	
	private static boolean ready = true;
	private String statusText;

	/**
	 * -1 means not resolved yet. onCreate replaces it with ColorNames.getDefault.
	 */
	int defaultColor = -1;
	
	private boolean pendingAutoPlay;
	/**
	 * -1 means no pending permission request or track. It is set by the permission helpers and
	 * cleared once a request ends.
	 */
	private int pendingPermission = -1;
	private int pendingTrack = -1;
	/**
	 * -1 means no track was requested through the AutoPlayTrack extra.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	
	private int toolbarColor;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = -536870913;
	
	boolean showingTrackInfo;
	private boolean needRefreshAction;
	private boolean progressPending;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private CacheSyncTask cacheTask;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	CancellableTask infoTask;
	volatile String lastBadHtml;

	private Playlist playlist;
	private CacheHolder cacheRequest;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// The service has no playlist yet; hand it ours without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// The service adopts the list without starting playback. Auto-play below is
					// the only path that starts a track on connect.
					audioService.setAutoPlay(false);
						
				} else if (playlist.matches(serviceList)) {
					// The service's own instance replaces ours so that its current index and
					// playback state drive the list rows.
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}

				}
				
				// An explicit track from the launching intent takes priority over the plain
				// auto-play of track 0. Both flags are cleared so that neither fires again on a
				// later reconnect.
				// Playback starts only while the service is stopped, or paused on another playlist.
				boolean startPlayback = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (startPlayback) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					if (startPlayback) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
		
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadCache("Audio356437_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
		
	};

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkVisible flips only when the view exists, so each tick alternates between
				// shown and hidden.
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, then appends the uri for
	 * remote items. For example, title "Song", album "A" and artist "B" give "Song (A, B)".
	 * Without a title, the uri alone is used.
	 */
	private String getListeningText(AudioItem track) {
		String listeningText = "";
		
		if (track != null) {
			String name = track.title;
			if (name != null && name.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				listeningText = name;
				
				if (hasAlbum || hasArtist || hasYear) {
					listeningText += " (";
					if (hasAlbum) {
						listeningText += album;
						if (hasArtist) {
							listeningText += ", " + artist;
						}
						if (hasYear) {
							listeningText += ", " + year;
						}
					} else if (hasArtist) {
						listeningText += artist;
						if (hasYear) {
							listeningText += ", " + year;
						}
					} else if (hasYear) {
						listeningText += year;
					}
					
					listeningText += ")";
				}
				
				if (track.isRemote()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += track.uri;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					listeningText = track.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, listeningText);
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set before the adapter lookup. The adapter must already exist, or no
			// track is found and nothing plays.
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached view lets updateSeekBar rewrite the title from the service on
			// its next call.
			trackTitleView = null;
			// Reached when audioService is still set but the connection is gone, such as after
			// onStop. The service is re-bound, and onServiceConnected later refreshes the seek
			// bar.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are track positions and group ids select the action. The groups must match
		// those added in onCreateContextMenu.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						trackInfoItem = track;
						// Dialog 3 shows the progress dialog, and onPrepareDialog(3) starts the
						// metadata lookup for trackInfoItem.
						showDialog(3);
					}
				}
				return true;
			}
			Intent intent = null;
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// Ringtone, notification and alarm sounds need WRITE_SETTINGS first, which
					// only API 23+ can lack, and then storage permission.
					if (canWriteSettings()) {
						ensureStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String listeningText = getListeningText(track);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, ColorNames.getName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.source.isLive()) {
						int requestId = IdGenerator.next();
						Playlist thisPlaylist = playlist;
						String title = track.title;

						Intent autoPlayIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.PLAY",
								null, this, 
								AudioService.class);
						autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
						if (thisPlaylist != null) {
							autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio356437_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TITLE", title);
						}
						Intent loadIntent = Audio356437_PlaylistManager.createLoadIntent(this, "Audio356437_playlist.json");
						// The load intent uses its own request code for the same reason, so it
						// stays distinct from the autoplay intent and from other downloads.
						autoPlayIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, 
										IdGenerator.next(), 
										loadIntent, 
										0));
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntent matching ignores extras, so reusing a code would make a
						// later download's autoplay intent replace the track index and playlist of
						// an earlier one.
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
						if (autoPlayPendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, autoPlayPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class);
								cacheIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(cacheIntent);
							}
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.source.isLive()) {
						// With the cache service bound, the download is queued directly. Otherwise
						// an intent starts the service to do it.
						if (cacheService != null) {
							cacheService.queueDownload(track.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
						cacheIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", track.uri);
						cacheIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				return true;
			case 16:
				// Pause is sent only when this row is the current track of the service's own
				// playlist.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					// For the current track, the player seeks to 0 as well. For any other track,
					// only the stored cache position is reset, and only when the cache service is
					// bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCache(track.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DELETE", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
						cacheIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", track.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every listed group consumes the click, even when its preconditions failed and
			// nothing happened.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio356437_activity_title);
		
		ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout.
			playerControlsStub.setInflatedId(View.NO_ID);
			View controlsView = playerControlsStub.inflate();
			if (controlsView == null) {
				playerControlsStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = ColorNames.getDefault(this);
		}

		boolean gettingInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key here must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent fromIntent = getIntent();
		if (fromIntent != null) {
			autoPlayTrack = fromIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = fromIntent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is requested only on a fresh launch, not after recreation and not when opened
		// from the notification.
		pendingAutoPlay = 
				(savedInstanceState == null) && (!fromNotification);
		
		// While the manager is already loading, no new load starts here. PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED will deliver the result to the receiver.
		if (!Audio356437_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio356437_track_types, 
					R.array.Audio356437_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Load the saved playlist; unless track info is being shown, it may be at most a day old.
				loadPlaylist((!showingTrackInfo && !gettingInfo) ? (24 * 60 * 60 * 1000) : 0);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Audio356437/playlist_825796_417767_356437";
				Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio356437_track_files, 
						R.array.Audio356437_track_titles, 
						R.array.Audio356437_track_descriptions, 
						R.array.Audio356437_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.playlistId = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// A restored instance keeps its saved expandable and refresh flags. Only a fresh start
			// recomputes them from the resources.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio356437_track_types, 
						R.array.Audio356437_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio356437_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept for onPrepareDialog and for saving the scroll position in
			// onSaveInstanceState.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// removeDialog drops the cached dialog so the next showDialog(3) builds and prepares a
			// fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem shareItem;
		if (shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu was built starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled	= false;
		
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position and state are saved before the expansion replaces the list.
			saveListState();
			
			expandPlaylist();
			
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String listeningText = "";

			// The service's current track is preferred. The playlist's current item is used only
			// when the service has no track, and a color name is the last resort.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && 
						!trackTitle.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.isRemote()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningText = getListeningText(playlist.getCurrentItem());
			}
			
			if (listeningText.length() == 0) {
				listeningText = getString(R.string.listening_to, ColorNames.getName(this, defaultColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(intent);
			
			handled = true;
			break;
		// These cases leave handled false, so super.onOptionsItemSelected also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			
			handled = true;
			break;
		default:
			break;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		saveListState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView;
				
				titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				boolean hasTitle = false;
				if (titleTextView != null) {
					hasTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0);
					titleTextView.setText((hasTitle) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field hides its heading, divider and text together when the value
				// is empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the restored text has been laid
							// out. Otherwise the position would be applied to an empty view.
							scrollView.post(new Runnable() 
							{
								public void run() 
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				
				// Files get local metadata extraction. Live sources get remote listener stats
				// unless their uri equals lastBadHtml, in which case the info is shown without
				// stats.
				if (!item.source.isLive()) {
					trackInfoItem = item;
					TrackInfoResultCallback listener = new TrackInfoResultCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;
						try {
							String uri = item.uri;
							// This path needs a non-null playlist. Asset uris are relative to
							// playlist.folder when one is set, for example folder "music" and uri
							// "a.mp3" give "music/a.mp3".
							String prefix = (playlist != null) ? playlist.folder : null;
							if (prefix != null && !"".equals(prefix)) {
								uri = prefix + "/" + uri;
							}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						LocalMetadataTask task = new LocalMetadataTask(listener);
						infoTask = task;
						task.execute(new String[] {item.uri});
					}
				} else {
					if (isNewLastBadHtml(item.uri)) {
						trackInfoItem = item;
						
						TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, item);
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int shuffleModeItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem currentShuffleMode = shuffleModeMenu.findItem(shuffleModeItemId);
				if (currentShuffleMode != null) {
					currentShuffleMode.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				
				MenuItem currentRepeatMode = repeatModeMenu.findItem(repeatModeItemId);
				if (currentRepeatMode != null) {
					currentRepeatMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus playlistStatus = Audio356437_PlaylistManager.readStatus(this);
			// Only expandable playlists reload here. EXPANDED re-runs the expansion, SAVED reloads
			// the file, and any other status leaves the list as it is.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, the same one-day limit used in onCreate.
				loadPlaylist(1000 * 60 * 60 * 24);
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing. Otherwise the last
		// stored value is saved again.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceStarted blocks a second bind before the connection arrives. onStop resets both
		// flags so the next start binds again.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent bindIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// Receivers are registered once per start and removed in onStop, so broadcasts arrive only
		// while the activity is started.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// The playlist is saved only if the manager is not already saving.
			if (!Audio356437_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// audioService stays set after unbinding, so code running after onStop still sees the old
		// service object.
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Nulling the cached views makes them be looked up again. A null seekBar also ends the
		// progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int themeColor) {
		// -1 means no swatch, so the controls keep their current background.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(themeColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private static String formatTime(int currentTime) {
		return TimeFormat.format(currentTime);
	}
	
	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so it survives into
		// onSaveInstanceState.
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing this playlist. In every other state, play is shown.
		boolean showPause = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isNewLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio356437_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {	
		return navigationHelper.isReachable(this, "material");
	}
	
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio356437));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The scroll position comes from getPreferences, the activity's own file, not from the
			// file used by getPrefs.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (playlist != null && audioService != null) {
				// Auto-play happens only once a playlist and a service are both present. It plays
				// when the service is stopped, or when the service is paused on a different
				// playlist. A paused service on this same playlist keeps its position, and the
				// request is still consumed.
				if (autoPlayTrack >= 0) {
					boolean matches = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else if (audioService.isPaused()) {
						if (!matches) {
							playTrack(autoPlayTrack);
						}
					}
					autoPlayTrack = -1;
				} else if (pendingAutoPlay) {
					boolean matches = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused()) {
						if (!matches) {
							playTrack(0);
						}
					}
				} else {
					// With nothing pending, return early so pendingAutoPlay is left untouched.
					return;
				}
				pendingAutoPlay = false;
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Stored preferences always win, with OFF as the default when the key is absent.
			// valueOf throws if the stored name is not a RepeatMode constant.
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The same rule applies with key PLAYLIST_MODE and default SEQUENTIAL. An unknown
			// stored name throws.
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}
	
	/**
	 * Remembers the list position and the playlist's playback state and current track.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// With no row fully visible, position -1 is stored as 0. commit() writes
			// synchronously, before the activity leaves.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist()));
	}

	private void applyThemeColors(int color) {
		// -1 means no theme color was supplied, so the toolbar theme's primary color is used if
		// the theme resolves.
		if (color == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeRes));
			}
		} else {
			activeColor = color;
		}
		// Initialize the inactive color so we have a color to use.
		inactiveColor = activeColor;
		
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeRes), activeColor);
		}
		
		ImageView imageButton = null;
		
		imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = null;
		
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		
		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorFilter;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				colorFilter = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			// Off uses the inactive tint. One-track and all-tracks use the active tint, and
			// one-track also changes the icon.
			imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
		
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int colorFilter = inactiveColor;
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = inactiveColor;
				break;
			// Shuffle keeps the current drawable and changes only its tint.
			case SHUFFLE:
				colorFilter = activeColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = inactiveColor;
				break;
			}
			
			imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
		
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String text) {
		Playlist list = playlist;
		if (list != null) {
			list.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffling happens only when switching to SHUFFLE. Switching back to SEQUENTIAL
				// does not restore the original order here.
				list.shuffle();
			}
		}

		list = (audioService != null ? audioService.getPlaylist() : null);
		if (list != null) {
			list.shuffleMode = shuffle;
			// The service's list gets its own shuffle unless sameAs reports it as the activity's
			// playlist, which was already shuffled just above. That keeps one shared list from
			// being reordered twice.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE && (!(playlist != null) || !list.isEqualTo(playlist))) {
				list.shuffle();
			}
		}
		updateShuffleIndicator(shuffle);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String text) {
		// The service, the local playlist, the indicator and the preferences are all updated, so
		// getRepeatMode agrees with what is shown.
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// The task and item are cleared first, so a later onSaveInstanceState does not store the
		// item and restart the lookup.
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// The listener may call in from the task's completion. Posting moves the dialog work
			// onto the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// ListenerStats.empty() is compared by identity. For example, title "X" with
					// description "D" becomes "X", two line separators, then "D".
					if (stats != null && stats != ListenerStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String onlineStatus = getString(stats.online != 0 ? 
								R.string.metadata_status_online : R.string.metadata_status_offline);
						String listenersStatus = getString(R.string.metadata_current_listeners, 
								stats.currentListeners, stats.uniqueListeners);
						String peakStatus = getString(R.string.metadata_peak_listeners, 
								stats.peakListeners);
						String maxStatus = getString(R.string.metadata_max_listeners, 
								stats.maxListeners);
						String bitrateStatus = getString(R.string.metadata_bitrate, 
								stats.bitrate);
						trackInfoShoutcast = onlineStatus + lineSeparator 
								+ listenersStatus + lineSeparator 
								+ peakStatus + lineSeparator 
								+ maxStatus + lineSeparator 
								+ bitrateStatus;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank here, so those rows are hidden in
					// the info dialog.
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

	void clearPendingTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	void trackScrollReset() {
		trackInfoScrollY = 0;
	}

	private void loadPlaylistFromService (Playlist remotePlaylist) {
		// When loading a new playlist, determine what track we're playing
		// in the new playlist based on either the index of the service's
		// playlist or the service's current track.
		if (audioService != null && remotePlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service list that is neither the activity's playlist nor a match for the new
				// one belongs to another playlist. In that case the service is left untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(remotePlaylist)) {
						return;
					}
					// The service's index is kept only while it still points at the service's
					// current item. Otherwise the item is searched for in the new list, first by
					// item and then by uri, and -1 means not found.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = remotePlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = remotePlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// Only a valid index is applied, so a track missing from the new list leaves
					// the new list's own current index as it was.
					if (remotePlaylist.isValidIndex(currentTrackIndex)) {
						remotePlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				remotePlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service is handed the new list even when it had none before.
			audioService.setPlaylist(remotePlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void loadPlaylist(long maxAgeMilli) {
		Intent loadIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.action.LOAD",
				null, this, Audio356437_PlaylistManager.class);
		loadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", "Audio356437_playlist.json");
		loadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
		startService(loadIntent);
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.action.SAVE",
				null, this, Audio356437_PlaylistManager.class);
		saveIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", "Audio356437_playlist.json");
		// The playlist is published through setCurrentPlaylist before the SAVE intent is sent.
		Audio356437_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356437.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio356437_PlaylistManager.class);
		Playlist.PlaylistExpander playlistHelper = new Playlist.PlaylistExpander(this);
		playlistHelper.storageKey = "Audio356437/playlist_825796_417767_356437";
		playlistHelper.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistHelper.shuffleMode = getShuffleMode();
		playlistHelper.repeatMode = getRepeatMode();
		playlistHelper.playlistId = getClass().getName();
		// An empty list with the same id and the current modes is registered before expanding, and
		// the manager fills it from the resource arrays passed below.
		Audio356437_PlaylistManager.setCurrentPlaylist(playlistHelper.build());
		expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio356437_track_files);
		expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio356437_track_titles);
		expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio356437_track_descriptions);
		expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio356437_track_types);
		expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", "Audio356437_playlist.json");
		expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// When the menu item does not exist yet, progressPending records the request so
		// onCreateOptionsMenu can start the animation once the refresh item is created.
		progressPending = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		
		return true;
	}
	
	private void updateSeekBar() {
		// The bar is looked up again on every call. It is enabled only while the service plays
		// this playlist, and its max is the track duration in the units getPosition uses.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					// -1 from the service means no position or duration is known, and it is shown
					// as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The position refreshes every 1000 ms while playing. progressUpdater
						// keeps rescheduling itself until playback stops or the bar is cleared.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. The time label follows the drag even when the
						// service is on another playlist.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// The loop ends when audioService or seekBar is null, or when the service is no longer
			// playing.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private String getTypeLabel(int type) {
		int nameResId = R.string.ringtone;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		default:
			// Only the three RingtoneManager types used by setRingtoneFromItem are accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}

	private void ensureStoragePermission(int requestId, final int track) {
		// requestId 1, 2 or 3 selects ringtone, notification or alarm, and the same number is used
		// as the permission request code. onRequestPermissionsResult switches on it, so these
		// codes must stay in step with that switch.
		pendingPermission = requestId;
		pendingTrack = track;
		
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before requesting it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermission is read when the button is clicked,
                                        // not when the dialog is built. Anything that changes it
                                        // while the dialog is open also changes the request code
                                        // sent.
                                        ActivityCompat.requestPermissions(Audio356437.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermission);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermission = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermission = -1;
								pendingTrack = -1;
							}
						}

				);
				
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
				        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				        requestId);
			}
		} else {
			switch (requestId) {
			case 1:
				setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermission = -1;
			pendingTrack = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The action comes from the request code, but the track comes from pendingTrack. Both are
		// cleared afterwards whatever the result. An empty grantResults, as when the request is
		// interrupted, counts as a denial.
		switch (requestCode) {
	        case 1: {
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
	        	}
	        	break;
			}
		
	        case 2: {
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
	        	}
	        	break;
			}
	        	
	        case 3: {
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_ALARM);
	        	}
	        	break;
	        }
	        	
	        default: {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	        }
		}
		pendingPermission = -1;
		pendingTrack = -1;
	}
	
	private void setRingtoneFromItem(int track, int type) {
		// External storage must be mounted. Live sources are refused, and ringtones also need a
		// phone.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
					
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio356437.this, audioService.getClass());
					// A missing playlist sends index 0.
					playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", 
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio356437.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio356437.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// When the service plays this playlist, the step goes to the service. Otherwise
				// only the highlighted index moves, and nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio356437.this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio356437.this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
			
		}
	}
	
	private void requestWriteSettingsPermission(int requestId, final int track) {
		pendingPermission = requestId;
		pendingTrack = track;
		
        showConfirmDialog(
				getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
								Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package in this URI must equal the application id, or the
								// settings screen opens for another app.
								writeIntent.setData(Uri.parse("package:com.Velsabex.djmobilelegendterbaruoffline"));
								// Request code 50 is matched in onActivityResult.
								// pendingPermission and pendingTrack must still hold the request
								// when the user returns from settings.
								startActivityForResult(writeIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermission = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermission = -1;
						pendingTrack = -1;
					}
				}
        );

	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		
		// Below API 23, the permission is granted at install, so this is always true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = (Settings.System.canWrite(this));
		}
		
		return canWrite;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The write-settings screen gives no useful resultCode, so permission is rechecked
			// directly. Only when it is granted does the flow continue to the storage step with
			// the saved request and track.
			if (canWriteSettings()) {
				if (pendingPermission != -1 && pendingTrack != -1) {
					ensureStoragePermission(pendingPermission, pendingTrack);
				}
			} else {
				pendingPermission = -1;
				pendingTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        		.setMessage(message)
        		.setPositiveButton(android.R.string.ok, listener)
        		.setNegativeButton(android.R.string.cancel, listener)
        		.setOnCancelListener(cancelListener)
        		.create()
        		.show();
	}

}
