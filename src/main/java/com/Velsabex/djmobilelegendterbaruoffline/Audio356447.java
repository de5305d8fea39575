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
 * Implements the control click listener and the adapter's item-click and context-menu callbacks,
 * so list rows report taps and long-presses back here by position and the player buttons all route
 * through onClick.
 */
public class Audio356447 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener {

    /** Dialog id to get track info. */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Whether set ringtone should be enabled. */
    private static final boolean enableSetRingtone = true;

    /** Helper to check for parent activity. */
    private static final AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /** Toolbar color. */
    private int toolbarColor;

    /** Status text to show in track title. */
    private String statusText;

    /** Audio service instance. */
    private AudioService audioService;

    /** Audio service receiver instance. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Whether cache service is bound. */
    private boolean cacheBound;

    /** Audio cache service instance. */
    private AudioCacheService audioCacheService;

    /** SetRingtoneService broadcast receiver. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Playlist manager broadcast receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** LocalBroadcastManager. */
    private LocalBroadcastManager localBroadcastManager;

    /** Background task syncing the cache with the playlist. */
    private CacheSyncTask cacheSyncTask;

    /** View shown in the track info dialog. */
    private View trackInfoView;

    /** Scroll y for ScrollView in track info dialog. */
    int trackInfoScrollY;

    /** Title to show in track info. */
    String trackInfoTitle;

    /** Album to show in track info. */
    String trackInfoAlbum;

    /** Artist to show in track info. */
    String trackInfoArtist;

    /** Year to show in track info. */
    String trackInfoYear;

    /** Shoutcast text to show in track info. */
    String trackInfoShoutcast;

    /** Description to show in track info. */
    String trackInfoDescription;

    /** Track currently being handled. */
    AudioItem pendingTrackItem;

    /** Task getting info for track. */
    CancellableTask pendingTask;

    /** Last bad html. */
    volatile String lastBadHtml;

    /** Whether playlist is expandable. */
    private boolean playlistExpandable;

    /** Whether to auto-play first track. */
    private boolean autoPlayPending;

    /** Whether activity is being retained across new instances. */
    private boolean retainingInstance;

    /** List view. */
    protected RecyclerView recyclerView;

    /** Layout manager for list view. */
    protected LinearLayoutManager layoutManager;

    /** Menu item for refresh action. */
    private MenuItem refreshMenuItem;

    /** Whether to start progress when action bar is ready. */
    private boolean refreshProgressPending;

    /** Whether the refresh action is needed. */
    private boolean needRefreshAction;

    /** Whether a track info dialog is showing. */
    boolean showingTrackInfo;

    /** Playlist. */
    private Playlist playlist;

    /** Pending cache service connection. */
    private CacheHolder cacheHolder;

    /** Seek bar for the current track. */
    private SeekBar seekBar;

    /** Current time label, blinks while paused. */
    private TextView blinkView;

    /** Total time label. */
    private TextView timeTotalView;

    /** Track title label. */
    private TextView trackTitleView;

    /** Cached play button. */
    private ImageButton playButton;

    /** Cached pause button. */
    private ImageButton pauseButton;

    /** Accent color to use if any. */
    int accentColor = -1;

    /** Pending type for permissions requests. */
    private int pendingPermissionType = -1;

    /** Pending index for permissions requests. */
    private int pendingPermissionTrack = -1;

    /** Player type preference. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast to show status messages. */
    private Toast toast = null;

    /** Icon color to use for active items. */
    private int activeIconColor = -536870913;

    /** Icon color to use for inactive items. */
    private int inactiveIconColor = -536870913;

    /** Whether service is bound. */
    private boolean serviceBound = false;

    /** Whether bind has been requested. */
    private boolean bindRequested = false;

    /** Whether to allow Set Ringtone. */
    private boolean canSetRingtone = enableSetRingtone;

    /** Whether to allow Set Notification sound. */
    private boolean canSetNotification = enableSetRingtone;

    /** Whether to allow Set Alarm. */
    private boolean canSetAlarm = enableSetRingtone;

    /** Whether to allow share. */
    private boolean canShare = true;

    /** Whether to show share action. */
    private boolean showShareAction = true;

    /** Whether blinking text is shown. */
    private boolean blinkState = false;

    /** Handler for posting UI work. */
    private final Handler handler = new Handler();

    /** Last screen rotation. */
    private int lastRotation = -1;

    /** Track index to play. */
    private int autoPlayTrackIndex = -1;

    /**
     * The bound service connection that handles audio service startup.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when a bind from onStart or playTrackAt completes; it stores the service, sets up
        // the seek bar, reconciles this screen's playlist with the service's, and consumes any
        // pending auto-play request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and serviceRef.get() yields the running
            // AudioService, which the rest of the activity then calls directly instead of through
            // intents.
            ServiceBinder binder = (ServiceBinder) service;
            Audio356447.this.audioService = (AudioService) binder.serviceRef.get();
            Audio356447.this.serviceBound = true;

            // setupSeekBar needs audioService set first; it enables the bar only when the service
            // is playing this activity's playlist, and otherwise disables it.
            setupSeekBar();

            // A service that was already paused when the screen binds starts the blinking label
            // here, because a Paused broadcast sent before the receiver was registered in onStart
            // is not delivered to this activity.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio356447.this.blinkRunner != null) {
                    Audio356447.this.blinkRunner.start();
                }
            }

            // Reconciling needs both a built playlist and a service; when the playlist is still
            // being loaded by the manager, PlaylistManagerReceiver does the handover once the list
            // arrives.
            if ((Audio356447.this.playlist != null) && (Audio356447.this.audioService != null)) {
                Playlist curList = Audio356447.this.audioService.getPlaylist();

                // Transfer playlist to service, or reload it from service?
                if ((curList == null) || (curList.size() == 0)) {
                    // No playlist in service, transfer it
                    Audio356447.this.audioService.setPlaylist(Audio356447.this.playlist);
                    // Every handover in this class resets startIndex to 0; auto-play is switched
                    // off here, so giving the service a list does not by itself start playback,
                    // which is requested only through play intents.
                    Audio356447.this.audioService.startIndex = 0;
                    Audio356447.this.audioService.setAutoPlay(false);
                } else {
                    // Has playlist. Reload it if it's the same playlist
                    if (Audio356447.this.playlist.matches(curList)) {
                        // When the lists match, the service's copy replaces the local one, so the
                        // current index and playback state the service has advanced are what this
                        // screen and its adapter show; a non-matching service list is left alone,
                        // and the local list keeps its own state.
                        Audio356447.this.playlist = curList;
                        Audio356447.this.audioService.startIndex = 0;
                        Audio356447.this.audioService.setAutoPlay(false);

                        // Replace playlist in adapter
                        AudioListAdapter adapter = (AudioListAdapter) Audio356447.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(curList);
                        }
                    }
                }

                // Each auto-play request fires once. The explicit index is consumed before the
                // generic first-track request, and both flags are cleared.
                // Playback starts only while the service is stopped, or paused on another playlist.
                boolean startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays and the index goes back to -1; if the service is already playing, nothing
                // starts but the request is still dropped.
                if (Audio356447.this.autoPlayTrackIndex >= 0) {
                    if (startPlayback) {
                        Audio356447.this.playTrackAt(Audio356447.this.autoPlayTrackIndex);
                    }
                    Audio356447.this.autoPlayTrackIndex = -1;
                    Audio356447.this.autoPlayPending = false;
                } else if (Audio356447.this.autoPlayPending) {
                    if (startPlayback) {
                        Audio356447.this.playTrackAt(0);
                    }
                    Audio356447.this.autoPlayPending = false;
                }
            }

            // The shuffle and repeat indicators are redrawn from the saved modes once the service
            // is known, since before binding the icons show only the colors from applyThemeColors.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the audioService reference itself is cleared in
            // onDestroy.
            Audio356447.this.serviceBound = false;
        }
    };

    /**
     * The bound service connection that handles cache service startup.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when a bind to the cache service completes; audioCacheService set here is what
        // lets the download, delete, progress and sync paths call the cache directly instead of
        // sending intents.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio356447.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // switchCache is called before loadCache, so the screen's data file is loaded into the
            // cache that the switch selected.
            Audio356447.this.cacheBound = true;

            // Switch if we're not already using this cache
            Audio356447.this.audioCacheService.switchCache("audio_cache.dat");

            // Load cache data
            Audio356447.this.audioCacheService.loadCache("Audio356447_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service clears both the bound flag and the pending holder together.
            Audio356447.this.cacheBound = false;
            Audio356447.this.cacheHolder = null;
        }
    };

    /** Provides a consistent interval for blinking the "Paused" label. */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        // Each call flips the current-time label between visible and invisible, so at the
        // BlinkTimer's interval the label blinks; callers that stop the timer set the label back
        // to VISIBLE because the last toggle may have left it hidden.
        @Override
        public final void run() {
            if (Audio356447.this.blinkView != null) {
                if (Audio356447.this.blinkState) {
                    Audio356447.this.blinkView.setVisibility(View.VISIBLE);
                } else {
                    Audio356447.this.blinkView.setVisibility(View.INVISIBLE);
                }

                // blinkState holds the visibility to apply on the next call: true shows the label,
                // false hides it.
                Audio356447.this.blinkState = !Audio356447.this.blinkState;
            }
        }
    });

    /** Runnable to update the seek bar. */
    private Runnable seekUpdater = new Runnable() {
        // Polls the service once a second while it is playing, re-posting itself on the seek bar;
        // setupSeekBar posts it again on the next Playing state, so at most the latest chain keeps
        // running.
        @Override
        public void run() {
            if (Audio356447.this.audioService != null) {
                if (Audio356447.this.seekBar != null) {
                    int position = Audio356447.this.audioService.getPosition();

                    // getPosition returns -1 when there is no position; the bar then receives -1,
                    // which SeekBar clamps to its minimum, and the label shows 0:00 instead of a
                    // formatted time.
                    if (position != -1) {
                        Audio356447.this.seekBar.setProgress(position);
                        Audio356447.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio356447.this.seekBar.setProgress(position);
                        Audio356447.this.setCurrentTimeText("0:00");
                    }

                    // Re-posting only while playing ends the loop on pause or stop without any
                    // explicit removeCallbacks.
                    if (Audio356447.this.audioService.isPlaying()) {
                        Audio356447.this.seekBar.postDelayed(Audio356447.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "now playing" message for a track.
     *
     * @param item An {@link AudioItem} object.
     * @return The now playing message for a track.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "T", artist "A", no album and year "Y" give "T (A, Y)"; a remote item
        // then gets a space and its uri appended before the text is placed in the listening_to
        // string.
        String nowPlaying = "";

        // A null item leaves nowPlaying empty, so the result is the listening_to string formatted
        // with an empty argument rather than an empty string.
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The bracketed part lists only the non-empty fields in artist, album, year order,
                // joined by ", "; with none of them present no brackets are added at all.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items also show their uri after the title, separated by a single space,
                // so the shared text points to the stream or file.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                // With no title the uri alone is used, and with neither a title nor a uri the
                // argument stays empty.
                String itemUrl = item.uri;

                if ((itemUrl != null) && (itemUrl.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The assembled text is the single format argument of the listening_to resource.
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks the storage permission and sets the track as ringtone, notification or alarm.
     *
     * @param type Permission request type (1 ringtone, 2 notification, 3 alarm).
     * @param index Track index.
     */
    private void checkPermissionAndSetAudio(final int type, int index) {
        // The request is recorded before any prompt, because the permission answer arrives later
        // in onRequestPermissionsResult, which reads the track from these fields.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;

        // With WRITE_EXTERNAL_STORAGE already granted the else branch sets the sound at once;
        // otherwise the system prompt is shown, first preceded by an explanatory dialog when the
        // system asks for a rationale.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system reports that one should be shown;
            // OK then asks for the permission, while Cancel, back or a tap outside clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type 1, 2 or 3, which
                                    // onRequestPermissionsResult maps back to the matching
                                    // RingtoneManager type.
                                    ActivityCompat.requestPermissions(Audio356447.this,
                                            new String [] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            Audio356447.this.pendingPermissionType);
                                    break;
                                // The negative button and any other button clear the pending pair
                                // to -1, the value that means no request is in progress.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio356447.this.pendingPermissionType = -1;
                                    Audio356447.this.pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale without a button drops the request in
                                // the same way, so no stale track index survives.
                                Audio356447.this.pendingPermissionType = -1;
                                Audio356447.this.pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // Without a rationale the prompt is requested directly with type as the request
                // code; the pending pair stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this, new String [] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            // Request type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM;
            // any other type sets nothing but still clears the pending pair below.
            switch (type) {
            case 1:
                Audio356447.this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                Audio356447.this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                Audio356447.this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            // Clearing here marks the request as finished, so a later return from the
            // write-settings screen does not repeat it.
            Audio356447.this.pendingPermissionType = -1;
            Audio356447.this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Loads the playlist.
     *
     * @param maxAge Maximum age for file, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The load is handed to the playlist manager as a started service; its outcome returns as
        // a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes the receiver start an
        // expansion.
        Intent loadPlaylistIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.action.LOAD",
                null, this, Audio356447_PlaylistManager.class);

        // Filename
        loadPlaylistIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio356447_playlist.json");

        // How old the current copy can be before reload
        loadPlaylistIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        // onCreate passes 0 when a track info dialog was showing or being fetched, and 86400000
        // ms, that is 24 hours, otherwise; onRestart also uses 24 hours.
        startService(loadPlaylistIntent);
    }

    /**
     * Shows track info.
     *
     * @param item {@link AudioItem} object.
     * @param stats {@link ListenerStats} object.
     */
    void showTrackInfo(AudioItem item, ListenerStats stats) {
        // Clearing the task and item first marks the lookup finished, so the progress dialog's
        // cancel listener finds no task and onSaveInstanceState no longer saves the item.
        this.pendingTask = null;
        this.pendingTrackItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final ListenerStats finalStats = stats;

            // Dialogs must be shown on the main thread; handler was created with the activity on
            // the main looper, so posting through it keeps this method callable from a background
            // task's callback.
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed rather than dismissed, so the next
                            // showDialog for it builds a fresh one through onCreateDialog.
                            Audio356447.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                            String trackInfoDesc = "";

                            // Null stats and the ListenerStats.empty() value both mean there is no
                            // listener data: only the track title is shown and the stats text
                            // stays empty, which hides that section.
                            if ((finalStats == null) || (finalStats == ListenerStats.empty())) {
                                Audio356447.this.trackInfoTitle = finalItem.title;
                            } else {
                                String newLine = System.getProperty("line.separator");
                                String title = "";

                                // A non-empty stream song title goes under the track title after a
                                // blank line, for example the title, two line separators, then the
                                // song.
                                if (finalStats.getSongTitle().length() > 0) {
                                    title = finalItem.title + newLine + newLine + finalStats.getSongTitle();
                                } else {
                                    title = finalItem.title;
                                }

                                Audio356447.this.trackInfoTitle = title;

                                // The stats text is built line by line: online or offline status,
                                // then current and unique listeners, peak listeners, maximum
                                // listeners and bitrate, each formatted by its own string
                                // resource.
                                int stringId = (finalStats.online != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline;
                                String trackInfo = newLine;
                                trackInfoDesc = Audio356447.this.getString(stringId);
                                stringId = R.string.metadata_current_listeners;
                                trackInfoDesc += trackInfo + Audio356447.this.getString(stringId,
                                    finalStats.currentListeners, finalStats.uniqueListeners);
                                stringId = R.string.metadata_peak_listeners;
                                trackInfoDesc += trackInfo + Audio356447.this.getString(stringId,
                                    finalStats.peakListeners);
                                stringId = R.string.metadata_max_listeners;
                                trackInfoDesc += trackInfo + Audio356447.this.getString(stringId,
                                    finalStats.maxListeners);
                                stringId = R.string.metadata_bitrate;
                                trackInfoDesc += trackInfo + Audio356447.this.getString(stringId,
                                    finalStats.bitrate);
                            }

                            Audio356447.this.trackInfoShoutcast = trackInfoDesc;

                            // Artist, album and year are blanked so values from an earlier track
                            // are not shown; onPrepareDialog hides every section whose text is
                            // empty.
                            Audio356447.this.trackInfoArtist = "";
                            Audio356447.this.trackInfoAlbum = "";
                            Audio356447.this.trackInfoYear = "";
                            Audio356447.this.trackInfoDescription = finalItem.description;
                            // A newly shown dialog starts at the top; only onSaveInstanceState
                            // records a later scroll position for restoring.
                            Audio356447.this.trackInfoScrollY = 0;
                            Audio356447.this.showingTrackInfo = true;

                            // Dialog id 2 is the track info dialog that onCreateDialog builds once
                            // and onPrepareDialog fills from these fields on every show.
                            Audio356447.this.showDialog(2);
                        }
                    });
        }
    }

    /**
     * Clears the pending track info lookup.
     */
    void clearPendingTrackInfo() {
        // Clearing both fields ends the lookup as far as this activity tracks it:
        // onSaveInstanceState stops saving the item and the progress dialog's cancel finds no task
        // to stop.
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * Scrolls the next track info dialog back to the top.
     */
    void trackScrollReset() {
        // Resetting to 0 makes the next prepare of the info dialog scroll the description back to
        // the top.
        this.trackInfoScrollY = 0;
    }

    /**
     * Sets indicator for shuffle mode.
     *
     * @param mode Shuffle mode to use.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL draws the shuffle icon in the inactive color and SHUFFLE keeps the current
        // drawable in the active color; any other mode uses the inactive look and returns early.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        // The indicator is looked up on every call, so before the controls layout is inflated this
        // does nothing.
        if (indicator != null) {
            int color;

            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveIconColor;
                break;
            case SHUFFLE:
                color = this.activeIconColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets shuffle mode.
     *
     * @param mode Shuffle mode to use.
     * @param toastMsg Message to show in toast, or null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // The local playlist is reshuffled whenever SHUFFLE is chosen, even if it was already in
        // shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // With no service, or a service without a list, only the local playlist changes; otherwise
        // the service list gets the mode too and is shuffled on its own only when isEqualTo
        // reports it differs from the local list.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            // Only need to shuffle if it's a different playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentList = (playlist != null) ? ! serviceList.isEqualTo(playlist) : true;

                if (differentList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by name under PLAYLIST_MODE; commit() writes synchronously, so
        // getShuffleMode reads the new value right away.
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast, which is how the options-menu paths change the
        // mode silently.
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets image for repeat mode.
     *
     * @param mode Repeat mode to use.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the repeat icon, both in the active color; the colorPrimary filter set for
        // ALL_TRACKS is replaced by the SRC_IN filter applied after the switch.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color = this.activeIconColor;

            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = this.inactiveIconColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat mode.
     *
     * @param mode Repeat mode to use.
     * @param toastMsg Message to show in toast, or null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The mode goes to the service and the local list separately because they are separate
        // references; a null side is skipped and the other still changes.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // The mode is stored by name under REPEAT_MODE with a synchronous commit, so getRepeatMode
        // reads it back at once.
        SharedPreferences prefs = getPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param message String for the message body.
     * @param buttonListener Listener for the dialog buttons.
     * @param cancelListener Listener for "dialog canceled" event.
     */
    private void showConfirmDialog(String message,
                                     DialogInterface.OnClickListener buttonListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its button argument; back or
        // an outside tap goes to the separate cancel listener instead of the button listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Updates play/pause buttons.
     *
     * @param playing Whether audio is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show pause button if it's this playlist that's playing
        playing = (playing && isPlayingCurrentPlaylist());

        // The buttons are looked up lazily and cached in fields; after the playing flag is
        // narrowed to this screen's list, exactly one of play and pause is visible.
        if (Audio356447.this.playButton == null) {
            Audio356447.this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (Audio356447.this.playButton != null) {
            if (playing) {
                Audio356447.this.playButton.setVisibility(View.GONE);
            } else {
                Audio356447.this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (Audio356447.this.pauseButton == null) {
            Audio356447.this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (Audio356447.this.pauseButton != null) {
            if (playing) {
                Audio356447.this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                Audio356447.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether a cached file exists.
     *
     * @param path Cache path of the item.
     * @return Whether the cached file exists.
     */
    private boolean isCachedFileAvailable(String path) {
        // Returns false without touching storage when the cache service is not bound or the name
        // is null or empty; otherwise the cache service turns the name into a full path that
        // File.exists checks.
        return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Compares bad HTML.
     *
     * @param html The HTML to compare.
     * @return Whether the HTML has changed.
     */
    private boolean isNewBadHtml(String html) {
        // The reference check catches the same object and equals catches equal text in different
        // objects; a null input is never new, while a null lastBadHtml makes any non-null input
        // new.
        boolean newHtml = false;

        if (html != null) {
            if (html != this.lastBadHtml) {
                if (! html.equals(this.lastBadHtml)) {
                    newHtml = true;
                }
            }
        }

        return newHtml;
    }

    /**
     * Asks the user to allow writing system settings.
     *
     * @param type Permission request type.
     * @param index Track index.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // The pending request is recorded before the app opens the system settings screen, because
        // the result comes back later through onActivityResult.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The intent opens the system write-settings screen, and the package:
                            // data limits it to this app's toggle; request code 50 is what
                            // onActivityResult checks to resume.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.Velsabex.djmobilelegendterbaruoffline"));
                            Audio356447.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio356447.this.pendingPermissionType = -1;
                            Audio356447.this.pendingPermissionTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing without a button also drops the request, so nothing stays
                        // pending for a later settings result.
                        Audio356447.this.pendingPermissionType = -1;
                        Audio356447.this.pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Transfers a new playlist to the service, keeping the current track.
     *
     * @param newList The new playlist.
     */
    private void syncPlaylistWithService(Playlist newList) {
        // Gives the service a newly loaded or expanded list while keeping the track it is on: the
        // index in newList is taken from the service's list when that index still points at the
        // service's current item, and otherwise found by item, then by uri.
        if ((this.audioService != null) && (newList != null)) {
            Playlist serviceList = this.audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                // When the service's list is equal to this screen's current list no index is
                // copied; otherwise the service's list must match newList for its index to carry
                // over, and a non-matching list makes the method return without any handover.
                if (! serviceList.isEqualTo(this.playlist)) {
                    if (! serviceList.matches(newList)) {
                        return;
                    }

                    // Example: the service list is at index 4 and its item equals the service's
                    // current item, so 4 is kept; if they differ, the current item is searched in
                    // newList, say found at 6, and 6 is used; a miss by item and uri gives -1.
                    int index = serviceList.getCurrentIndex();

                    if ((index == -1) || ! AudioItem.areSame(serviceList.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();

                        if (item != null) {
                            index = newList.indexOf(item);

                            if (index == -1) {
                                index = newList.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // isValidIndex rejects -1 and out-of-range results, so a track missing from
                    // the new list leaves newList's current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a list, so
                // savePlaybackState later stores the service's state for the new list.
                newList.playbackState = this.audioService.getPlaybackState();
            }

            // Reached whenever there is a service and a new list, except after the early return
            // for a non-matching service list.
            this.audioService.setPlaylist(newList);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Shows toast message.
     *
     * @param message The message to show.
     */
    private void showToast(String message) {
        // One Toast is created lazily and reused; setText replaces the message on the same
        // instance, so quick repeated mode changes update one toast instead of queueing several.
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the current theme colors to the controls.
     *
     * @param accentColor The custom accent color, or -1 to use the toolbar theme.
     */
    private void applyThemeColors(int accentColor) {
        // With -1 the active color becomes the primary color of the toolbar theme, and if that
        // theme is missing the previous activeIconColor is kept; the inactive color is then
        // derived from the active one through the toolbar theme, or equals it when there is no
        // such theme.
        int color;

        if (accentColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId));
                this.activeIconColor = color;
            }
        } else {
            this.activeIconColor = accentColor;
        }

        inactiveIconColor = this.activeIconColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, themeId), this.activeIconColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active color, while
        // the shuffle and repeat indicators start inactive until their update methods recolor them
        // for the current modes.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(this.activeIconColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(this.activeIconColor);
        }

        ImageView icon = (ImageView) this.findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) this.findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound.
     *
     * @param index Track index.
     * @param type Ringtone type.
     */
    private void setAsRingtone(int index, int type) {
        // Checks run in this order: external storage mounted, playlist present, a valid item, not
        // a live stream, and for TYPE_RINGTONE a device with a phone; each failure shows its own
        // long toast and stops.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An out-of-range index gives a null item, reported with
                // error_could_not_get_selected_item instead of an exception.
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;

                if (item != null) {
                    // Live stream sources are refused; the toast names the sound type through
                    // getRingtoneTypeName, which accepts only RingtoneManager types, as passed
                    // here.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work itself runs in SetRingtoneService, given the item, the playlist's
                    // folder and the RingtoneManager type; its RINGTONE_SET and ERROR broadcasts
                    // go to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Reached only when external storage is not mounted, before the playlist is even checked.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the total playback time text.
     *
     * @param time Time string.
     */
    private void setTotalTimeText(String time) {
        // The total-time view is looked up once and cached; onStop does not clear this one.
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    /**
     * Plays the 0-based index track in the playlist.
     *
     * @param index Index of the item in the playlist.
     */
    private void playTrackAt(int index) {
        // The local current index is set before the adapter check, so even when nothing can play
        // the list remembers the chosen row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();

        // Playback starts only when the adapter has an item at index and a service reference
        // exists; otherwise only the local index changed.
        if (((adapter != null) ? adapter.getItem(index) : null) != null
                && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            // The playlist is handed over first and the play intent with TRACK_INDEX is started
            // after, so the service plays from the list it was just given.
            Intent playIntent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes setupSeekBar fetch the title from the service
            // again, since it only sets the title while this field is null.
            this.trackTitleView = null;

            // When not yet bound, a bind with the same play intent is requested and setupSeekBar
            // is left to onServiceConnected; bindRequested keeps onStart from binding a second
            // time.
            if (! this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.setupSeekBar();
        }
    }

    /**
     * Sets the current playback time text.
     *
     * @param time Time string.
     */
    private void setCurrentTimeText(String time) {
        // blinkView is the same current-time label that blinkRunner toggles, so setting text here
        // does not change its blinking visibility.
        if (this.blinkView == null) {
            this.blinkView = (TextView) findViewById(R.id.time_current);
        }

        if (this.blinkView != null) {
            this.blinkView.setText(time);
        }
    }

    /**
     * Gets the display name of a ringtone type.
     *
     * @param type Ringtone type.
     * @return The name.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        // The keys are RingtoneManager types, not the 1 to 3 request types. Any other value throws.
        switch (type) {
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

        // The label fills the type slot of the unable-to-set toasts in setAsRingtone.
        return getString(resId);
    }

    /**
     * Updates the track label.
     *
     * @param text The text to display in the track label.
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when the label is missing, so onSaveInstanceState can keep it
        // and the receivers can compare it against the no_track text.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts the playlist expander.
     */
    private void expandPlaylist() {
        // Puts a playlist built from the expander settings into the manager's current slot, then
        // starts the EXPAND action with the four track resource arrays and the JSON file name; the
        // manager reports back with PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio356447_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio356447/playlist_825796_417767_356447";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the class name, as in onCreate, so a playlist built either way carries the
        // same id.
        expander.playlistId = this.getClass().getName();

        // Make current
        Audio356447_PlaylistManager.setCurrentPlaylist(expander.build());

        // Playlist resources
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio356447_track_files);
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio356447_track_titles);
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio356447_track_descriptions);
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio356447_track_types);

        // Filename
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio356447_playlist.json");

        // Save playlist after expanding
        expandIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The refresh spinner is shown after the expansion starts; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it again.
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Sets up the list adapter and handles pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        // The adapter is created once with this activity as both item-click and context-menu
        // listener; later calls only swap in the current playlist, which may still be null.
        if (this.recyclerView == null) return;

        AudioListAdapter adapter = null;

        if (this.recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio356447);

            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // The first visible row saved by savePlaybackState, or 0 by default, is restored every
        // time the list is refreshed.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean curListIsPlaylist = playlist.matches(
                        this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or is paused on a different
                // list. Something already playing is never interrupted. The request is consumed
                // even when playback does not start.
                boolean startPlayback =
                    (audioService.isStopped()
                            || (audioService.isPaused() && (! curListIsPlaylist)));

                if (startPlayback) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // Without an explicit index, only the generic first-track request from a fresh
                // launch plays track 0, under the same stopped-or-paused-elsewhere test.
                if (! autoPlayPending) {
                    return;
                }

                boolean curListIsPlaylist = playlist.matches(
                        this.audioService.getPlaylist());
                boolean startPlayback =
                        (audioService.isStopped()
                                || (audioService.isPaused() && (! curListIsPlaylist)));

                if (startPlayback) {
                    playTrackAt(0);
                }
            }

            // autoPlayPending is cleared once both a playlist and a service exist; without either,
            // both requests wait for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Gets the preferences used for the audio activity.
     *
     * @return The preferences.
     */
    private SharedPreferences getPreferences() {
        // A named file, mode 0 being MODE_PRIVATE, holds the shuffle and repeat modes, so any
        // screen using this name shares them; the list position instead lives in the per-activity
        // getPreferences(MODE_PRIVATE) file.
        return getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.AudioActivity", 0);
    }

    /**
     * Gets repeat mode.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored default is OFF's name and valueOf never returns null, so with readable
        // preferences the playlist or service fallback is not reached; a stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String preference = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(preference);
        }

        if (mode == null) {
            // No preference, get mode from playlist or service
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets shuffle mode.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored default is SEQUENTIAL's name, so the fallbacks apply only
        // when no preferences object is returned; an unknown stored name throws from valueOf.
        SharedPreferences prefs = getPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String preference = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(preference);
        }

        if (mode == null) {
            // No preference, get mode from playlist or service
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves list position and current playing track.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, 0 when none is fully visible, and with a playlist
        // also its playback state name and current index, in the activity's private preferences;
        // the row is what refreshPlaylistAdapter scrolls back to.
        if (this.layoutManager != null) {
            int trackIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (trackIndex == -1) {
                trackIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks playlists.
     *
     * @return True if the service is using this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when both references exist and the local list matches the service's; this
        // gates seeking, previous and next routing, the pause button and every
        // AudioServiceReceiver broadcast.
        return ((this.audioService != null) && (this.playlist != null) &&
                this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Checks whether system settings may be written.
     *
     * @return True if allowed.
     */
    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so writing is
        // taken as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Checks whether the device has a phone.
     *
     * @return True if the device has a phone or it can't be determined.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as a device with a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without voice calling, which is why the ringtone menu
        // item and ringtone setting are refused there.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the refresh action in the action bar.
     */
    private void showRefreshAction() {
        // Puts the refresh_progress layout into the refresh item as its action view; without a
        // menu yet, refreshProgressPending lets onCreateOptionsMenu do it once the item exists.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshProgressPending = false;
        } else {
            // Menu not created yet, show once it is
            this.refreshProgressPending = true;
        }
    }

    /**
     * Hides the refresh action from the action bar.
     */
    private void hideRefreshAction() {
        // Clearing the action view restores the normal refresh item, and the pending flag is
        // cleared whether or not the menu exists.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshProgressPending = false;
    }

    /**
     * Sets up the SeekBar.
     */
    private void setupSeekBar() {
        // The bar is looked up each time because onStop clears the field; it is enabled only while
        // the service plays this screen's list, and otherwise disabled with its progress
        // untouched.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    // The maximum is the duration as getDuration reports it, and positions come
                    // from getPosition in the same unit, so TimeFormat formats both labels alike.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is fetched from the service only while the cached view is null, as
                    // after playTrackAt or onStop cleared it.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }

                    int position = this.audioService.getPosition();
                    String timeText;

                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int duration = this.audioService.getDuration();

                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    // The one-second polling starts only while playing; a paused track shows a
                    // fixed position until playback resumes.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each setup; a user drag seeks the service
                // only for this screen's list, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && (Audio356447.this.audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                Audio356447.this.audioService.seekTo(progress);
                            }

                            Audio356447.this.setCurrentTimeText(
                                TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons are set from the service's state once the bar is
                // ready.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        // The manager reads the list from its current-playlist slot, which is filled before the
        // service is started; the result comes back as a PLAYLIST_SAVED broadcast.
        Intent saveIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.action.SAVE",
                null, this, Audio356447_PlaylistManager.class);
        saveIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio356447_playlist.json");

        // Set playlist in preparation for transfer
        Audio356447_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Plays the clicked track.
     *
     * @param position Clicked position.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored; any
        // other position plays that row.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Sets up the context menu for a track.
     *
     * @param menu Menu to set up.
     * @param position Selected menu position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item encodes the action in its group id, 6 for info, 1 ringtone, 2 notification, 3
        // alarm and 4 share, and the track position in its item id, which onContextItemSelected
        // decodes.
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item; otherwise the header falls back
                // to the generic menu title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only offer ringtones on devices with a phone
            if (this.canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the activity title to be used in analytics records.
     *
     * @return The title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio356447_activity_title);
    }

    /**
     * Returns the activity type to be used in analytics records.
     *
     * @return The type string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the parent class names.
     *
     * @return The parent activity classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks for parent.
     *
     * @return true if activity has a reachable parent.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues setting a ringtone after the write settings screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; once
        // writing is allowed the storage check and sound setting resume with the saved type and
        // track, and otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1)) {
                    checkPermissionAndSetAudio(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player controls.
     *
     * @param view The view clicked.
     */
    @Override
    public void onClick(View view) {
        // Control taps are routed by view id; play, pause and stop need a service reference, while
        // previous and next act on the service only when it plays this list and otherwise just
        // move the local current index.
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands the local list to the service again and plays its current index, or 0
                // without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX",
                        (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent previousIntent = new Intent(this.audioService.getPrevAction(),
                        null, this, this.audioService.getClass());
                startService(previousIntent);
            } else if (this.playlist != null) {
                // Moving within a list that is not playing only changes the highlighted row, which
                // notifyDataSetChanged redraws; nothing plays until play is tapped.
                this.playlist.previous();

                RecyclerView.Adapter adapter = Audio356447.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(),
                        null, this, this.audioService.getClass());
                startService(nextIntent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = Audio356447.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes read from preferences; repeat cycles OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF, each change announced with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    this.getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    this.getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Handles context menu selections.
     *
     * @param menuItem Item clicked in context menu.
     * @return True if menu handled; otherwise false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track position set in onCreateContextMenu; an id of -1 is not a
        // track item and goes to the base class.
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
        // Group 6 only stores the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the actual metadata lookup.
        case 6:
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);

                if (track != null) {
                    this.pendingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        case 1:
            // Each sound type needs write-settings access first and then storage permission; a
            // disabled type breaks out and still returns true at the end.
            if (this.canSetRingtone) {
                if (canWriteSettings()) {
                    checkPermissionAndSetAudio(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            break;
        case 2:
            if (this.canSetNotification) {
                if (canWriteSettings()) {
                    checkPermissionAndSetAudio(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;
        case 3:
            if (this.canSetAlarm) {
                if (canWriteSettings()) {
                    checkPermissionAndSetAudio(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;
        case 4: {
            // Sharing a row uses the same now-playing text as the share action, falling back to
            // the accent color's name when the text is empty.
            if (! this.canShare) break;

            Intent intent = null;

            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);

                if (track != null) {
                    String shareText = buildNowPlayingText(track);

                    if (shareText.length() == 0) {
                        shareText = this.getString(R.string.listening_to,
                                ColorNames.getName(this, this.accentColor));
                    }

                    // Launch share dialog
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
                this.startActivity(intent);
                return true;
            }

            break;
        }
        // Download-and-play: the play intent for this track is wrapped in a PendingIntent and
        // handed to the cache service, directly or through a DOWNLOAD intent, so that service can
        // fire it for playback.
        case 11: {
            if (this.playlist == null) break;

            AudioItem track = this.playlist.getItem(position);

            if ((track == null) || ! track.isDownloadable() || track.source.isLive()) break;

            // Request codes from IdGenerator keep the PendingIntents distinct, since
            // PendingIntents whose intents differ only in extras and share a request code are
            // reused by the system.
            int requestCode = IdGenerator.next();
            Playlist currentList = this.playlist;
            String title = track.title;
            Intent playIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);

            if (currentList != null) {
                playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_ID", currentList.id);
            }

            playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio356447_PlaylistManager.getActionPrefix());

            if ((title != null) && ! title.isEmpty()) {
                playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TITLE", title);
            }

            // The playlist id, the manager's action prefix and a PendingIntent that loads the
            // saved JSON travel with the play intent.
            Intent loadIntent = Audio356447_PlaylistManager.createLoadIntent(this, "Audio356447_playlist.json");
            playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

            // A null PendingIntent is reported with a toast and the selection still counts as
            // handled.
            if (pendingPlay == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                return true;
            }

            // With a bound cache service the download is requested by direct call; otherwise a
            // started DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
            if (this.audioCacheService != null) {
                this.audioCacheService.download(track.uri, false, true, pendingPlay);
            } else {
                Intent downloadIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(downloadIntent);
            }

            return true;
        }
        // Group 12 queues a download without playback, only for downloadable non-live tracks, by
        // direct call or a DOWNLOAD intent with AUTOPLAY false.
        case 12: {
            if (this.playlist == null) break;

            AudioItem track = this.playlist.getItem(position);

            if ((track != null) && track.isDownloadable() && ! track.source.isLive()) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.queueDownload(track.uri);
                    return true;
                }

                Intent downloadIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            }
            break;
        }
        // Group 13 cancels a download only when the cache service is bound; otherwise it breaks
        // out and returns true.
        case 13: {
            if ((this.playlist != null) && (this.audioCacheService != null)) {
                AudioItem track = this.playlist.getItem(position);

                if (track != null) {
                    this.audioCacheService.cancelDownload(track.uri);
                    return true;
                }
            }
            break;
        }
        // Groups 14 and 15 both play the selected row through playTrackAt.
        case 14:
        case 15:
            playTrackAt(position);
            return true;
        // Pause in group 16 and stop in group 17 act only when the row is the current track of the
        // list the service is playing.
        case 16:
            if ((this.audioService != null) && (this.playlist != null)
                    && this.playlist.matches(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(position)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                startService(new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass()));
                return true;
            }
            break;
        case 17:
            if ((this.audioService != null) && (this.playlist != null)
                    && this.playlist.matches(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(position)) {
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                startService(new Intent(this.audioService.getStopAction(), null, this,
                        this.audioService.getClass()));
                return true;
            }
            break;
        // Restart: for the service's current track the player seeks to 0 and the saved progress is
        // reset; for any other row only the saved progress is reset, which needs the cache
        // service; either change redraws the list.
        case 18: {
            if ((this.audioService != null) && (this.playlist != null)) {
                boolean changed = false;

                if (this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);

                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                    }

                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        // Group 19 deletes the cached copy by direct call when bound, or through a started DELETE
        // intent otherwise.
        case 19: {
            if (this.playlist == null) break;

            AudioItem track = this.playlist.getItem(position);

            if (track != null) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCache(track.uri);
                    return true;
                }

                Intent deleteIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", track.uri);
                startService(deleteIntent);
                return true;
            }
            break;
        }
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Groups that break out of the switch land here and still report the selection as handled.
        return true;
    }

    /**
     * Sets up listeners, views and the playlist.
     *
     * @param savedInstanceState Bundle sent by the system.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio356447_activity_title);

        // The music controls come from a ViewStub inflated once; setInflatedId(-1) is View.NO_ID,
        // so the inflated layout keeps its own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View controlsView = viewStub.inflate();

            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up control listeners
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        // Every control, including the shuffle and repeat indicators, sends its taps to onClick.
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since recyclerView is used without null checks
        // here and in several handlers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager =
            new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // accentColor starts at -1 and gets ColorNames' default; it is read only to name a color
        // in the share fallback text.
        if (this.accentColor == -1) {
            this.accentColor = ColorNames.getDefault(this);
        }

        // isAlmostDone marks a restored track info lookup that was in progress, which makes the
        // playlist load use a maximum age of 0.
        boolean isAlmostDone = false;

        // Restore state from a previous instance
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys match those written in onSaveInstanceState; a restored pendingTrackItem shows a
            // lookup was running, and onPrepareDialog restarts it when the managed progress dialog
            // is restored.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingTrackItem != null) {
                isAlmostDone = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown again at once, before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean openedFromNotification = false;

        Intent intent = this.getIntent();
        if (intent != null) {
           // AutoPlayTrack asks to play one index once the list and service are ready; -1 means no
           // such request.
           this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
           openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from the notification asks for the first track;
        // recreations and notification taps never auto-play.
        this.autoPlayPending = ((savedInstanceState == null) && (! openedFromNotification));

        // See if playlist expander or loader is already running
        if (! Audio356447_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, the track arrays decide: an expandable list is loaded from
            // the manager's saved file, otherwise it is built here synchronously and shown at
            // once.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio356447_track_types, R.array.Audio356447_track_files);

            if (this.playlistExpandable) {
                // needRefreshAction keeps the refresh item in the menu only for expandable lists.
                this.needRefreshAction = true;

                // Load the playlist
                loadPlaylist((this.showingTrackInfo || isAlmostDone) ? 0L : 86400000L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio356447/playlist_825796_417767_356447";

                Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this,
                        R.array.Audio356447_track_files, R.array.Audio356447_track_titles,
                        R.array.Audio356447_track_descriptions,
                        R.array.Audio356447_track_types);

                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.playlistId = this.getClass().getName();

                // The built list carries the saved modes and the class-name id;
                // refreshPlaylistAdapter then shows it and may auto-play if a service is already
                // bound.
                this.playlist = withTracks.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Playlist loader or expander is running
            if (savedInstanceState == null) {
                // While the manager is busy, a fresh launch only recomputes the flags and a
                // recreated activity keeps the restored ones; the playlist stays null here.
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio356447_track_types, R.array.Audio356447_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // The spinner shows only for an expansion; a plain load runs without it.
            if (Audio356447_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adContainer);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies an
        // accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // The managed dialog is built once and reused; its content view is kept in
            // trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or by cancel clears showingTrackInfo, so a later save
                            // no longer marks the dialog as showing.
                            Audio356447.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio356447.this.showingTrackInfo = false;
                        }
                    })
                    .create();

        case DIALOG_GETTING_TRACK_INFO:
            // Cancelling this dialog stops the running lookup, forgets the item and removes the
            // dialog, so the next request starts over.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        /**
                         * Cancels looking for track info.
                         *
                         * @param dialog The current dialog.
                         */
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // With no pending task, cancel only dismisses the dialog and the
                            // pending item is left as is.
                            if (Audio356447.this.pendingTask != null) {
                                Audio356447.this.pendingTask.cancel(true);
                                Audio356447.this.pendingTask = null;
                                Audio356447.this.pendingTrackItem = null;
                                Audio356447.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Creates the options menu for the activity.
     *
     * @param menu The menu.
     * @return Whether the menu can be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction the share item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (this.showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);

            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for expandable lists, and a spinner
        // requested before the menu existed is applied here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed ad load, the banner is placed in contentAdLayout again.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called before activity exits. Clears anything that can cause a memory leak.
     */
    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled and the item and service references are dropped;
        // bindings and receivers are released in onStop, not here.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu selections.
     *
     * @param menuItem The item that the user clicked.
     * @return True to "consume" the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean menuHandled = false;

        switch (menuItem.getItemId()) {
        // goto_current_track always shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();

            menuHandled = true;
            break;
        case R.id.refresh:
            // Refresh saves the list position first, then expands the playlist again from the
            // resource arrays.
            savePlaybackState();
            expandPlaylist();
            menuHandled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat items need a playlist to count as handled; without one nothing changes and
            // the item goes to the base class.
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                menuHandled = true;
            }

            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                menuHandled = true;
            }

            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                menuHandled = true;
            }

            break;
        case R.id.share: {
            String shareText = "";

            // Share text prefers the service's title unless it is the no_track placeholder, plus
            // the uri for remote items; otherwise the local current item; and with nothing, the
            // accent color's name fills the listening_to text.
            if ((this.audioService != null) && this.audioService.hasTrack()) {
                String title = this.audioService.getTrackTitle();

                if ((title != null) && (title.length() > 0) && (! title.equals(
                        this.getString(R.string.no_track)))) {
                    shareText = this.getString(R.string.listening_to, title);
                }

                AudioItem item = this.audioService.getCurrentItem();

                if ((item != null) && item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.uri;
                }
            } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                shareText = buildNowPlayingText(this.playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to,
                        ColorNames.getName(this, this.accentColor));
            }

            // Launch share dialog
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);

            this.startActivity(intent);
            menuHandled = true;

            break;
        }
        case R.id.shuffle_mode_off:
            // The shuffle items leave menuHandled false, so after the mode changes the base class
            // also receives the item.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (this.audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }

            menuHandled = true;
            break;
        default:
            break;
        }

        // Unhandled items return whatever the base class returns.
        if (! menuHandled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        }

        return menuHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause; retainingInstance is
        // cleared here and set again only in onRetainCustomNonConfigurationInstance.
        savePlaybackState();

        this.retainingInstance = false;
    }

    /**
     * Prepares the dialogs after they are created but before they are shown.
     *
     * @param id The dialog ID.
     * @param dialog The {@link Dialog} object.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before every show of a managed dialog, including restoration; for dialog 2 it
        // copies the stored fields into the view, and for the progress dialog it starts the
        // metadata lookup.
        super.onPrepareDialog(id, dialog);

        TextView title;
        View line;
        TextView text;

        switch(id) {
        case 2:
            // Nothing is filled when the info is not meant to show or its view was never created.
            if ((! this.showingTrackInfo) || (this.trackInfoView == null)) return;

            title = (TextView) this.trackInfoView.findViewById(R.id.title_text);

            if (title != null) {
                // An empty or null title shows track_has_no_title instead.
                title.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
                    ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            // Artist, album, year, listener stats and description each have a heading, a divider
            // line and a text view, shown together when the text is non-empty and all hidden
            // otherwise.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            line = this.trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))  {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else  {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.album_text);

            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))  {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else  {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.year_text);

            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))  {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else  {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))  {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else  {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.description_text);

            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))  {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // Only the description section restores the saved scroll, posted so it runs
                    // after the new text has been laid out.
                    final ScrollView scrollView = (ScrollView)
                        this.trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            /**
                             * Restores the scroll position.
                             */
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio356447.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else  {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            break;
        case DIALOG_GETTING_TRACK_INFO:
            // A progress dialog with no pending item, for example one restored after its lookup
            // ended, is removed on a later loop pass, with a toast, because it cannot be removed
            // while it is being prepared.
            if (this.pendingTrackItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Audio356447LoadFailedRunnable(this));
                }

                return;
            }

            // The item is held in a final local, so the branches below read one consistent
            // reference while setting up tasks and callbacks.
            final AudioItem item = this.pendingTrackItem;

            // Live streams fetch remote listener stats unless isNewBadHtml reports the uri as null
            // or equal to lastBadHtml, in which case empty stats are shown at once.
            if (item.source.isLive()) {
                // Live stream, get the listener stats
                if (isNewBadHtml(item.uri)) {
                    this.pendingTrackItem = item;

                    // The task is stored in pendingTask, so the progress dialog's cancel and
                    // onDestroy can stop it; the listener receives the activity and item to report
                    // back.
                    RemoteInfoTask task = new RemoteInfoTask(new Audio356447DownloadListener(this, item));
                    this.pendingTask = task;
                    task.execute(item.uri);
                } else {
                    this.showTrackInfo(item, ListenerStats.empty());
                }
            } else {
                // Not a live stream, so use embedded metadata
                this.pendingTrackItem = item;
                Audio356447TrackInfoCallback listener = new Audio356447TrackInfoCallback(this, item);

                // Asset tracks are opened as a file descriptor from the app's assets under the
                // playlist's folder when set: uri "a.mp3" in folder "music" opens "music/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    this.pendingTask = task;

                    try {
                        // Prepend folder name if we have one
                        String filename = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;

                        if ((folder != null) && (! "".equals(folder))) {
                            filename = folder + "/" + filename;
                        }

                        AssetFileDescriptor desc = this.getAssets().openFd(filename);
                        task.execute(desc);
                    } catch (IOException e) {
                        e.printStackTrace();

                        this.pendingTask = null;
                        this.pendingTrackItem = null;

                        if (this.handler != null) {
                            this.handler.post(new Audio356447BlankInfoRunnable(this, item));
                        }
                    }
                } else {
                    // Other non-live items are read by LocalMetadataTask from their uri.
                    LocalMetadataTask task = new LocalMetadataTask(listener);
                    this.pendingTask = task;
                    task.execute(item.uri);
                }
            }

            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu items matching the saved shuffle and repeat modes are checked each time the
        // menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int selectedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = shuffleSubMenu.findItem(selectedId);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    selectedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem item = repeatSubMenu.findItem(selectedId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues setting a ringtone after the storage permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the types from checkPermissionAndSetAudio; on a grant the saved track
        // is set with the matching RingtoneManager type, an empty or denied result sets nothing,
        // and the pending pair is cleared after every code, unrelated ones included.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the background, an expandable list follows the manager's saved status:
        // EXPANDED starts a new expansion, SAVED a load accepting a copy up to 24 hours old, and
        // other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio356447_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save instance data.
     *
     * @param outState Bundle containing saved data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here must stay in step with the reads in onCreate; the pending item is saved
        // only while a lookup runs, which is what makes the restored progress dialog restart it.
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while the info dialog shows; otherwise no
        // scroll is written and onCreate restores 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start, before binding, registering the
        // receivers and setting up the seek bar, each of which onStop undoes.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if ((! this.serviceBound) && (! this.bindRequested)) {
            // bindRequested is set before binding, so playTrackAt and a repeated onStart do not
            // bind again while the connection is pending.
            this.bindRequested = true;

            // The bind intent carries the START action and PLAYER_TYPE 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent bindIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for updates from AudioService
        if (this.audioServiceReceiver == null) {
            // The receivers use LocalBroadcastManager, so they receive only broadcasts sent within
            // this app's process; each is registered only when its field is null.
            IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Listen for Ringtone Service intents
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Listen for playlist manager intents
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The bar is set up now for an already bound service; after a fresh bind,
        // onServiceConnected calls it again.
        setupSeekBar();
    }

    /**
     * Activity is no longer visible. Unbinds the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would otherwise start a second write.
        if (this.playlistExpandable) {
            if (! Audio356447_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so it stops between playlist items and skips its list
        // refresh.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A pending bindRequested also unbinds, covering a bind not yet connected when the screen
        // stops; both flags reset so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            // Unbind from the audio service, but don't stop it
            unbindService(this.audioServiceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are cleared so they are looked up again after the
        // next start.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    /**
     * Applies the colors from the toolbar swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // A background of -1 means none; otherwise the controls bar takes the toolbar color, and
        // the accent goes on to applyThemeColors, where -1 means use the toolbar theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the audio_main layout.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * This receiver listens for messages from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This receiver listens for messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's current playlist, NOT_LOADED starts an
         * expansion, and ERROR hides the spinner only for an expansion failure; PLAYLIST_SAVED,
         * which the filter accepts, matches no branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The handover is decided before the new list replaces this.playlist, against the
                // old local list: a service with no list, or one matching the old list, gets the
                // new list; a service holding another list keeps it.
                boolean transferToService = true;

                if ((Audio356447.this.audioService == null)
                        || ((Audio356447.this.audioService.getPlaylist() != null)
                        && ! Audio356447.this.audioService.getPlaylist().matches(Audio356447.this.playlist))) {
                    transferToService = false;
                }

                // Reset repeat and shuffle modes, since playlist doesn't store them
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

                Playlist curList = Audio356447_PlaylistManager.getCurrentPlaylist();

                if (curList != null) {
                    Audio356447.this.playlist = curList;
                    Audio356447.this.playlist.repeatMode = existingRepeatMode;
                    Audio356447.this.playlist.shuffleMode = existingShuffleMode;

                    // The sync gives the list to the service unless the service's list does not
                    // match it, and carries the current track over; the later transfer repeats the
                    // handover for the cases decided above.
                    syncPlaylistWithService(Audio356447.this.playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A save of the adopted list starts right after loading.
                    savePlaylist();

                    if (transferToService) {
                        Audio356447.this.audioService.setPlaylist(Audio356447.this.playlist);
                        Audio356447.this.audioService.startIndex = 0;
                    }

                    // The seek bar and blinking label are refreshed for the new list, the label
                    // blinking only while the service is paused on it.
                    setupSeekBar();

                    // Start blinking if paused
                    if (Audio356447.this.audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (Audio356447.this.audioService.getPlaybackState()
                                    == AudioService.PlaybackState.Paused) {
                                if (Audio356447.this.blinkRunner != null) {
                                    Audio356447.this.blinkRunner.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded is built again by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for a load, but with no save here since expansion was started
                // with SAVE_AFTER_EXPANDING, and the spinner is hidden even when no list came
                // back.
                boolean needTransfer = true;

                if ((Audio356447.this.audioService == null)
                        || ((Audio356447.this.audioService.getPlaylist() != null)
                        && ! Audio356447.this.audioService.getPlaylist().matches(Audio356447.this.playlist))) {
                    needTransfer = false;
                }

                // Reset repeat and shuffle modes, since playlist doesn't store them
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

                Playlist curList = Audio356447_PlaylistManager.getCurrentPlaylist();

                if (curList != null) {
                    Audio356447.this.playlist = curList;
                    Audio356447.this.playlist.repeatMode = existingRepeatMode;
                    Audio356447.this.playlist.shuffleMode = existingShuffleMode;

                    syncPlaylistWithService(Audio356447.this.playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needTransfer) {
                        Audio356447.this.audioService.setPlaylist(Audio356447.this.playlist);
                        Audio356447.this.audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356447.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; a name that is not one makes
                // valueOf throw.
                String statusName = intent.getStringExtra(
                        "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * This receiver listens for messages from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This receiver listens for messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages if a different playlist is playing
            if (! isPlayingCurrentPlaylist()) return;

            // STATE_CHANGED carries the state's enum name in the STATE extra; each state updates
            // title, buttons, seek bar and blink label, then the list is redrawn so the playing
            // row's highlight follows.
            if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the new title, the pause button and a reset 0:00 position, with
                // the label steady.
                case Preparing:
                    if (Audio356447.this.audioService != null) {
                        setTrackTitle(Audio356447.this.audioService.getTrackTitle());
                    }

                    updatePlayPauseButtons(true);

                    if (Audio356447.this.blinkRunner != null) {
                        if (Audio356447.this.blinkView != null) {
                            Audio356447.this.blinkRunner.stop();
                            Audio356447.this.blinkView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (Audio356447.this.seekBar != null) {
                        Audio356447.this.seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets the bar and buttons and blanks the title unless it already shows
                // the no_track text.
                case Stopped:
                    if (Audio356447.this.seekBar == null) {
                        Audio356447.this.seekBar = (SeekBar) Audio356447.this
                            .findViewById(R.id.seekbar);
                    }

                    if (Audio356447.this.seekBar != null) {
                        Audio356447.this.seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    if (Audio356447.this.blinkRunner != null) {
                        if (Audio356447.this.blinkView != null) {
                            Audio356447.this.blinkRunner.stop();
                            Audio356447.this.blinkView.setVisibility(View.VISIBLE);
                        }
                    }

                    if ((statusText != null) && (! statusText.equals(
                            getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing runs setupSeekBar, which sets the maximum, the position and the
                // one-second updater.
                case Playing:
                    Audio356447.this.setupSeekBar();

                    updatePlayPauseButtons(true);

                    if (Audio356447.this.blinkRunner != null) {
                        if (Audio356447.this.blinkView != null) {
                            Audio356447.this.blinkRunner.stop();
                            Audio356447.this.blinkView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Paused starts the blinking label; the next Preparing, Stopped or Playing stops
                // it and leaves the label visible.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (Audio356447.this.blinkRunner != null) {
                        Audio356447.this.blinkRunner.start();
                    }
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = Audio356447.this.recyclerView.getAdapter();

                if (adapter != null) {
                    // Update highlighted row
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and label to the reported position, 0 when the
                // extra is missing.
                if (Audio356447.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.Velsabex.djmobilelegendterbaruoffline.extra.SEEK_POSITION", 0);
                    Audio356447.this.seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes no_track, and a real text is blanked while the
                // service is stopped and the title is not no_track, as in the Stopped case.
                String message = intent.getStringExtra(
                        "com.Velsabex.djmobilelegendterbaruoffline.extra.NOW_PLAYING_TEXT");

                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else if ((Audio356447.this.audioService != null)
                        && (Audio356447.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (! statusText.equals(getString(R.string.no_track)))) {
                    // Hide track title while stopped
                    message = "";
                }

                setTrackTitle(message);
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background task to sync the cache with what's really there.
     */
    final class CacheSyncTask extends AsyncTask {
        /** Activity to sync. */
        Audio356447 activity;

        /**
         * Synchronizes cache and track state.
         *
         * @param params Unused.
         * @return TRUE if the cache state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist off the main thread, reconciling the cache service's records with
            // files on disk and with the player's state, and returns TRUE when any record changed
            // so onPostExecute redraws the list.
            Playlist playlist = this.activity.playlist;
            boolean dirty = false;

            if ((playlist != null) && (this.activity.audioCacheService != null)) {
                // allowStart, from the network policy, decides whether QUEUED items are put back
                // into the download queue.
                boolean allowStart = NetworkUtils.isDownloadAllowed();

                if (this.activity.audioService != null) {
                    // syncToService is true when the service plays this list; otherwise the empty
                    // item stands in for the service's current item.
                    boolean syncToService = this.activity.playlist.matches(
                            this.activity.audioService.getPlaylist());
                    AudioItem serviceItem = syncToService
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // between items.
                    for (int index = 0; (index < count) && ! isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item == null) continue;

                        String itemUrl = item.uri;
                        boolean isTheItem = item.isSameAs(serviceItem);

                        // Only downloaded items are reconciled against the disk. The cache flag
                        // survives only when the file at the cache path exists. A DOWNLOADED state without the flag is promoted to cached when
                        // the file exists, and otherwise reset to NONE.
                        if (this.activity.audioCacheService.isDownloaded(itemUrl)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUrl);

                            if (cacheItem.downloaded) {
                                if (! this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    // Cached but no file, so mark the track as not cached
                                    this.activity.audioCacheService.setDownloaded(itemUrl, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setDownloaded(itemUrl, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(itemUrl,
                                            CacheItem.CacheState.NONE);
                                }

                                dirty = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            // A QUEUED item is requeued only when downloads are allowed and it is
                            // downloadable and not live; a PLAYING or STREAMING item that is not
                            // the service's current item on this list becomes STOPPED.
                            if (allowStart && (itemState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && (! item.source.isLive())) {
                                    this.activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (((itemState == CacheItem.CacheState.PLAYING)
                                            || (itemState == CacheItem.CacheState.STREAMING))
                                        && ((! syncToService) || (! isTheItem))) {
                                this.activity.audioCacheService.setStatus(itemUrl,
                                        CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The service's current item gets whatever state the player has
                        if (syncToService && isTheItem) {
                            CacheItem.CacheState state;

                            // Example: the service is playing a streamed copy, so the item becomes
                            // STREAMING; a paused service gives PAUSED; stopped or preparing skips
                            // to the next item without marking dirty.
                            if (this.activity.audioService.isPlaying()) {
                                state = this.activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (this.activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            this.activity.audioCacheService.setStatus(itemUrl, state);
                            dirty = true;
                        }
                    }
                } else {
                    // Without a service only the disk check runs, by the same rules as above, and
                    // each change marks dirty.
                    int count = this.activity.playlist.size();

                    for (int index = 0; (index < count) && ! isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item == null) continue;

                        String itemUrl = item.uri;

                        if (! this.activity.audioCacheService.isDownloaded(itemUrl)) continue;

                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUrl);

                        if (cacheItem.downloaded) {
                            if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                continue;
                            }

                            this.activity.audioCacheService.setDownloaded(itemUrl, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                this.activity.audioCacheService.setDownloaded(itemUrl, true);
                            } else {
                                this.activity.audioCacheService.setStatus(itemUrl,
                                        CacheItem.CacheState.NONE);
                            }
                        }

                        dirty = true;
                    }
                }
            }

            // The flag is boxed because this raw AsyncTask passes results as Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list if the cache changed.
         *
         * @param result Boolean flag indicating whether the cache changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            Boolean dirty = (Boolean) result;

            if ((! isCancelled()) && dirty && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
