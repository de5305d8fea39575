/*
 * Runs the screen for one playlist. The playlist either comes from resource arrays at once or
 * arrives through Audio356433_PlaylistManager broadcasts when it is expandable. The screen binds
 * AudioService, sends it play, pause, stop and skip actions as intents, and keeps the seek bar,
 * title and play/pause buttons in step with the service's broadcasts. Fields carry the shared
 * state: playlist is the displayed list, audioService and audioCacheService are set by the two
 * ServiceConnections, and autoPlayTrack/autoPlayPending request a one-time start that fires once
 * both playlist and service are present, whichever arrives last. onStart binds the service and
 * registers the receivers, and onStop unbinds, unregisters and saves the expandable playlist.
 * Context menu actions set sounds through SetRingtoneService after write-settings and storage
 * permission checks, load track info in background tasks shown in managed dialogs, and queue, play
 * or delete cached downloads.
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
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

/**
 * Player screen for one playlist: shows its tracks, drives AudioService for playback and
 * AudioCacheService for downloads, and can set a track as ringtone, notification or alarm sound.
 * The displayed playlist and the service's playlist are kept in step through matches
 * checks. Broadcasts from the service and the playlist manager update the screen.
 */
public class Audio356433 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener {
    /**
     * Shared preferences file read and written by getPrefs, holding the shuffle and repeat modes.
     * It is separate from getPreferences, which is the activity's own file holding the list
     * position and the playback snapshot from savePlaybackState.
     */
    private static final String PREF_FILE_NAME = "com.Velsabex.djmobilelegendterbaruoffline.AudioActivity";
    /**
     * PREF_LISTINDEX, PREF_PLAYERSTATE and PREF_CURRENTTRACK are keys in the activity's own
     * preferences, written by savePlaybackState; refreshAdapter reads PREF_LISTINDEX back to
     * scroll the list.
     */
    private static final String PREF_LISTINDEX = "listIndex";
    private static final String PREF_PLAYERSTATE = "playerState";
    private static final String PREF_CURRENTTRACK = "currentTrack";
    /**
     * Both mode keys store enum names, and getShuffleMode and getRepeatMode parse them with
     * valueOf, so a stored value has to be an exact ShuffleMode or RepeatMode name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Delay between seek bar refreshes while audio plays: progressUpdater reposts itself with this
     * delay, so the time label moves once per second.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MILLISECS = 1000;
    /**
     * Maximum age passed to startPlaylistLoad on a normal launch and in onRestart; 86400000 ms is
     * 24 hours. onCreate passes 0 instead when track info was showing or loading, which forces a
     * fresh load.
     */
    private static final long CACHE_CHECK_INTERVAL_MILLISECS = 86400000;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM, which serve as runtime-permission
     * request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * AUDIOCACHE_FILENAME goes to switchCache and CACHE_FILENAME to loadCache when the cache
     * service connects; PLAYLIST_FILENAME names the stored playlist used by load, expand, save and
     * the reload intent built in buildPlaybackIntent.
     */
    private static final String AUDIOCACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio356433_playlist.json";
    private static final String CACHE_FILENAME = "Audio356433_cache.dat";
    /**
     * Storage key given to every PlaylistExpander built in this class, in both expandPlaylist and
     * the non-expandable branch of onCreate.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio356433/playlist_825796_417767_356433";
    // context menu groups, also used as permission request codes for the sound types
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are cache and playback actions handled in onContextItemSelected. As in every
     * group, the menu item id carries the track position and the group id selects the action.
     */
    private static final int GROUP_CACHE_PLAY = 11;
    private static final int GROUP_ENQUEUE_TRACK = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_TAP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_RESET_TRACK = 18;
    private static final int GROUP_REMOVE_TRACK = 19;

    private static boolean sEnabled = true;
    /**
     * Shared by all instances through the static field; isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker sParentChecker = new ParentChecker();
    /**
     * Stays -1 until onCreate fills it from ColorNames.getDefault; share actions use it as a
     * fallback name when there is no track text.
     */
    int themeIndex = -1;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * audioConnection or refreshAdapter first sees both a playlist and a service consumes it, so
     * track 0 is started at most once.
     */
    private boolean autoPlayPending;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Set true when the framework asks for a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainedInstance;
    private AudioService audioService;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * The trackInfo* fields hold the texts of the track info dialog. They go into the saved
     * instance state so onPrepareDialog can refill the dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before showDialog(GET_TRACK_INFO_DIALOG),
     * saved in instance state so the lookup resumes after recreation, and cleared once the result
     * dialog is posted or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    CancellableTask trackInfoTask;
    /**
     * Compared against a live stream's uri in isNewHtml; an equal value skips the remote lookup.
     * Because the field is volatile, a write from another thread is seen by the UI thread.
     */
    volatile String lastHtml;
    /**
     * The -1 in both fields means no request is pending. The sound type and track are stored
     * before a permission or settings request so the result callbacks know what to set, and are
     * reset to -1 after each outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private MenuItem refreshMenuItem;
    /**
     * showRefreshProgress can run before the options menu exists; this flag keeps the request so
     * onCreateOptionsMenu starts the spinner once the refresh item is available. It is also saved
     * across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * refreshAvailable decides whether the refresh menu item stays in the menu; playlistExpandable
     * decides whether the playlist goes through the manager service and is saved on stop.
     */
    private boolean refreshAvailable;
    private boolean playlistExpandable;
    private CacheSyncTask cacheTask;
    private CacheHolder cacheSession;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    boolean showingTrackInfo;
    /**
     * Placeholder tints; applyToolbarColors replaces both once the toolbar theme or swatch is
     * known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * audioServiceBound becomes true on connection. audioServiceStarting is set as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds even when the
     * connection has not come up yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * These flags gate both the entries added in onCreateContextMenu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every tick of progressBlinker to alternate the time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread; background lookups post their dialog updates
     * through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayPending and is reset after its single use.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through serviceRef; the cast assumes this connection
            // was bound to AudioService.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            audioServiceBound = true;
            // Refreshing right after connect shows the title and position of a track that was
            // already playing in the background.
            updateSeekBar();
            // A paused player blinks the time. The blinker only runs while paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Playlist handover: a service already on the same playlist keeps its own copy, an
            // empty service receives the displayed one, and a service on a different playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist counts as free, so the displayed list is
                // handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // the service already plays this playlist, so use its copy
                    if (playlist.matches(servicePlaylist)) {
                        // After this assignment the screen and the service refer to the same
                        // Playlist object, so index and state changes the service makes to it show
                        // directly in the adapter.
                        playlist = servicePlaylist;
                        // Each playlist handover in this class resets startIndex to 0 and turns
                        // autoPlay off, so a start always goes through an explicit play intent
                        // such as the one in playTrack.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launch intent wins over the default start at
                // track 0. Both are cleared so the start happens once. refreshAdapter does the
                // same when the playlist arrives after the service.
                // Playback starts only while the service is stopped, or paused on another playlist.
                boolean startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack=3 while the service is stopped, this plays
                // track 3 and clears both fields, so refreshAdapter will not start anything later.
                // If the service is playing the same list, nothing starts and the fields are still
                // cleared.
                if (autoPlayTrack >= 0) {
                    if (startPlayback) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startPlayback) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn here because the mode getters can fall back to the service's
            // modes now that it is bound.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            audioServiceBound = false;
        }
    };

    /**
     * Handler for connection to the persistent cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cache service is reached the same way as the audio service, through the binder's
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;
            // switchCache runs before loadCache so the loaded entries go into the cache named by
            // AUDIOCACHE_FILENAME.
            audioCacheService.switchCache(AUDIOCACHE_FILENAME);
            audioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache session is dropped along with the connection.
            cacheSession = null;
        }
    };

    /**
     * Builds the share text "Title (artist, album, year) uri" and leaves out empty parts. Example:
     * title "Song", no artist, album "Best", year "1999" and a remote uri U gives "Song (Best,
     * 1999) U", which is then put into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        String title;
        String artist;
        String album;
        String year;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                // Null and empty strings both count as absent for every field.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                trackInfo = title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else { // no artist
                        // Without an artist the parentheses hold the album and then the year, or
                        // the year alone.
                        if (!hasAlbum) { // no album, just year
                            if (hasYear) {
                                trackInfo += year;
                            }
                        } else { // we have an album
                            trackInfo += album;
                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        }
                    }
                    trackInfo += ")";
                }
                // add the url for the track
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        // we have other information
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else { // no title
                // no title, so just use the url
                title = item.uri;
                if (title != null && title.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Sets the ringtone or notification or alarm sound of the specified track
     */
    private void requestSetSound(int toneType, int position) {
        // The type and track are stored first because each path below may finish asynchronously,
        // in the dialog listener or in onRequestPermissionsResult, and needs them to know what to
        // set.
        pendingPermissionType = toneType;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale path explains the storage need in a dialog first and asks for the
            // permission only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onYesAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType equals toneType here, so the sound type is
                                // again the request code.
                                ActivityCompat.requestPermissions(Audio356433.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                // Back or a tap outside the dialog cancels it, and this drops the pending request
                // as well.
                DialogInterface.OnCancelListener onCancelAction = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onYesAction, onCancelAction);
            } else {
                // The GROUP_ value is the request code, so onRequestPermissionsResult can tell
                // which sound type was asked for.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        toneType);
            }
        } else {
            // The GROUP_ values must be mapped here because they differ from the RingtoneManager
            // constants (GROUP_ALARM is 3, RingtoneManager.TYPE_ALARM is 4); setSoundFromItem
            // expects the RingtoneManager type.
            switch (toneType) {
                case GROUP_RINGTONE:
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // invalid value
                    break;
            }
            // Cleared once the sound is handed on, so a later onActivityResult does not repeat it.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void startPlaylistLoad(long cacheInterval) {
        // Asks the playlist manager service to load the stored playlist, passing the file name and
        // the maximum age. PlaylistManagerReceiver, registered between onStart and onStop, handles
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED afterwards.
        Intent restoreIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.action.LOAD",
                null, this, Audio356433_PlaylistManager.class);
        restoreIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        restoreIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheInterval);
        startService(restoreIntent);
    }

    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // May be called from a lookup callback off the UI thread. The task fields are cleared at
        // once, while all view work is posted to the handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog ensures the next lookup creates it fresh
                    // through onCreateDialog.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String br = System.getProperty("line.separator");
                    // Only non-null stats that are not the ListenerStats.empty() instance fill the
                    // stats text; the check compares identity, so only that shared instance counts
                    // as no data.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String title = stats.getSongTitle();
                        if (title.length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line separators, then "Tune".
                            trackInfoTitle = item.title + br + br + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // Any nonzero online value selects the online status string.
                        int strId = stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        sb.append(getString(strId)).append(br);

                        strId = R.string.metadata_current_listeners;
                        String curListeners = getString(strId,
                                stats.currentListeners, stats
                                        .uniqueListeners);
                        sb.append(curListeners).append(br);

                        strId = R.string.metadata_peak_listeners;
                        String peakListeners = getString(strId, stats.peakListeners);
                        sb.append(peakListeners).append(br);

                        strId = R.string.metadata_max_listeners;
                        String maxListeners = getString(strId, stats.maxListeners);
                        sb.append(maxListeners).append(br);

                        strId = R.string.metadata_bitrate;
                        String bitRate = getString(strId, stats.bitrate);
                        sb.append(bitRate);

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path fills only the title, stats and description, so the artist, album
                    // and year sections are hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top; only a recreated dialog restores
                    // trackInfoScrollY.
                    trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(ShowTrackInfoDialog);
                }
            });
        }
    }

    void trackScrollReset() {
        // Sets the saved scroll position of the track info dialog back to 0.
        trackInfoScrollY = 0;
    }

    // Forgets the running track-info lookup.
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // The displayed playlist is updated first. The service's playlist is shuffled again only
        // if it is a different list, because when isEqualTo reports it equal to the displayed one,
        // that one was just shuffled above.
        boolean playlistChanged = true;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // already shuffled above
                    if (servicePlaylist.isEqualTo(playlist)) {
                        playlistChanged = false;
                    }
                }
                if (playlistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so a getShuffleMode call right after this reads the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // The toolbar toggle passes a message; the options menu passes null, and a null or empty
        // message shows no toast.
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE keeps the
        // current drawable and only switches to the active tint.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int newIconId = -1;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    newIconId = R.drawable.ic_shuffle_black_24dp;
                    Drawable shuffleDrawable = getResources().getDrawable(newIconId);
                    imageButton.setImageDrawable(shuffleDrawable);
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    newIconId = R.drawable.ic_shuffle_black_24dp;
                    Drawable defDrawable = getResources().getDrawable(newIconId);
                    imageButton.setImageDrawable(defDrawable);
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both with the active tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int newIconId = -1;
            switch (repeatMode) {
                case OFF:
                    newIconId = R.drawable.ic_repeat_black_24dp;
                    Drawable nrDrawable = getResources().getDrawable(newIconId);
                    imageView.setImageDrawable(nrDrawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    newIconId = R.drawable.ic_repeat_one_black_24dp;
                    Drawable orDrawable = getResources().getDrawable(newIconId);
                    imageView.setImageDrawable(orDrawable);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    newIconId = R.drawable.ic_repeat_black_24dp;
                    Drawable arDrawable = getResources().getDrawable(newIconId);
                    imageView.setImageDrawable(arDrawable);
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(primaryColor);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    newIconId = R.drawable.ic_repeat_black_24dp;
                    Drawable defDrawable = getResources().getDrawable(newIconId);
                    imageView.setImageDrawable(defDrawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The service is updated before the playlist field, and the choice is then saved to
        // preferences, which getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    private void updateModeIndicators() {
        // Both indicators are redrawn from getShuffleMode and getRepeatMode, which read
        // preferences before any playlist or service value.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onYesAction, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back presses and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onYesAction).setNegativeButton(android.R.string.cancel, onYesAction).setOnCancelListener(onCancelListener).create()
                .show();
    }

    private void updatePlayPauseButtons(boolean newLookValid) {
        // Pause is shown only if the caller passes true and the service is on the displayed
        // playlist; otherwise play is shown. Example: a Paused broadcast passes false, so play
        // reappears.
        boolean playingCurrent = newLookValid && isServicePlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // Returns false for null, otherwise true unless the value equals lastHtml. Example:
        // lastHtml null and html "u" gives true; after lastHtml becomes "u", the same call gives
        // false.
        boolean result;
        if (html != null) {
            result = !html.equals(lastHtml);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track if it is still in it
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and a new playlist exist. The callers assign the
        // field first, so the isEqualTo check below compares the service's list with newPlaylist
        // itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before any comparison between the two playlists.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service on an unrelated playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The current index is carried over: the service's index is used if its item
                    // is still the service's current item; otherwise the current item is looked up
                    // in the new list by item, then by uri. Example: the service plays item X at
                    // index 5, and the new list has X at 7, so the current index becomes 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found (-1) is not applied, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list shows the same playing or paused
                // status the service reports.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String msg) {
        // Null and empty messages are dropped; the shared toast only changes its text and is shown
        // again.
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    private void requestWriteSettingsPermission(int toneType, int position) {
        // Stored before the dialog opens so onActivityResult can continue the same request after
        // the user returns from the system settings screen.
        pendingPermissionType = toneType;
        pendingPermissionTrack = position;

        DialogInterface.OnClickListener onYesAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry in the write-settings screen;
                        // onActivityResult picks up the result under WRITE_SETTINGS_REQUEST_CODE.
                        intent.setData(Uri.parse("package:com.Velsabex.djmobilelegendterbaruoffline"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel and any other button drop the pending request.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelAction = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onYesAction, onCancelAction);
    }

    private void applyToolbarColors(int textColor) {
        // -1 means no color was given: the primary color of the toolbar theme is used, and with no
        // toolbar theme activeColor keeps its previous value.
        if (textColor == -1) {
            // no color given, so take the text color of the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // The inactive tint equals the active one unless a toolbar theme exists, in which case
        // ThemeUtils derives it from the active color.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

        // Transport buttons and time labels get the active color; the shuffle and repeat
        // indicators get the inactive one until updateModeIndicators retints them by mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView iButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iButton != null) {
            iButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView iView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iView != null) {
            iView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Sets the ringtone or notification or alarm sound from the item at the specified index of the active playlist
     */
    private void setSoundFromItem(int position, int toneType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony when the type is a ringtone. Each failure shows a toast and stops.
        // toneType here is a RingtoneManager type, not a GROUP_ value.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasTelephony = hasTelephony();
                    if (!hasTelephony && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The actual work happens in SetRingtoneService, which receives the item, the
                    // playlist's folder and the type; SetRingtoneReceiver is registered for its
                    // RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_TYPE", toneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeStr) {
        // The view is looked up on first use and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void playTrack(int trackIndex) {
        // The current index is set first so the list shows the chosen row even when the service is
        // not connected yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        // Nothing is played when the adapter has no item at the index or the service is not
        // connected.
        if (item != null) {
            if (audioService != null) {
                // The service gets the displayed playlist and then a play intent carrying the
                // index, which goes through startService.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // updateSeekBar fetches the title from the service only while trackTitleView is
                // null, so clearing it makes the next update show the new track's title.
                trackTitleView = null;
                // if audio service is not bound yet, bind it before we sync
                if (!audioServiceBound) {
                    audioServiceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio356433_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable when the shared checker accepts this activity under the
        // "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private String getSoundTypeName(int type) {
        // Expects a RingtoneManager type and returns its display name; any other value, including
        // a GROUP_ value such as 3, throws IllegalArgumentException.
        String str = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                str = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                str = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                str = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return str;
    }

    private void setTrackTitle(String str) {
        // The text is stored in statusText, which is saved in instance state and compared against
        // no_track by the receivers.
        statusText = str;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays in the manager service and saves it
        // afterwards; PLAYLIST_EXPANDED or ERROR from the manager ends the refresh spinner shown
        // below.
        Intent expandIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio356433_PlaylistManager.class);

        // The builder carries the storage key, the load mode, the current modes and this class
        // name as playlist id. It is handed over through setCurrentPlaylist before startService,
        // so it is in place when the service handles the intent.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = PLAYLIST_STORAGE_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();

        Audio356433_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio356433_track_files);
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio356433_track_titles);
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio356433_track_descriptions);
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio356433_track_types);
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Refresh and reload items in the list adapter
     */
    private void refreshAdapter() {
        // Without a recycler view there is nothing to fill. The first call creates the adapter
        // with this activity as click and context-menu listener; later calls only swap its
        // playlist.
        if (null == recyclerView) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio356433);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to remembered position in list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The one-time start needs both the playlist and the service; otherwise it waits for
        // audioConnection.
        if (playlist != null && audioService != null) {
            // only start playback if the service is idle, or paused on another playlist
            boolean samePlaylist = true;

            // An explicit track plays even when autoPlayPending is false. Example: a notification
            // launch with AutoPlayTrack=2 while the service is stopped plays track 2, but without
            // that extra it starts nothing.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing to do, and the flag stays false.
                if (!autoPlayPending) {
                    return;
                }
                samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so a later refreshAdapter after a reload or expansion
            // does not restart playback.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Private preferences file holding the shuffle and repeat modes across launches.
        return getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins, with OFF as the default name, so valueOf gets a real name unless
        // the stored string is not a RepeatMode name, which makes valueOf throw. The playlist and
        // service fallbacks run only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * stores the state of the UI and playback
     */
    private void savePlaybackState() {
        // Runs only when a layout manager exists. -1 from findFirstCompletelyVisibleItemPosition,
        // which means no row is fully visible, is stored as 0. The playback state and current
        // track are written only when a playlist is loaded.
        int visibleItem = 0;
        if (layoutManager != null) {
            visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == -1) {
                visibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, visibleItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENTTRACK, playlist
                                .getCurrentIndex());
                    }
                    // commit writes synchronously, which matters because this runs in onPause and
                    // just before a refresh.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Indicates whether the audio service is playing the playlist
     * that is currently displayed
     *
     * @return true if the audio service is playing the displayed playlist
     */
    private boolean isServicePlayingCurrent() {
        // False when either the service or the playlist is null; the receivers and button handlers
        // use it to ignore service state that belongs to another playlist.
        boolean playingCurrent = false;
        if (audioService != null) {
            if (playlist != null) {
                playingCurrent = playlist.matches(audioService.getPlaylist());
            }
        }
        return playingCurrent;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings permission, so it counts as granted.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE
        // means no phone radio, which hides the ringtone entry and refuses ringtone requests.
        boolean retVal = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            retVal = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return retVal;
    }

    private void showRefreshProgress() {
        // If the refresh item does not exist yet, the flag stays set and onCreateOptionsMenu
        // starts the spinner later.
        refreshProgressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        }
    }

    private void hideRefreshProgress() {
        // The flag is cleared even without a menu item, so a recreated menu does not restart the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is enabled only while the service plays the displayed playlist; in every
            // other case the bar is disabled.
            if (audioService != null && isServicePlayingCurrent()) {
                seekBar.setEnabled(true);

                // check if resuming player, or if this is the current player
                if (audioService.hasTrack()) {
                    // The maximum is set to the track duration, so the position the service
                    // reports maps straight onto progress.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        // reloaded activity when player in background
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // set elapsed time
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the bar and label fall back to 0
                    // and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // set total duration
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // if currently playing, continue progress updater
                    if (audioService.isPlaying()) {
                        // This starts the progressUpdater chain, which keeps reposting itself
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater,
                                PROGRESS_UPDATE_INTERVAL_MILLISECS);
                    }
                } else {
                    // reset seek bar
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call. Only user drags are acted on, and a
                // seek is sent only if the service still plays this playlist at that moment.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play/pause follow the service's isPlaying value.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the list to save from setCurrentPlaylist, so the field is handed over
        // before the SAVE intent starts.
        Intent saveIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.action.SAVE",
                null, this, Audio356433_PlaylistManager.class);

        saveIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio356433_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds the intent that plays the track once its download has finished
     */
    private PendingIntent buildPlaybackIntent(int trackPosition, AudioItem item) {
        // Each PendingIntent gets its own code from IdGenerator.next(). PendingIntents whose
        // request code and intent match are treated as one, and with flags 0 an existing match
        // keeps its old extras, so a shared code could play the wrong track.
        int requestCode = IdGenerator.next();
        // The PendingIntent reaches AudioService directly with the track index, player type 0,
        // playlist id, manager action prefix and the title if non-empty, so playback can start
        // even when this activity is gone.
        Playlist currentPlaylist = playlist;
        String title = item.title;
        Intent playIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.PLAY",
                null, this, AudioService.class);
        playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", trackPosition);
        playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
        if (currentPlaylist != null) {
            playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_MANAGER_PREFIX",
                Audio356433_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TITLE", title);
        }
        // A nested PendingIntent with its own request code lets the audio service reload the
        // stored playlist from PLAYLIST_FILENAME through the manager.
        Intent loadIntent = Audio356433_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
        playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        // Flags 0 combined with the fresh request code from IdGenerator.next() keep intents for
        // different tracks apart.
        return PendingIntent.getService(this, requestCode, playIntent, 0);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu item id is the track position, which onContextItemSelected reads back through
        // getItemId. An invalid index adds nothing, and an item without data still gets the sound
        // and share entries under a generic header.
        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony as well as the flag, matching the refusal in
                // setSoundFromItem.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the write-settings screen, the stored request is continued through
        // requestSetSound, which may ask for storage permission next. If the permission is still
        // missing, the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestSetSound(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands over the displayed playlist and starts its current index; when the
            // playlist is null, index 0 is sent along with a null playlist.
            if (viewId == R.id.play) {
                // Play
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                // Pause
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev
                if (isServicePlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        @SuppressWarnings("unchecked")
                        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Next
                if (isServicePlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        @SuppressWarnings("unchecked")
                        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // toggle Shuffle On/Off
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // toggle Repeat mode: Off -> One -> All -> Off
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 and unknown groups go to the superclass.
        // Handled groups return true even when their conditions fail and they break.
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                // Sound entries first make sure settings can be written, then go through
                // requestSetSound for the storage permission; both steps keep the pending type and
                // track.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(GROUP_RINGTONE, trackPosition);
                    } else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, trackPosition);
                    }
                    return true;
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(GROUP_NOTIFICATION, trackPosition);
                    } else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, trackPosition);
                    }
                    return true;
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(GROUP_ALARM, trackPosition);
                    } else {
                        requestWriteSettingsPermission(GROUP_ALARM, trackPosition);
                    }
                    return true;
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    // The item is stored as pendingTrackItem and the progress dialog is shown;
                    // onPrepareDialog for GET_TRACK_INFO_DIALOG starts the lookup.
                    AudioItem currentItem = playlist.getItem(trackPosition);
                    if (currentItem != null) {
                        pendingTrackItem = currentItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackPosition);
                        if (currentItem != null) {
                            // The share text comes from describeTrack, and the theme color name is
                            // used if it is empty.
                            String nowPlaying = describeTrack(currentItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case GROUP_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackPosition);
                    // Only downloadable, non-live items are cached. The play PendingIntent goes
                    // with the download, through the bound cache service or a DOWNLOAD intent with
                    // AUTOPLAY set, so the track can be played once the file is ready.
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive()) {
                        PendingIntent playIntent = buildPlaybackIntent(trackPosition, currentItem);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra(
                                    "com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case GROUP_ENQUEUE_TRACK:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackPosition);
                    // Queues the download without playing: directly on the bound service, or
                    // through a DOWNLOAD intent with AUTOPLAY false when it is not bound.
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(currentItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", currentItem.uri);
                        downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the case does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(trackPosition);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                        return true;
                    }
                }
                break;
            // A plain play entry and a tap-to-play entry share the same path.
            case GROUP_PLAY_TRACK:
            case GROUP_TAP_PLAY_TRACK: {
                playTrack(trackPosition);
                return true;
            }
            case GROUP_PAUSE_TRACK:
                // Pause and stop act only when the service plays this playlist and the position is
                // valid; the intent itself carries no index, so it affects whatever the service is
                // playing.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isValidIndex(trackPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case GROUP_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isValidIndex(trackPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case GROUP_RESET_TRACK:
                // For the current playlist the player seeks to 0 and the stored progress is reset;
                // for another playlist only the cache service's stored progress is reset. The rows
                // are redrawn so progress marks update.
                boolean progressReset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isValidIndex(trackPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                        }
                        progressReset = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        @SuppressWarnings("unchecked")
                        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case GROUP_REMOVE_TRACK:
                // Deletes the cached file for the item, directly or through a DELETE intent to the
                // cache service.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackPosition);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(currentItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", currentItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: controls are inflated and wired, saved state is restored, the launch
        // intent decides auto-play, and only then is the playlist loaded or built, since
        // refreshAdapter reads autoPlayTrack and autoPlayPending.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingOnLaunch = false;
        setToolbarTitle(R.string.Audio356433_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id given in its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the recycler view, so it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == themeIndex) {
            themeIndex = ColorNames.getDefault(this);
        }
        // A recreated activity restores the track info dialog texts, the pending lookup, the
        // status text and the refresh flags.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_STATE_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A lookup was still running at save time; this forces a fresh playlist load below.
            if (pendingTrackItem != null) {
                showingOnLaunch = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // update the track title using previous status
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent launchIntent = this.getIntent();
        boolean openedFromNotification = false;
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            openedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from a notification asks for auto-play; a
        // recreation after rotation has saved state and does not restart playback.
        autoPlayPending = (savedInstanceState == null) && !openedFromNotification;

        // When the manager is idle, an expandable playlist is loaded through the manager and a
        // plain one is built here synchronously. When the manager is busy, its result broadcast
        // supplies the playlist.
        if (!Audio356433_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio356433_track_types,
                    R.array.Audio356433_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // restore the stored playlist, reloading it at once while track info is pending
                long maxAge = !showingTrackInfo && !showingOnLaunch ? CACHE_CHECK_INTERVAL_MILLISECS : 0;
                // Example: a normal launch passes 86400000, while a launch with the track info
                // dialog open passes 0.
                startPlaylistLoad(maxAge);
            } else {
                // The plain playlist is built straight from the four resource arrays, takes the
                // stored modes, and is shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio356433_track_files,
                        R.array.Audio356433_track_titles,
                        R.array.Audio356433_track_descriptions,
                        R.array.Audio356433_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // A recreated activity keeps its restored flags; only a fresh launch computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio356433_track_types,
                        R.array.Audio356433_track_files);
                refreshAvailable = playlistExpandable;
            }
            // The spinner resumes if an expansion is still running.
            if (Audio356433_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // this will cause the audio stream to be used and volume controlled
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the ad and add it to the layout
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation time is kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 lets applyToolbarColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Ids of the managed dialogs: the progress dialog shown while info loads and the dialog
     * showing the result.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;

    static final int ShowTrackInfoDialog = 2;
    /**
     * Keys for the values kept in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_STATE_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_SCROLL_Y = "TrackInfoScrollY";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    @Override
    protected Dialog onCreateDialog(int id) {
        // The result dialog keeps its inflated view in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach it. OK and cancel both clear showingTrackInfo so the
        // dialog is not refilled after recreation.
        Dialog dialog = null;
        switch (id) {
            case ShowTrackInfoDialog:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // user clicked OK, dismiss the dialog
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case GET_TRACK_INFO_DIALOG:
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next request builds a new one.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is pinned to the action bar when enabled and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item stays only when available, and a spinner requested earlier is started
        // now that the item exists.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressPending) {
                showRefreshProgress();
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
        // Shows the banner again in the same container once the delayed ad is ready.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the running lookup and drops the item and service references as the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            // Always shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh: {
                // The list position is saved before expanding so refreshAdapter can scroll back to
                // it afterwards.
                savePlaybackState();
                expandPlaylist();
            }
            break;
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat entries are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.share: {
                // get the description of what we're playing along with the url
                String nowPlaying = "";
                // The share text prefers the service's now-playing title, skipping the no_track
                // placeholder, with a remote uri appended after a space; without a service track,
                // the displayed playlist's current item is described, and the theme color name is
                // the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            // add a space between the previous and following text
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = describeTrack(currentItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorNames.getName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
            }
            break;
            case R.id.shuffle_mode_off: {
                // The mode is applied, but handled stays false so the superclass also sees the
                // item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.stop: {
                // Stop the audio if it's playing
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback snapshot each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * View ids inside the track info layout that onPrepareDialog and onSaveInstanceState look up.
     */
    static final int SHOW_TRACK_SCROLLVIEW = R.id.scrollview;

    static final int SHOW_TRACK_INFO_TEXT = R.id.title_text;
    static final int SHOW_TRACK_INFO_ARTISTHEADING = R.id.artist_heading;
    static final int SHOW_TRACK_INFO_ARTISTTEXT = R.id.artist_text;
    static final int SHOW_TRACK_INFO_ARTISTLINE = R.id.artist_line;
    static final int SHOW_TRACK_INFO_ALBUMHEADING = R.id.album_heading;

    static final int SHOW_TRACK_INFO_ALBUMTEXT = R.id.album_text;
    static final int SHOW_TRACK_INFO_ALBUMLINE = R.id.album_line;
    static final int SHOW_TRACK_INFO_YEARHEADING = R.id.year_heading;
    static final int SHOW_TRACK_INFO_YEARTEXT = R.id.year_text;
    static final int SHOW_TRACK_INFO_YEARLINE = R.id.year_line;

    static final int SHOW_TRACK_INFO_SHOUTCASTHEADING = R.id.shoutcast_heading;
    static final int SHOW_TRACK_INFO_SHOUTCASTTEXT = R.id.shoutcast_text;
    static final int SHOW_TRACK_INFO_SHOUTCASTLINE = R.id.shoutcast_line;
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, including on recreation, so the result dialog
        // is refilled from the saved fields and the progress dialog starts a lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ShowTrackInfoDialog:
                // Initialize the dialog with the fetched track info
                if (showingTrackInfo) {
                    TextView tv;
                    if (trackInfoView != null) {
                        tv = (TextView) trackInfoView.findViewById(SHOW_TRACK_INFO_TEXT);
                        if (tv != null) {
                            String title = null;
                            if (trackInfoTitle != null) {
                                if (trackInfoTitle.length() > 0) {
                                    title = trackInfoTitle;
                                }
                            }
                            // A null or empty title shows track_has_no_title.
                            if (title == null) {
                                title = getString(R.string.track_has_no_title);
                            }
                            tv.setText(title);
                        }

                        View heading = trackInfoView.findViewById(SHOW_TRACK_INFO_ARTISTHEADING);
                        View line = trackInfoView.findViewById(SHOW_TRACK_INFO_ARTISTLINE);
                        tv = (TextView) trackInfoView.findViewById(SHOW_TRACK_INFO_ARTISTTEXT);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(SHOW_TRACK_INFO_ALBUMHEADING);
                        line = trackInfoView.findViewById(SHOW_TRACK_INFO_ALBUMLINE);
                        tv = (TextView) trackInfoView.findViewById(SHOW_TRACK_INFO_ALBUMTEXT);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(SHOW_TRACK_INFO_YEARHEADING);
                        line = trackInfoView.findViewById(SHOW_TRACK_INFO_YEARLINE);
                        tv = (TextView) trackInfoView.findViewById(SHOW_TRACK_INFO_YEARTEXT);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(SHOW_TRACK_INFO_SHOUTCASTHEADING);
                        line = trackInfoView.findViewById(SHOW_TRACK_INFO_SHOUTCASTLINE);
                        tv = (TextView) trackInfoView.findViewById(SHOW_TRACK_INFO_SHOUTCASTTEXT);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // restore the scroll position
                                final ScrollView scroller = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the text is laid out;
                                // scrolling earlier could not reach positions beyond the old
                                // height.
                                if (scroller != null) {
                                    scroller.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroller
                                                    .scrollTo(0,
                                                            trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                // Live streams get a remote lookup; other items are read for tags from assets or
                // local files. Each task reports back through a callback holding this activity and
                // the item.
                final AudioItem pending = pendingTrackItem;
                if (pending != null) {
                    String uri = pending.uri;
                    if (pending.source.isLive()) {
                        // Example: the first lookup for live uri U runs RemoteInfoTask; if
                        // lastHtml already equals U, the result dialog opens at once with empty
                        // stats.
                        if (isNewHtml(uri)) {
                            pendingTrackItem = pending;
                            RemoteInfoTask worker = new RemoteInfoTask(new Audio356433DownloadListener(this, pending));
                            trackInfoTask = worker;
                            worker.execute(uri);
                        } else {
                            showTrackInfo(pending, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = pending;
                        TrackInfoCallback listener = new Audio356433TrackInfoCallback(this, pending);

                        if (pending.isAsset()) {
                            AssetMetadataTask worker = new AssetMetadataTask(listener);
                            trackInfoTask = worker;

                            try {
                                String assetPath = uri;
                                final String audioFolder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                                worker.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // The info is shown without tags.
                                if (handler != null) {
                                    handler.post(new Audio356433BlankInfoRunnable(this, pending));
                                }
                            }
                        } else {
                            LocalMetadataTask worker = new LocalMetadataTask(listener);
                            trackInfoTask = worker;
                            worker.execute(uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. Removal and the toast are
                    // posted so they happen after the showDialog call now in progress.
                    if (handler != null) {
                        handler.post(new Audio356433LoadFailedRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode sMode = getShuffleMode();
                int itemId = sMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(itemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode rMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF and unknown modes keep repeat_mode_off checked.
                switch (rMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode is the GROUP_ value passed by requestSetSound, and the track comes from
        // pendingPermissionTrack, stored before the request. grantResults can be empty when the
        // request is interrupted, hence the length check.
        switch (requestCode) {
            case GROUP_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after any result, whether granted or denied, including
        // codes passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from the background, an expandable list catches up with the manager: an
        // EXPANDED status expands again, SAVED reloads with the normal age, and other statuses
        // change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio356433_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(CACHE_CHECK_INTERVAL_MILLISECS);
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
        // Marks the instance as retained across the configuration change; onPause clears the mark
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // track info may still be loading, so remember the item to resume with
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastHtml);

        outState.putBoolean(SHOWING_STATE_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the result dialog shows; otherwise onCreate
        // restores the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(SHOW_TRACK_SCROLLVIEW);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    // remember the y position of the track info scroll view
                    outState.putInt(TRACK_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(StartProgressWhenActionReady, refreshProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshAvailable);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type 0 travel in the bind intent.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once and is null until onStop unregisters it; all three use
        // the local broadcast manager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the current state right away if the service is already connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // update the stored playlist file
        if (playlistExpandable) {
            if (!Audio356433_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, which is why audioServiceStarting is
        // checked.
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // Broadcasts sent while stopped are missed; onRestart reloads or expands to catch up.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updateSeekBar or setTrackTitle looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 keeps the controls' background; any other color paints the music controls to match
        // the toolbar.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    final class CacheSyncTask extends
            AsyncTask<Object, Void, Boolean> {
        Audio356433 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && owner.recyclerView != null) {
                    @SuppressWarnings("unchecked")
                    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = owner.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... args) {
            int count;
            boolean result = false;

            // Both the playlist and the cache service are needed; otherwise nothing is changed and
            // false is returned.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // bring the cache states in line with the files on disk and the player state

                boolean isDownloadAllowed = NetworkUtils
                        .isDownloadAllowed();
                if (owner.audioService != null) {
                    AudioItem currentItem = null;
                    // The service's current item counts only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared instead.
                    boolean isCurrentlyPlaying = owner.playlist
                            .matches(owner.audioService
                                    .getPlaylist());
                    if (isCurrentlyPlaying) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    count = owner.playlist.size();

                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // it between items.
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isItemCurrent = item
                                    .isSameAs(currentItem);

                            // Entries flagged downloaded lose the flag if their file is gone;
                            // entries in DOWNLOADED state get the flag set if the file exists and
                            // are reset to NONE if not.
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    String cachePath = cacheItem.fileName;

                                    // check that pinned item still exists, if not then unpin it
                                    boolean fileExists = (owner.audioCacheService != null)
                                            && (cachePath != null)
                                            && (cachePath.length() > 0)
                                            && new File(owner.audioCacheService.getCachePath(cachePath)).exists();
                                    // The file counts as present only when the cache path is
                                    // non-empty and exists. A pinned entry
                                    // without it is marked as not downloaded.
                                    if (!fileExists) {
                                        owner.audioCacheService
                                                .setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String cachePath = cacheItem.fileName;
                                    boolean fileExists = (owner.audioCacheService != null)
                                            && (cachePath != null)
                                            && (cachePath.length() > 0)
                                            && new File(owner.audioCacheService.getCachePath(cachePath)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService
                                                .setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                                // Queued entries are queued again only while downloads are allowed
                                // and the item is downloadable and not live. PLAYING or STREAMING
                                // entries other than the current item become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isDownloadAllowed
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.source.isLive()) {
                                        owner.audioCacheService
                                                .queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentlyPlaying || !isItemCurrent)) {
                                    owner.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // Only the item the service is playing from this list gets a live
                            // state.
                            if (!isCurrentlyPlaying || !isItemCurrent) {
                                continue;
                            }

                            // isPlaying and isStreaming give STREAMING, isPlaying alone gives
                            // PLAYING, isPaused gives PAUSED, and anything else gives NONE, which
                            // is skipped. Example: a paused current track is set to PAUSED.
                            CacheItem.CacheState newState = owner.audioService
                                    .isPlaying() ? (owner.audioService
                                    .isStreaming() ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING)
                                    : owner.audioService.isPaused() ? CacheItem.CacheState.PAUSED
                                    : CacheItem.CacheState.NONE;
                            if (newState == CacheItem.CacheState.NONE) {
                                continue;
                            }
                            owner.audioCacheService.setStatus(uri, newState);
                            result = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playback states are
                    // touched.
                    count = owner.playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    String cachePath = cacheItem.fileName;

                                    // check that pinned item still exists, if not then unpin it
                                    boolean fileExists = (owner.audioCacheService != null)
                                            && (cachePath != null)
                                            && (cachePath.length() > 0)
                                            && new File(owner.audioCacheService.getCachePath(cachePath)).exists();
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String cachePath = cacheItem.fileName;
                                    boolean fileExists = (owner.audioCacheService != null)
                                            && (cachePath != null)
                                            && (cachePath.length() > 0)
                                            && new File(owner.audioCacheService.getCachePath(cachePath)).exists();
                                    if (fileExists) {
                                        owner.audioCacheService
                                                .setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when at least one entry changed.
            return result;
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast, including errors, is ignored while the service plays a playlist
            // other than the displayed one.
            if (!isServicePlayingCurrent()) {
                return;
            }

            if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED".equals(action)) {
                String savedPlayer = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.STATE");

                // The STATE extra has to be a PlaybackState name, since valueOf throws for
                // anything else.
                AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState
                        .valueOf(savedPlayer);
                switch (newPlaybackState) {

                    // Preparing shows the new title, stops the blinking time and rewinds the bar
                    // to 0.
                    case Preparing: {
                        if (audioService != null) {
                            String nowPlaying = audioService.getTrackTitle();
                            setTrackTitle(nowPlaying);
                        }

                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    // updateSeekBar restarts the progress updater; stopping the blinker and making
                    // the label visible keeps the time from staying hidden after a pause.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                    // Paused hides pause and starts the blinking of the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                    break;

                    // Stopped rewinds the bar and label and clears the title unless it shows
                    // no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;
                }

                // Rows are redrawn after every state change so their play marks follow the
                // service.
                @SuppressWarnings("unchecked")
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // time of track playback has changed
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int timeElapsed = intent
                            .getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeElapsed);
                    setCurrentTime(TimeFormat.format(timeElapsed));
                }
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = null;
                // get the current track info
                trackTitle = intent
                        .getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is replaced by "" while the service
                // is stopped and the status is not no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here, the UI follows the state and text broadcasts
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR".equals(action)) {
                // there was an error playing the content, notify the user
                String error = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Takes no action on the broadcasts it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
         * onReceive takes no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so the check compares the service's
                // playlist with the old displayed one.
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // The stored modes override whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio356433_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service syncs first so its current track is kept, then the adapter,
                    // indicators and stored file are updated.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    // A service with no playlist, or one on the old version of this list, is
                    // switched to the new list.
                    if (updatePlayer) {
                        // the player may be using the old playlist, so replace it with the new one
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isServicePlayingCurrent()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no stored playlist available, so expand the one in the resources
                expandPlaylist();
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio356433_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same handover as for a loaded list, without saving because the expand
                    // request already asked for a save; the spinner ends afterwards.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (updatePlayer) {
                        // the player may be using the old playlist, so replace it with the new one
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once saved
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356433.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent
                        .getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Only an expansion error needs action here, hiding the spinner; loading and
                    // saving errors are ignored. The STATUS extra has to be a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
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
     * Each tick shows or hides the time label according to blinkVisible and flips it. It is
     * started on pause and stopped elsewhere, and after stopping the label is made visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible; // invert flag
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        // Each run shows the service position and reposts itself while the service plays; it stops
        // when playback stops, and updateSeekBar restarts it. A -1 position is passed to
        // setProgress, which clamps it to 0, and "0:00" is shown.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeElapsed = audioService.getPosition();
                    if (timeElapsed != -1) {
                        seekBar.setProgress(timeElapsed);
                        setCurrentTime(TimeFormat.format(timeElapsed));
                    } else {
                        seekBar.setProgress(timeElapsed);
                        setCurrentTime("0:00");
                    }

                    // Continue updating as long as the player is playing the audio
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLISECS);
                    }
                }
            }
        }
    };
}
