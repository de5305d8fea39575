/*
 * Shows a list of audio tracks, drives playback through a bound AudioService, and keeps the list,
 * transport buttons, title and seek bar in step with that service. The playlist is either built
 * from resource arrays in onCreate, or loaded and expanded by Audio356431_PlaylistManager, whose
 * results come back as local broadcasts handled by PlaylistManagerReceiver. Playback state,
 * position, title and error changes come back the same way through AudioServiceReceiver. onStart
 * binds the service and registers the receivers, and onStop saves, cancels the cache sync task,
 * unbinds and unregisters. The playlist field, the audioService reference and the pending
 * auto-play flags are shared by refreshTrackAdapter and the service connection, so auto-play runs
 * from whichever first finds both the playlist and the service present. Context menu items set a
 * track as ringtone, notification or alarm after permission steps, share text, show a track info
 * dialog and drive cache downloads.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Row clicks and row context menus from AudioListAdapter, and clicks on the transport buttons, all
 * report back to this activity through these three interfaces.
 */
public class Audio356431 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnContextMenuCreateListener {

    /**
     * Handles the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it only acts while the activity is started. Each broadcast is dropped unless
     * this activity's playlist matches the one loaded in the service, so playback started from
     * another list never moves this screen's title, buttons or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The gate comes before any branch, so even error text from another list's playback is
            // not shown here.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String stateName = intent.getStringExtra(
                        "com.Velsabex.djmobilelegendterbaruoffline.extra.STATE");
                // Enum valueOf throws for a name that is not a PlaybackState constant and for a
                // null name, so every STATE_CHANGED broadcast must carry a valid state extra.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While a new track is preparing, the title comes straight from the service
                    // and the pause button is shown at once. The time is forced to 0:00, because
                    // the position of the previous track no longer applies.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        // If there is a seek bar, stop
                        // the blink timer and show the time
                        if (seekBlinker != null && currentTimeView != null) {
                            seekBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a stop that arrives after a restart
                        // looks the view up again before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (seekBlinker != null && currentTimeView != null) {
                            seekBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // Clear status text if it is not streaming metadata and stream not found
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused starts the blinker, so the current time blinks.
                        updatePlayPauseButtons(false);
                        if (seekBlinker != null) {
                            seekBlinker.start();
                        }
                        break;
                    case Playing:
                        // Re-reads duration, position and total time from the service and, because
                        // the service is playing, starts the one-second seekUpdater loop.
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        // If there is a seek bar, stop
                        // the blink timer and show the time
                        if (seekBlinker != null && currentTimeView != null) {
                            seekBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, whatever the state, so the list shows
                // the new playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which bindSeekBar
                    // takes from getDuration, so it can be set as progress unchanged.
                    int position = intent.getIntExtra(
                            "com.Velsabex.djmobilelegendterbaruoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.Velsabex.djmobilelegendterbaruoffline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string. A real text is
                // replaced by an empty title only when the service is stopped and the current
                // title is not already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        // Clear status text if it is not streaming metadata and stream not found
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place, so only a real error text
                // replaces it.
                String failureReason = intent.getStringExtra(
                        "com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE");
                if (failureReason != null) {
                    setTrackTitle(failureReason);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the UI thread to bring the cache service's record for each track in line with the
     * files on disk and with what the player is doing, then redraws the list on the UI thread if
     * any record changed. It reaches the playlist, the cache service and the audio service through
     * the activity field, and does nothing when the playlist or the cache service is null. The
     * loop tests isCancelled before each item, so the cancel in onStop stops it between items.
     */
    final static class CacheSyncTask extends AsyncTask {

        Audio356431 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Checks downloaded state of all items on the track list and syncs with the cache
            // service state checking download status.  Returns true if any items were changed.
            boolean changed = false;
            if ((activity.playlist != null)
                    && (activity.audioCacheService != null)) {
                // Sampled once per run, so a network change partway through the loop is only seen
                // on the next run.
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is playing another list, the current-item test runs against
                    // an empty item instead of a track from that other list.
                    boolean isPlaylist = (activity.playlist.matches(activity.audioService.getPlaylist()));
                    AudioItem playingItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(playingItem);
                            // Only tracks the cache service reports as downloaded are checked
                            // against the disk. Others skip straight to the player-state step
                            // below.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                // A permanent download stays marked only while its cached file is
                                // present. Losing it clears the downloaded flag.
                                if (cacheItem.downloaded) {
                                    if (!activity.isCacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A non-permanent DOWNLOADED entry is rewritten either way. It
                                    // is confirmed as downloaded when the file is present, and
                                    // otherwise dropped back to NONE, so this branch
                                    // always reports a change.
                                    if (activity.isCacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED track is handed back to the download queue only when
                                // downloads are allowed at the moment of sampling, the item is
                                // downloadable and its source is not live.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Check to see if item is auto download
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Check if this item really is playing
                                    if (!isPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This step runs for the service's current item whether or not it is
                            // downloaded, so a streamed track also gets a PLAYING, STREAMING or
                            // PAUSED status.
                            if (isPlaylist && isCurrentItem) {
                                // Mirror the player state into the cache status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current item that is neither playing nor paused keeps
                                    // whatever the checks above set, and this step does not itself
                                    // mark a change.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file-presence part of the check runs.
                    // QUEUED, PLAYING and STREAMING records are left as they are, because there is
                    // no player state to compare them with.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!activity.isCacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed so onPostExecute can cast the Object back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled run or a run that changed nothing leaves the list untouched, which
            // avoids redrawing every row after each sync.
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager. A loaded or expanded playlist replaces the
     * activity's playlist, a not-loaded result starts an expansion from resources, a saved result
     * needs nothing, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // shouldResync stays true only when the service exists and either holds no
                // playlist or holds one that matches the current list. For example, if the service
                // is playing another screen's list, it stays false and that playback is not
                // replaced.
                boolean shouldResync = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    shouldResync = false;
                }

                // The modes are read before the playlist is swapped, so the loaded list takes the
                // user's current shuffle and repeat settings instead of whatever it was stored
                // with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio356431_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded path saves here. The expand request already carries
                    // SAVE_AFTER_EXPANDING, so the expanded path leaves saving to the manager.
                    savePlaylist();

                    if (shouldResync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Rebinding after the swap enables or disables the seek bar according to
                    // whether the new list is the one in the service. A paused service then
                    // restarts the blinking time.
                    bindSeekBar();
                    if ((audioService != null)
                            && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (seekBlinker != null) {
                                seekBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing stored could be loaded, so the list is rebuilt from the resource arrays
                // through the manager, and the spinner stays up until PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean shouldResync = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    shouldResync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio356431_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldResync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager has no current playlist, so a failed
                // expansion cannot leave it spinning.
                hideRefreshAction();
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do after saving
            } else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. A
                    // missing extra is skipped by the null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error changes the screen, because only expansion shows
                        // the refresh spinner. Load and save errors are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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

    // Hands the given playlist to the audio service, keeping the track that is playing now
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service when the service exists. If the service holds a
        // different list that still matches the new one, the new list's current index is first
        // moved to the track the service is playing. That index comes from the service list's own
        // current index when it points at the playing item, then from a lookup by item, then by
        // uri. For example, if the playing track sits at index 3 in the service's list and at 5 in
        // the new list, the new list gets index 5.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Both callers pass the playlist field itself, so this asks whether the service
                // already holds a list equal to the new one, in which case no index needs to be
                // carried over.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        // A service playing an unrelated list keeps it, and the new list is not
                        // handed over at all.
                        return;
                    }
                    // Ensure playlist tracks current song playing
                    int nowPlayingIndex = currentPlaylist.getCurrentIndex();
                    // A current index of -1 means the service list has no current track, so the
                    // lookup by item runs.
                    if ((nowPlayingIndex == -1)
                            || !AudioItem.areSame(currentPlaylist.getItem(nowPlayingIndex),
                            audioService.getCurrentItem())) {
                        // Look up index for current item playing
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            nowPlayingIndex = newPlaylist.indexOf(nowPlaying);
                            if (nowPlayingIndex == -1) {
                                nowPlayingIndex = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }
                    // If the playing track is not in the new list, the lookups leave -1, which is
                    // not a valid index, so the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }
                // The new list also takes the service's playback state, so savePlaylistState later
                // writes the state the player really has.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which is how a first load reaches the
            // player.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the service is known, this activity has a playlist, and that playlist matches
     * the service's. Broadcasts, the seek bar, the play and pause buttons and the prev and next
     * buttons all use this test.
     */
    private boolean isPlaylistActive() {
        // If audioService is playing something, then our play list is active!
        return (audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * One checker is shared by every instance. isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ids for the legacy showDialog flow. onCreateDialog builds each dialog and onPrepareDialog
     * fills it each time it is shown.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_WAIT_TRACK_INFO = 3;
    private View trackInfoView;
    /**
     * True while the info dialog is open. The OK button and cancel clear it, and it is saved so
     * the dialog contents can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. It is saved across recreation, and a restored
     * non-null value makes onCreate load the playlist with a max age of zero.
     */
    AudioItem pendingTrackItem;
    /**
     * Saved scroll offset of the info dialog's scroll view. onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The next six strings are the info dialog's sections. showTrackInfo fills them,
     * onPrepareDialog shows them, and they are saved and restored with the instance state. An
     * empty or null section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    volatile String lastBadHtml; // Last failed URL to get ShoutCast data on to prevent repeated failures
    CancellableTask metadataTask; // Task to get metadata for show info

    private int toolbarSwatchColor;

    /**
     * -1 marks the color as not yet read. onCreate fills it, and the share actions use its color
     * name as fallback text.
     */
    int defaultTextColor = -1;

    /**
     * Sound type and row for a set-as-sound request that is waiting on a permission screen. Both
     * are -1 when nothing is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * onStart refreshes this from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation and compared with the no_track string by the receiver.
     */
    private String statusText;

    /**
     * typeCode is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the permission request
     * code, so onRequestPermissionsResult can map it back. trackIndex is held in
     * pendingPermissionTrack until the result arrives. Both return to -1 once the request is
     * settled or declined.
     */
    private void requestStoragePermissionAndSet(int typeCode, int trackIndex) {
        this.pendingPermissionType = typeCode;
        this.pendingPermissionTrack = trackIndex;
        //  See if we are allowed to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the user has declined before, an explanation is shown first. OK asks for
                // the permission with the stored code, while Cancel or dismissing the dialog drops
                // the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type is used as the request code, so
                                        // onRequestPermissionsResult can tell which sound was
                                        // being set.
                                        ActivityCompat.requestPermissions(Audio356431.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeCode);
            }
        } else {
            // Permission is available, go ahead and set the sound
            switch(typeCode) {
                // Any other code sets nothing, but the pending values are still cleared below.
                case PERMISSION_REQUEST_SET_RINGTONE: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case PERMISSION_REQUEST_SET_NOTIFICATION: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case PERMISSION_REQUEST_SET_ALARM: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * One toast is reused, so a quick run of messages replaces the shown text instead of stacking
     * toasts.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which onCreate calls, before the indicator methods read it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Makes the manager's current playlist a freshly built list with this screen's storage key,
     * modes and id. It then starts the manager with the EXPAND action, passing the resource array
     * ids for files, titles, descriptions and types plus the file name to save to. The result
     * arrives later as PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio356431_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        // Same storage key as the list built directly in onCreate.
        builder.storageKey = "Audio356431/playlist_825796_417767_356431";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();

        // The manager's current playlist is set before the service is started, so it is in place
        // by the time the EXPAND request runs.
        Audio356431_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass XML resource id's to save lots of hand crafted parsing of the XML
        serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio356431_track_files);
        serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio356431_track_titles);
        serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio356431_track_descriptions);
        serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio356431_track_types);

        serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio356431_playlist.json");
        serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Returns at once. The expanded list comes back only through PlaylistManagerReceiver.
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * One day in milliseconds: 1 × 24 × 60 × 60 × 1000 = 86,400,000. It is the max age passed to
     * routine loads.
     */
    private static final long PLAYLIST_REFRESH_FREQUENCY = (1 * 24 * 60 * 60 * 1000);

    /**
     * Each flag gates one context menu item or the share action. The context handlers test them
     * again when an item is chosen.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Read from the track type and file arrays. Only expandable lists use the manager for load,
     * refresh and save.
     */
    private boolean playlistExpandable;
    /**
     * True from a fresh launch not opened from a notification, until the first chance to play
     * track 0 has passed.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * onStop sets trackTitleView to null, so the view is looked up again on demand. The text is
     * still recorded when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the list adapter on first use and otherwise points the existing adapter at the
     * current playlist. It then scrolls to the row saved by savePlaylistState, and, if the service
     * is known, uses up any pending auto-play. For example, a launch intent with AutoPlayTrack 4
     * and a stopped service plays track 4 and clears both flags. A service that is playing clears
     * the flags without playing anything.
     */
    private void refreshTrackAdapter() {
        if (trackList == null) {
            return;
        }
        int listIndex = 0;
        if (trackList.getAdapter() == null) {
            AudioListAdapter adapter = new
                    AudioListAdapter(Audio356431.this,
                            Audio356431.this, Audio356431.this,
                            playlist,
                            R.layout.audio_list_row_audio356431);
            trackList.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the named file in getPrefs.
        // listIndex is written there by savePlaylistState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (trackListLayout != null) {
                trackListLayout.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null)
                && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play never interrupts a playing service, or a service paused on this same
                // list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private static final String AUDIO_ACTIVITY_PREFS_NAME = "com.Velsabex.djmobilelegendterbaruoffline.AudioActivity";

    /**
     * The named file holds REPEAT_MODE and PLAYLIST_MODE. PLAYLIST_MODE stores the shuffle mode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Repeat mode comes from preferences, defaulting to OFF when nothing is stored. valueOf throws
     * if the stored text is not a RepeatMode constant. The playlist, the service and OFF are tried
     * in that order only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same scheme as getRepeatMode. PLAYLIST_MODE defaults to SEQUENTIAL, and only a missing
     * preferences object leads to the fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Sequential tints the shuffle icon with the inactive secondary color and shuffle with the
     * primary color. The shuffle case keeps whatever icon the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity playlist is shuffled first. When the service playlist already has the same
     * order, for example because it is the same object, isEqualTo holds and it is not shuffled
     * a second time. commit writes the mode before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled separately only when it is not equal to the activity
            // list. A shared or equal list would otherwise be reshuffled after the first shuffle.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.isEqualTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so getShuffleMode read straight afterwards sees
                // the new mode.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF is
     * tinted with the secondary color and the other two with the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores the mode with
     * commit, and shows the message when it is not empty. The option menu passes null to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's playback
     * state and current index. For example, with row 7 the first fully visible one, listIndex
     * becomes 7 and refreshTrackAdapter scrolls back to it. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if (trackListLayout != null) {
            int scrollTop = trackListLayout.findFirstCompletelyVisibleItemPosition();
            if (scrollTop == RecyclerView.NO_POSITION) {
                scrollTop = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollTop);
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
     * The three codes are used as context menu group ids, as permission request codes and as the
     * pending type, so one number follows a request from the menu to the permission result.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Before API 23 there is no write-settings grant to check, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device with no phone radio reports PHONE_TYPE_NONE and cannot take a ringtone. A missing
     * TelephonyManager is treated as supported.
     */
    private boolean isPhoneSupported() {
        TelephonyManager mTelephony =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mTelephony != null) {
            return mTelephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it asks the
     * cache service for the full path and checks that the file exists.
     */
    private boolean isCacheFileExists(String path) {
        return (audioCacheService != null)
                && (path != null)
                && (path.length() > 0)
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * The same listener is used for both buttons and tells them apart by the which argument. Back
     * or a tap outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Always explains first. OK opens the system write-settings screen for this package, and
     * onActivityResult picks up the stored type and row when the user returns, then continues with
     * the storage permission. Cancel or dismiss drops the request.
     */
    private void requestWriteSettingsAndSet(int typeCode, int trackIndex) {
        this.pendingPermissionType = typeCode;
        this.pendingPermissionTrack = trackIndex;
        // Before requesting permission to modify settings, show a dialog
        // explaining the request
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.Velsabex.djmobilelegendterbaruoffline"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Makes the current playlist the manager's current one and starts a SAVE to the same file that
     * load and expand use. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.action.SAVE",
                        null,
                            this, Audio356431_PlaylistManager.class);
        serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio356431_playlist.json");
        Audio356431_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // Called by AudioListAdapter
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    // Called by AudioListAdapter
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id picks the action and the item id carries the row position, which
        // onContextItemSelected reads back. Group 6 is track info, 1 to 3 set a sound and 4
        // shares. An invalid position builds no menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only on devices with telephony.
            if (showRingtoneItem && isPhoneSupported()) {
                menu.add(PERMISSION_REQUEST_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                menu.add(PERMISSION_REQUEST_SET_NOTIFICATION, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(PERMISSION_REQUEST_SET_ALARM, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for a track. With a title, artist, album and year are added in
     * brackets when present, joined by commas, and a remote item adds a space and its uri. Without
     * a title the uri is used. For example, title "Song", artist "A" and album "B" give "Song (A,
     * B)". Album alone gives "Song (B)". The result is always wrapped in the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasAlbum = (album != null) && album.length() > 0;
                boolean hasYear = (year != null) && year.length() > 0;
                nowPlaying = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu. An item with id -1 did not
        // come from this menu and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 equal the PERMISSION_REQUEST codes. Write-settings permission is sorted
        // out before storage permission, so both grants are in place before setAsSound runs.
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(
                                PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSet(
                                PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(
                                PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsAndSet(
                                PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(
                                PERMISSION_REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsAndSet(
                                PERMISSION_REQUEST_SET_ALARM, position);
                    }
                }
                break;
            case 4: {
                if (showShareItem) {
                    String nowPlaying = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            nowPlaying = buildNowPlayingText(audioItem);
                            // A fallback to the default color's name when the share text comes out
                            // empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ColorNames.getName(this, defaultTextColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6 : // Show Track Info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingTrackItem = track;
                        // Showing the wait dialog is what starts the fetch, in onPrepareDialog,
                        // using pendingTrackItem.
                        showDialog(DIALOG_WAIT_TRACK_INFO);
                    }
                }
                break;
            // Download and play. A PLAY intent for the AudioService is built with the row index,
            // the playlist id, the manager's action prefix, the title and a pending LOAD intent
            // for the playlist file. It is wrapped as a PendingIntent and given to the cache
            // service to fire when the download completes. Two separate IdGenerator request codes
            // keep the two PendingIntents from replacing each other.
            case 11: {
                AudioItem trackItem = null;
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                }

                if ((trackItem != null)
                        && trackItem.isDownloadable()
                        && !trackItem.source.isLive()) {
                    int requestCode = IdGenerator.next();
                    Playlist localPlaylist = playlist; // Temp variable to avoid possible null reference
                    String itemTitle = trackItem.title;
                    Intent startIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.PLAY",
                            null, this, AudioService.class);
                    startIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", position);
                    startIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
                    if (localPlaylist != null) {
                        startIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_ID",
                                localPlaylist.id);
                    }
                    startIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio356431_PlaylistManager.getActionPrefix());
                    if ((itemTitle != null)
                            && !itemTitle.isEmpty()) {
                        startIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TITLE",
                                itemTitle);
                    }
                    Intent loadIntent =
                            Audio356431_PlaylistManager.createLoadIntent(this, "Audio356431_playlist.json");

                    startIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));
                    PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, startIntent, 0);
                    if (pendingIntent != null) {
                        // When the cache service is not bound, the same request goes to it as a
                        // DOWNLOAD intent with AUTOPLAY true and the pending play intent attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                        } else {
                            Intent serviceIntent =
                                    new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI",
                                    trackItem.uri);
                            serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(Audio356431.this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Queues a download without playing. Like the play case, it needs a downloadable,
            // non-live item, and uses a DOWNLOAD intent with AUTOPLAY false when the cache service
            // is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if ((trackItem != null)
                            && trackItem.isDownloadable()
                            && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                        } else {
                            Intent serviceIntent =
                                    new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI",
                                    trackItem.uri);
                            serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13: // CACHE_CANCEL_DOWNLOAD
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14: // PLAY
                /* fall through */
            case 15: // PLAY_WITH_CACHING
                playTrackAt(position);
                break;
            case 16: // PAUSE
                // Pause and stop act only when the row belongs to the list loaded in the service
                // and the index is valid. The row itself is not sent, since the service acts on
                // its current track.
                if ((audioService != null) && (playlist != null)
                        && (playlist.matches(audioService.getPlaylist()))
                        && (playlist.isValidIndex(position))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17: // STOP
                if ((audioService != null) && (playlist != null)
                        && (playlist.matches(audioService.getPlaylist()))
                        && (playlist.isValidIndex(position))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18: // RESET
                // For the active list, the player is sought to 0 and the cached position cleared.
                // For another list only the cached position is cleared, which needs the cache
                // service. The rows are redrawn only when something was reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    if ((playlist.matches(audioService.getPlaylist()))
                            && (playlist.isValidIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // Clear position cache
                        if (audioCacheService != null) {
                            // Reset the cached position to zero
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else {
                        if (audioCacheService != null) {
                            // Reset the cached position to zero
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // CACHE_DELETE_CACHE
                // Deletes the cached file directly through the bound cache service, or through a
                // DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(trackItem.uri);
                        } else {
                            Intent serviceIntent =
                                    new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI",
                                    trackItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection. Unknown groups went to the superclass in the
        // default branch.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: transport controls, button listeners, track list, restored state, auto-play
        // decision, playlist load or build, ad banner, rotation and theme colors. The list and the
        // view lookups must exist before the playlist is built and shown.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio356431_activity_title);

        // The controls are inflated from a stub. setInflatedId(View.NO_ID) lets the inflated root
        // keep the id from its own layout file, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =(ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The track list is required. Later code such as playTrackAt calls it without a null
        // check.
        trackList = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        trackListLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackListLayout);

        if (defaultTextColor == -1) {
            defaultTextColor = ColorNames.getDefault(this);
        }

        // Becomes true when a track-info fetch was in progress at save time, so the playlist load
        // below is asked for a max age of zero.
        boolean wasInfoShowing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once instead of waiting for the service to announce
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring these lets onCreateOptionsMenu put the refresh item and its spinner back
            // after recreation.
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean openedFromNotification = false;
        if (intent != null) {
            // A notification or launcher can name a track to auto-play. -1 means none.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null)
                && !openedFromNotification; // Do not want to start playing when returning to activity

        // When the manager is already loading or expanding, no second request is sent. The result
        // still arrives through the receiver, and the spinner is shown if an expansion is running.
        if (!Audio356431_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio356431_track_types,
                    R.array.Audio356431_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // An expandable list is loaded through the manager and shown when PLAYLIST_LOADED
                // arrives. Otherwise the manager reports not-loaded and an expansion follows.
                loadPlaylist(showingTrackInfo || wasInfoShowing
                        ? 0 : PLAYLIST_REFRESH_FREQUENCY);
            } else {
                // Generate playlist from tracks
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio356431/playlist_825796_417767_356431";
                builder = builder.withResources(this,
                        R.array.Audio356431_track_files,
                        R.array.Audio356431_track_titles,
                        R.array.Audio356431_track_descriptions,
                        R.array.Audio356431_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = this.getClass().getName();

                playlist = builder.build();

                refreshTrackAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The expandability flag is recomputed only on a fresh start. After recreation the
                // saved value is kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio356431_track_types,
                        R.array.Audio356431_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio356431_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save initial rotation value
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once the display is known. -1 stays if no display is
            // returned.
            lastRotationValue =  display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the theme's colors are used until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio356431_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Used to finish a track-info fetch. It clears the pending request, then on the UI thread
     * removes the wait dialog, fills the info fields and shows the info dialog. With listener
     * stats, a non-empty song title is appended after two line breaks, for example "Station", a
     * blank line, then "Live Set", and a block of status, listener counts and bitrate lines is
     * built. Artist, album and year are always cleared, and scroll restarts at the top.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTrackItem = null;
        metadataTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio356431.DIALOG_WAIT_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    // Stats are compared by reference with the empty instance, so only
                    // ListenerStats.empty() itself counts as no stats.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        trackInfoTitle = (stats.getSongTitle().length() > 0)
                                ? item.title + nl + nl + stats.getSongTitle()
                                : item.title;
                        trackInfoShoutcast =
                                getString(stats.online !=0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + nl
                                        + getString(
                                        R.string.metadata_current_listeners,
                                                stats.currentListeners, stats.uniqueListeners) + nl
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                                stats.peakListeners) + nl
                                        + getString(
                                        R.string.metadata_max_listeners,
                                                stats.maxListeners) + nl
                                        + getString(
                                        R.string.metadata_bitrate,
                                                stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio356431.DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * A null address is never new. Any other address is new unless it equals the last one that
     * failed. For example, after a failure on address X, a second request for X shows the info
     * without fetching again.
     */
    private boolean isNewStatus(String html) {
        return (html == null)
                ? false
                : !html.equals(lastBadHtml);
    }

    // Forgets the running track-info lookup.
    void clearPendingTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resets the saved scroll so the next info dialog opens at the top.
     */
    void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // A fresh view is inflated each time the dialog is created and kept in trackInfoView,
            // which onPrepareDialog and onSaveInstanceState read. OK and cancel both mark the
            // dialog as closed.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_WAIT_TRACK_INFO: {
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(
                        R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the running fetch and removes the dialog, so
                // the next request builds it again. With no fetch running, cancel does nothing
                // further.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                dialog = waitDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills each section of the info dialog. A section with an empty or null value has
                // its heading, divider line and text all hidden, and a filled one has all three
                // shown. A missing title shows the track_has_no_title string.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle == null)
                                || (trackInfoTitle.length() == 0)
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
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
                                // The scroll is posted so it runs after layout has measured the
                                // new text. Scrolling at once would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Restore the saved scroll position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;
            // Showing the wait dialog is what starts the metadata request for pendingTrackItem.
            // With a null item the dialog is removed and a toast says the info could not be had.
            case DIALOG_WAIT_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch remote statistics for their address, unless that address
                    // is the last one that failed, in which case the info shows at once with empty
                    // stats.
                    if (item.source.isLive()) {
                        if (isNewStatus(item.uri)) {
                            pendingTrackItem = item;
                            RemoteInfoTask task = new RemoteInfoTask(new Audio356431DownloadListener(this, item));
                            metadataTask = task;
                            task.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new Audio356431TrackInfoCallback(this, item);

                        // Assets are opened relative to the playlist folder. For example, folder
                        // "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or empty
                        // folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask loader = new AssetMetadataTask(callback);
                            metadataTask = loader;
                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = ((folder != null)
                                        && !"".equals(folder))
                                        ? (folder + "/" + filename)
                                        : filename;
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the file cannot be opened, the request is dropped and the
                                // info is shown without tags.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio356431BlankInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other non-live item is read from its uri by the local metadata
                            // task.
                            LocalMetadataTask loader = new LocalMetadataTask(callback);
                            metadataTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so a runnable is posted to
                    // report the failure.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio356431LoadFailedRunnable(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon, or removed from the menu when
        // disabled.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when refreshNeeded is set. Keeping a reference lets
        // showRefreshAction swap in the spinner, and a spinner requested before the menu existed
        // is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Unknown values check the off entries.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem;
        SubMenu subMenu;

        subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int checkID;
                switch (getShuffleMode()) {
                    case SHUFFLE:
                        checkID = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                    default:
                        checkID = R.id.shuffle_mode_off;
                }
                subItem = subMenu.findItem(checkID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int checkID;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        checkID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkID = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        checkID = R.id.repeat_mode_off;
                }
                subItem = subMenu.findItem(checkID);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The views are looked up lazily. onStop sets trackTitleView and seekBar to null so they are
     * found again after a restart.
     */
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;

    /**
     * Set when the connection reports the service and set to null in onDestroy. Every use checks
     * for null first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound is true once connected. serviceBindRequested is set when binding starts, so
     * onStart does not bind a second time before the connection arrives. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Created with the activity on the UI thread, so runnables posted here touch views on that
     * thread.
     */
    private final Handler uiHandler = new Handler();
    private MenuItem refreshMenuItem;
    /**
     * refreshVisible is true while a spinner is wanted but the menu item is not there yet.
     * refreshNeeded says the menu should have a refresh item at all.
     */
    private boolean refreshVisible;
    private boolean refreshNeeded;

    /**
     * Empty or null messages are skipped. Otherwise the shared toast gets the new text and is
     * shown again.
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

    // Shows the refresh progress, or remembers to do so once the menu item exists
    private void showRefreshAction() {
        // refreshVisible ends up true only when the spinner is waiting on the menu item. For
        // example, a call before onCreateOptionsMenu sets it true, and that method applies the
        // spinner once refreshMenuItem exists.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshVisible = pending;
    }

    /**
     * Clears the spinner and any pending request for one.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshVisible = false;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age. The
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.action.LOAD",
                null, this,
                Audio356431_PlaylistManager.class);
        loadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio356431_playlist.json");
        loadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Callers pass only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_ALARM :
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION :
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Each check that fails shows a toast, in this order: external storage mounted, playlist
     * present, valid row, non-live track, and telephony when setting a ringtone. Only when all
     * pass does SetRingtoneService get the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (!isPhoneSupported() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    } else {
                        // Live streams cannot be set as a sound
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage mounted
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The total time view is looked up on first use and updated if it exists.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The current time view is looked up on first use. The same view is blinked by seekBlinker.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is reported and
     * this list is the active one. For example, a Playing broadcast with another list loaded still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playMode = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the grant is checked again. If granted and both
        // pending values are set, the storage step continues with them. Otherwise the request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code maps to one sound type. pendingPermissionTrack holds the track index
        // saved when the request was made.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every code, including ones handed to the superclass, so a
        // stale row never carries over to a later request.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The scroll offset is read from the live dialog view at save time, so the restored dialog
        // reopens where the user left it.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable );

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // True while the activity is being recreated for a configuration change. onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds, registers receivers and rebinds the seek bar each time the activity becomes
        // visible. onStop undoes the bind and the receivers.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
            // then fills audioService.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356431.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        bindSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are checked with the manager on restart. An EXPANDED status
        // expands again, and a SAVED status reloads with the one-day age.
        if (playlistExpandable) {

            AdManager.refresh();

            // Check with Audio356431_PlaylistManager
            PlaylistStatus status = Audio356431_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_REFRESH_FREQUENCY);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row, playback state and current index are saved on every pause, so
        // refreshTrackAdapter can restore the row later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would make a second request overlap it.
        if (playlistExpandable) {
            if (!Audio356431_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the sync loop between items, and onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister broadcast receivers.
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

        // View references are dropped so later lookups find the views again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    // ==== Seek bar support ====

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its binder
            // gives direct access to the service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar can only be enabled and filled once the service is known. A service
            // that is already paused makes the time blink right away.
            bindSeekBar();
            // If the UI is coming up & service is paused, start the blinker
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (seekBlinker != null) {
                    seekBlinker.start();
                }
            }

            // An empty service takes this activity's list. A service holding a matching list has
            // its object adopted here, so both share one playlist and the adapter shows it. A
            // service playing an unrelated list is left alone.
            if ((playlist != null)
                    && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null)
                        || (currentPlaylist.size() == 0)) {
                    // Initialize Audio Service with activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // See if we came from a notification and
                // need to start playing from the index passed in
                // Playback starts only while the service is stopped, or paused on another playlist.
                boolean startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Pending auto-play is used up here if refreshTrackAdapter has not already done
                // it. The flags are cleared whether or not playback starts.
                if (pendingAutoPlayTrack >= 0) {
                    if (startPlayback) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startPlayback) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last value, and each use
            // checks for null first.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. The blinker is stopped
     * while preparing, playing or stopped, and started on pause.
     */
    private BlinkTimer seekBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // Blinker switches visible/not visible
                        currentTimeView.setVisibility(blinkState
                                ? View.VISIBLE : View.INVISIBLE);
                        // The flag flips after every tick, so the time view alternates between
                        // visible and hidden.
                        blinkState = !blinkState;
                    }
                }
            });

    private boolean blinkState = false;

    // Runs without a timer by reposting this handler at the end of the runnable
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service position once a second. A position of -1 is put on the bar and the
            // time shows 0:00. Once the service stops playing the runnable is not posted again,
            // and bindSeekBar restarts it.
            if ((audioService != null) && (seekBar != null)) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                // Repeat only while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio356431.this.seekUpdater, 1000);
                }
            }
        }
    };

    private void bindSeekBar() {
        // Looked up afresh on each call, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The bar is disabled unless this list is the active one, so dragging cannot seek another
        // screen's playback.
        if ((audioService == null) || !isPlaylistActive()) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the title view is not cached.
                // playTrackAt clears it on purpose so this step runs.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int current = audioService.getPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormat.format(current));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTimeText(TimeFormat.format(total));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progressValue, boolean fromUser) {
                            // A drag seeks only while this list is active, but the time text
                            // follows the thumb either way.
                            if (fromUser && (audioService != null)) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progressValue);
                                }
                                setCurrentTimeText(TimeFormat.format(progressValue));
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

    /**
     * Row to play once the playlist and the service are both available. -1 means none.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Makes the row current in the playlist, hands the whole list to the service and sends a PLAY
     * intent with the row index. If the service is not bound yet, binding starts with the same
     * intent. Otherwise the seek bar is rebound. Nothing is sent when the adapter has no item at
     * that row or the service is unknown.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem trackItem = null;
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Clearing the cached title view makes bindSeekBar refresh the title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewID = v.getId();

        // Play resumes from the playlist's current index, or 0 without a playlist, and always
        // hands this list to the service first.
        if (viewID == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = (playlist != null)
                        ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX",
                        trackIndex);
                startIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
                startService(startIntent);
            }
        } else if (viewID == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (viewID == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (viewID == R.id.prev) {
            // With this list active, prev and next go to the service. Otherwise only the
            // playlist's current index moves and the rows are redrawn, so nothing starts playing.
            if (isPlaylistActive()) {
                Intent startIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.next) {
            if (isPlaylistActive()) {
                Intent startIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.indicator_shuffle) {
            // Each click flips between sequential and shuffle and toasts the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewID == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each click cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }

    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so it cannot post results to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Shares the service's current title as "listening to" text plus the remote uri
                // when there is one, or, with no service track, the playlist's current item. An
                // empty result falls back to the default color's name.
                String toShare = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getTrackTitle();
                    if (title != null) {
                        if ((title.length() > 0)
                                && !title.equals(getString(R.string.no_track))) {
                            toShare = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }
                        toShare += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    toShare = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to,
                            ColorNames.getName(this, defaultTextColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items are reported as not handled, so the superclass also sees them.
                // A repeat item with no playlist goes the same way.
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            default:
                processed = false;
        }
        // Handled items return true. Anything else goes to the superclass.
        return processed ? processed : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTextSwatch) {
        // -1 means no swatch was found, so the controls keep their background and only the colors
        // are reapplied.
        if (toolbarSwatch != -1) {
            this.toolbarSwatchColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarTextSwatch);
    }

    /**
     * The primary color comes from the toolbar text swatch, or from the toolbar theme when the
     * swatch is -1. The secondary color starts equal to it and becomes the theme's inactive
     * variant when a theme is set. Transport buttons and time texts use the primary color, while
     * shuffle and repeat start with the secondary color until their indicators are updated.
     */
    private void applyThemeColors(int toolbarTextSwatch) {
        if (toolbarTextSwatch == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            primaryColor = toolbarTextSwatch;
        }
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.themedContext(this, themeId), primaryColor);
        }

        ImageView imageView = null;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // trackTitleView
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The list shown on screen. Receivers, the service connection and the handlers replace or
     * reuse it, and it is shared with the service once the lists match.
     */
    private Playlist playlist;
    private int lastRotationValue = -1;

    protected LinearLayoutManager trackListLayout;

    protected RecyclerView trackList;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheHolder cacheServiceConnectionRef;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Gives direct access to the cache service once connected, then switches it to the shared
     * cache file before loading this screen's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its binder
            // gives direct access to the service object.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio356431_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // On disconnect only the flag and holder are cleared. audioCacheService keeps its last
            // value, and every user checks it for null.
            cacheServiceConnectionRef = null;
        }
    };

}
