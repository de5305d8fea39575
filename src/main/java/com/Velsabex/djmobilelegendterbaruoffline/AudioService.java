/*
 * Runs one MediaPlayer at a time for the current item of a shared Playlist. Start intents are
 * dispatched by action to play, pause, stop, previous or next. playIndex builds a fresh player and
 * prepares it asynchronously, and onPrepared starts it only if the state is still Preparing. Every
 * state change goes through setState, which mirrors the state into the playlist, broadcasts it,
 * and either keeps the service foreground or stops it. A PLAY for a different playlist id triggers
 * that playlist's load PendingIntent and waits. The static onPlaylistLoaded then hands the loaded
 * list to the running instance on the main thread.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it (action START) to read its
 * state and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT; it reports back through local
 * broadcasts. The playlist object is shared with the screen that handed it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Names are sent as the STATE extra via name(), so renaming a constant changes what receivers
	 * see.
	 */
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	private static final String PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.";

	/**
	 * Set in onCreate and cleared in onDestroy; the static callbacks reach the running service
	 * only through this field.
	 */
	private static volatile AudioService instance;

	// Index used by a PLAY without TRACK_INDEX when the playlist has no current track.
	public int startIndex = 0;

	private Playlist playlist;
	private AudioItem currentItem;
	private String trackTitle;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer; position, duration and seek calls
	 * check it so the player is never queried before it is ready.
	 */
	private boolean prepared;
	/**
	 * When true, setPlaylist starts playback as soon as a different playlist is handed over.
	 */
	private boolean autoPlay;

	// Set while a PLAY for another playlist waits for its manager to load it.
	private String pendingPlaylistId;
	/**
	 * The TRACK_INDEX of the waiting PLAY; a negative value means startIndex once the playlist
	 * arrives.
	 */
	private int pendingIndex;
	/**
	 * Non-null only while waiting with a manager prefix; it ends the wait when the manager reports
	 * a failed load.
	 */
	private BroadcastReceiver loadReceiver;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();

		NetworkUtils.init(getApplicationContext());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist only from Android O on; the id must match the one used in
		// buildNotification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel("audio_playback",
					getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so a load callback already posted to the main thread finds no service and
		// does nothing.
		instance = null;
		stopWaiting();
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action falls through to START_NOT_STICKY without any change.
		String action = (intent != null ? intent.getAction() : null);
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if ((getPrevAction().equals(action) || getNextAction().equals(action)) && (playlist != null)) {
			// Saved so the new index can be compared after the playlist moves.
			int index = playlist.getCurrentIndex();
			if (getPrevAction().equals(action)) {
				playlist.previous();
			} else {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
			}
			// At either end of the playing order (without ALL_TRACKS) the index stays and nothing changes.
			if (playlist.getCurrentIndex() != index) {
				playIndex(playlist.getCurrentIndex());
			}
		}
		// The system does not recreate the service after killing its process; playback resumes
		// only on a new intent.
		return START_NOT_STICKY;
	}

	/**
	 * Callers build their start intents with these strings, so they must match the checks in
	 * onStartCommand.
	 */
	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getPrevAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	// Takes the playlist over; what is playing goes on playing.
	public void setPlaylist(Playlist newPlaylist) {
		// A null playlist is still stored but never counts as a change; matches decides whether a
		// new object is the same list.
		boolean changed = (newPlaylist != null) && !newPlaylist.matches(playlist);
		playlist = newPlaylist;
		if (autoPlay && changed) {
			// If the playlist has no current index, startIndex is used, e.g. current index -1 with
			// startIndex 0 plays item 0.
			playIndex(playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : startIndex);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// True for any non-asset track that is not stopped, which includes local file paths of URL
		// items.
		return (state != PlaybackState.Stopped) && (currentItem != null) && !currentItem.isAsset();
	}

	public boolean hasTrack() {
		return prepared;
	}

	public String getTrackTitle() {
		// While stopped, the title is always the no_track string, even if an old title remains
		// set.
		return ((state == PlaybackState.Stopped) || (trackTitle == null)) ? getString(R.string.no_track) : trackTitle;
	}

	public int getPosition() {
		// Returns -1 rather than touching an unprepared or released player.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			// Ignored before preparation; the requested position is broadcast at once instead of
			// waiting for the seek to finish.
			player.seekTo(position);
			broadcastPosition(position);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Repeat and shuffle live on the playlist, so they follow it when another playlist is set.
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	/**
	 * Called by a playlist manager on its worker thread after a load. Plays the pending track if
	 * the running service waits for this playlist.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// The callback comes from a worker thread; posting moves the check and playback onto the
		// main thread, where the player and state are used.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Loads of other playlists, or loads arriving when nothing waits, are ignored.
				if ((service != null) && (loaded != null) && loaded.id != null
						&& loaded.id.equals(service.pendingPlaylistId)) {
					int index = service.pendingIndex;
					service.stopWaiting();
					service.setPlaylist(loaded);
					service.playIndex(index >= 0 ? index : service.startIndex);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager on its worker thread with the playlist as it was before
	 * expansion. The service keeps playing its list; the screen hands the expanded one over with
	 * setPlaylist.
	 */
	public static void onPlaylistExpanded(Playlist unexpanded) {
	}

	private void play(Intent intent) {
		// -1 means the PLAY intent named no track.
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		// A PLAY naming a playlist other than the held one never plays the held one; it only
		// starts waiting.
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
			waitForPlaylist(intent, playlistId, index);
			return;
		}
		if (playlist == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (index < 0) {
			// E.g. current index 3 plays 3; with no current index, startIndex is played.
			index = (playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : startIndex);
		}
		// Only a paused service playing the same uri resumes; any other PLAY restarts the chosen
		// track from the beginning with a new player.
		if ((state == PlaybackState.Paused) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			// Resume the paused track.
			playlist.setCurrentIndex(index);
			if (prepared) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				// Paused before preparation finished: returning to Preparing lets onPrepared start
				// playback.
				setState(PlaybackState.Preparing);
			}
		} else {
			playIndex(index);
		}
	}

	private void pause() {
		// Pausing while stopped or already paused does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			// onPrepared leaves the track paused.
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		stopWaiting();
		releasePlayer();
		setState(PlaybackState.Stopped);
		// setState(Stopped) has already called stopSelf; the empty text clears any now-playing
		// display.
		broadcastNowPlaying("");
	}

	private void playIndex(int index) {
		// Any wait and the old player are dropped first, so at most one MediaPlayer exists and a
		// late load cannot override this choice.
		stopWaiting();
		releasePlayer();
		// An invalid index ends playback instead of throwing.
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			setState(PlaybackState.Stopped);
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		trackTitle = currentItem.title;

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist folder, e.g. folder "a" and uri "b.mp3"
				// open "a/b.mp3"; an empty or null folder opens "b.mp3".
				AssetFileDescriptor fd = getAssets().openFd(((folder == null) || folder.isEmpty())
						? currentItem.uri : folder + "/" + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The caller owns the descriptor and may close it once setDataSource has returned.
				fd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Preparation finishes later in onPrepared; until then prepared stays false.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A bad source releases the new player, stops and reports the track's title in the
			// error.
			fail();
			return;
		}
		// TRACK_CHANGED goes out before the Preparing state, so listeners see the new track before
		// its state.
		sendLocalBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		broadcastNowPlaying(trackTitle != null ? trackTitle : "");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set even when paused meanwhile, so a later PLAY resumes with player.start instead of
		// preparing again.
		prepared = true;
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK replays the same index with a fresh player instead of seeking back.
		Playlist.RepeatMode repeatMode = getRepeatMode();
		if (playlist == null) {
			stop();
		} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			playIndex(playlist.getCurrentIndex());
		} else {
			int index = playlist.getCurrentIndex();
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			// Without ALL_TRACKS the index stays after the last track of the playing order.
			if ((repeatMode == Playlist.RepeatMode.ALL_TRACKS) || (playlist.getCurrentIndex() != index)) {
				playIndex(playlist.getCurrentIndex());
			} else {
				stop();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void fail() {
		String title = (currentItem != null ? currentItem.title : null);
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The title may be null when no track was chosen.
		broadcastError(getString(R.string.error_unable_to_play, title));
	}

	// PLAY for another playlist: have its manager load it and play once onPlaylistLoaded brings it.
	private void waitForPlaylist(Intent intent, String playlistId, int index) {
		// A new wait replaces any earlier one and its receiver.
		stopWaiting();
		PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
		// Without a load intent there is nothing to wait for; the wait state is not entered.
		if (loadIntent == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		// Without a prefix the wait ends only by a load, a new PLAY or STOP, or destruction.
		if (managerPrefix != null) {
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			// Required because every local broadcast here carries CATEGORY_DEFAULT, and a filter
			// must list every category of the intent.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent broadcast) {
					stopWaiting();
					broadcastError(getString(R.string.error_no_playlist));
				}
			};
			broadcastManager.registerReceiver(loadReceiver, filter);
		}
		try {
			// The manager loads the playlist and calls onPlaylistLoaded, which plays pendingIndex.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			stopWaiting();
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Can be called at any time; with no wait it only clears the id.
	 */
	private void stopWaiting() {
		pendingPlaylistId = null;
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
	}

	private void releasePlayer() {
		// Cleared before release, so getters called during release already see no track.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The state is mirrored into the shared playlist so screens holding it can read it
			// without binding.
			playlist.playbackState = newState;
		}

		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		sendLocalBroadcast(intent);
		// Position is 0 whenever the player is not prepared.
		broadcastPosition(Math.max(getPosition(), 0));

		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
			// While clients stay bound, the service is not destroyed by stopSelf.
			stopSelf();
		} else {
			// Called on every non-stopped change, so the notification's title and ongoing flag
			// stay current.
			startForeground(R.id.audio_player_notification, buildNotification());
		}
	}

	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_playback")
				.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(getTrackTitle())
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(state != PlaybackState.Paused)
				.setShowWhen(false);
		if (playlist != null) {
			builder.setContentText(playlist.title);
			try {
				// The playlist id is used as an activity class name; an id that is not a class
				// leaves the notification without a tap action.
				Intent intent = new Intent(this, Class.forName(playlist.id));
				intent.putExtra("fromNotification", true);
				builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
			} catch (ClassNotFoundException e) {
				// No screen to reopen
			}
		}
		return builder.build();
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
		sendLocalBroadcast(intent);
	}

	private void broadcastNowPlaying(String text) {
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
		sendLocalBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		sendLocalBroadcast(intent);
	}

	private void sendLocalBroadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every local broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include it.
		broadcastManager.sendBroadcast(intent);
	}
}
