/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with a bar of playback controls, and
 * leaves the actual playback to a bound AudioService. Download and cache state comes from a bound
 * AudioCacheService. The playlist is loaded, expanded and saved by the Audio356446_PlaylistManager
 * service, which reports back through local broadcasts. PlaylistManagerReceiver installs each
 * playlist it receives, hands it to the audio service and redraws the list, while
 * AudioServiceReceiver keeps the play/pause buttons, seek bar and blinking elapsed time in step
 * with the service's state. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the activity's playlist and the service's. A long press on a track can show its
 * details, set it as a ringtone, notification or alarm sound once permissions are granted, share
 * it, or start and manage downloads. onCreate must assign the broadcast manager before onStart
 * registers receivers, and onStop undoes everything that onStart set up.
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

public class Audio356446 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuCreateListener
{
    private static boolean enabled = true;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    // Tema
    int themeColor = -1;
    /**
     * The vibrant swatch colour from onToolbarSwatchReady, used as the background of the
     * music-controls bar.
     */
    private int toolbarColor;

    /**
     * Holds the context-menu action that is waiting for a permission: 1 ringtone, 2 notification
     * sound, 3 alarm, or -1 for none. It is kept together with pendingTrackIndex across the
     * confirm dialogs, the system settings screen and the runtime permission prompt, and both are
     * set back to -1 once the request ends.
     */
    private int pendingRequest = -1;
    /**
     * Playlist index of the track that the pending ringtone, notification or alarm request applies
     * to, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Assigned in onCreate before any other use. Several methods call recycler.getAdapter()
     * without a null check, so they depend on onCreate having run first.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * This activity's playlist. It is null until it is loaded, expanded or built from resources.
     * It can be replaced by the service's own instance when the two match, so both then share the
     * same current index and state.
     */
    private Playlist playlist;

    // Teks status
    private String statusText;

    // Info trek
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved while the dialog shows and
     * applied again each time the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the track-info dialog. setTrackInfoText fills them and onPrepareDialog
     * shows them. A null or empty value hides the matching heading, rule and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose details are being fetched. It is set before dialog 3 is shown, put in the
     * saved instance state as a Parcelable, and cleared when the info arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The metadata task that is running, if any. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    CancellableTask pendingTask;
    /**
     * The remote-info fetch is skipped for a live stream whose URL equals this value. Declared
     * volatile, so a write from one thread is visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * True from the moment dialog 2 is requested until it is dismissed with OK or cancelled.
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing a second toast.
     */
    private Toast toast = null;

    /**
     * playlistExpandable is true when the track resources must go through the playlist manager
     * service. When it is false, the playlist is built directly in onCreate. autoPlayPending asks
     * for track 0 to start once, as soon as both the playlist and the service are ready.
     */
    private boolean playlistExpandable, autoPlayPending;

    /**
     * progressWanted records a spinner request made before the refresh menu item existed.
     * refreshNeeded decides whether the refresh item stays in the options menu at all.
     */
    private boolean progressWanted, refreshNeeded;
    /**
     * The refresh action item, or null when the menu has not been created or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Set to true when a non-config instance is retained, and set back to false in onPause.
     */
    private boolean configChanging;

    // Layanan Audio
    private SeekBar seekBar;
    /**
     * Cached views, each looked up on first use by its setter. onStop sets trackTitleView back to
     * null, and playTrack does too, which makes bindPlayerControls fetch the title again.
     */
    private TextView elapsedView, totalView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * lightIconColor tints active controls and text. darkIconColor tints shuffle and repeat when
     * they are off. applyThemeColors recomputes both from the theme or from the toolbar swatch.
     */
    private int lightIconColor = 0xdfffffff, darkIconColor = 0xdfffffff;
    /**
     * Display rotation recorded in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * autoPlayPending and is cleared after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility to apply on the next blink tick. It flips after every tick.
     */
    private boolean elapsedBlinkVisible = false;
    /**
     * serviceConnected is true after onServiceConnected. bindRequested is true from the call to
     * bindService on. Together they stop onStart from binding twice, and they tell onStop whether
     * an unbind is due.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * The bound playback service. It is null until the connection reports in and is set back to
     * null in onDestroy, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background reconciliation of cache records. onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when cacheServiceConnection connects. Without it, download actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each flag decides whether its context-menu entry is added and whether selecting that entry
     * does anything.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
    /**
     * True keeps the share item in the options menu as an action when there is room, false removes
     * it.
     */
    private boolean shareInMenu = true;

    /**
     * Created together with the activity on the main thread, so the runnables posted to it run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned in onCreate. onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheHolder cacheLoader;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Each tick shows or hides the elapsed-time view, which makes it blink while playback is
     * paused. stopBlink stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (elapsedView != null)
            {
                elapsedView.setVisibility(elapsedBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                elapsedBlinkVisible = !elapsedBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the playback position and shows it on the seek bar and
     * the elapsed label. It posts itself again only while the service reports isPlaying, so the
     * loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                // getPosition returns -1 when there is no position to report. The label then shows
                // "0:00" instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setElapsedTime("0:00");
                }

                // Rescheduled on the seek bar's own queue, so no tick runs after playback stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Handles the audio service's local broadcasts for state, position, now-playing text and
     * errors. Everything is ignored unless the service is playing this activity's playlist, so
     * playback started from another screen leaves this bar alone.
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
                String stateString = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.STATE");
                // Enum valueOf throws if the extra is missing or names an unknown state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // A new track is loading. The bar shows its title and the pause button, the
                    // blink stops, and progress starts again at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayControls(true);
                        stopBlink(Audio356446.this);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setElapsedTime("0:00");
                        break;

                    // The title is cleared on stop, except when it already holds the "no track"
                    // message.
                    case Stopped:
                        resetProgress(Audio356446.this);
                        updatePlayControls(false);
                        stopBlink(Audio356446.this);

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Binding again picks up the new duration and position and restarts the
                    // once-a-second progress poll.
                    case Playing:
                        bindPlayerControls();
                        updatePlayControls(true);
                        stopBlink(Audio356446.this);
                        break;
                    // Paused shows the play button and makes the elapsed time blink until a later
                    // state stops it.
                    case Paused:
                        updatePlayControls(false);
                        startBlink(Audio356446.this);
                        break;
                }

                // The list is redrawn because each row shows the playback state of its track.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Applies a seek position that the service pushes, for example after a seek that
                // did not come from this seek bar.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTime(TimeFormat.format(position));
                }
            }
            else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the "no track" message. While the service is stopped, any
                // other text is blanked, unless the bar already shows "no track".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            }
            else if ("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE");

                // A broadcast error without a message leaves the current title as it is.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Redraws both indicators from the modes stored in preferences, not from the playlist's
     * fields.
     */
    private static void refreshIndicators(Audio356446 activity)
    {
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * SHUFFLE only changes the tint to the light colour and keeps the drawable that is there.
     * SEQUENTIAL and any other mode also reset the drawable to the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffle.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Stops the blinking of the elapsed time and leaves it visible
    private static void stopBlink(Audio356446 activity)
    {
        // Nothing happens without the elapsed view, because there would be no visibility to
        // restore.
        if (activity.blinkTimer != null && activity.elapsedView != null)
        {
            activity.blinkTimer.stop();
            activity.elapsedView.setVisibility(View.VISIBLE);
        }
    }

    // Lets the elapsed time blink while playback is paused
    private static void startBlink(Audio356446 activity)
    {
        if (activity.blinkTimer != null)
            activity.blinkTimer.start();
    }

    /**
     * Finds the seek bar when it is not cached yet, then puts both the bar and the elapsed label
     * back to zero.
     */
    private static void resetProgress(Audio356446 activity)
    {
        if (activity.seekBar == null)
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);

        if (activity.seekBar != null)
            activity.seekBar.setProgress(0);

        activity.setElapsedTime("0:00");
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon
     * and differ only in tint: light when repeat is on, dark when it is off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Play and pause are never visible together. Pause shows only when the caller reports playing
     * and the service is on this activity's playlist. Playback of another playlist therefore
     * leaves the play button showing.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs in the background to bring cache records in line with the files on disk and with what
     * the service is playing. It reports whether anything changed so the list can be redrawn. The
     * audio field must be set before execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio356446 audio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true whenever a cache record is written. onPostExecute redraws the list only
            // then.
            boolean changed = false;

            // Returns false, with no work done, while the playlist or the cache service is
            // missing.
            if (audio.playlist == null || audio.cacheService == null)
            {
                return new Boolean(changed);
            }

            // Checked once per run, so a change in the network during the loop does not affect
            // this pass.
            boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

            if (audio.audioService != null)
            {
                // When another playlist is playing, playingItem is the empty item, so isSameAs
                // matches no track and no play state is written below.
                boolean playlistIsPlaying = audio.playlist.matches(audio.audioService.getPlaylist());
                AudioItem playingItem = playlistIsPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = audio.playlist.size();

                // Cancellation is checked before each track, so onStop can end a long pass between
                // tracks.
                for (int i = 0; i < trackCount && !isCancelled(); ++i)
                {
                    AudioItem item = audio.playlist.getItem(i);

                    if (item != null)
                    {
                        String url = item.uri;
                        boolean playingThisTrack = item.isSameAs(playingItem);

                        // Only URLs that the cache already knows about are reconciled here.
                        if (audio.cacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = audio.cacheService.getCacheItem(url);

                            // The downloaded flag is set back to false when the file is gone. For
                            // example, a record whose file has been deleted ends up not downloaded
                            // and the row is redrawn.
                            if (cacheItem.downloaded)
                            {
                                // A downloaded flag is kept only while the file still exists.
                                if (!isFileCached(audio, cacheItem.fileName))
                                {
                                    audio.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isFileCached(audio, cacheItem.fileName))
                                    audio.cacheService.setDownloaded(url, true);
                                else
                                    audio.cacheService.setStatus(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries start downloading only when isDownloadAllowed() is true,
                            // and only for remote items that are not live streams.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable())
                                {
                                    if (!item.source.isLive())
                                        audio.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (!playlistIsPlaying || !playingThisTrack)
                                {
                                    audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. A stopped service leaves the record
                        // unchanged.
                        if (playlistIsPlaying && playingThisTrack)
                        {
                            if (audio.audioService.isPlaying())
                            {
                                audio.cacheService.setStatus(url, audio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (audio.audioService.isPaused())
                            {
                                audio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // With no audio service bound, only the checks of files against records run. No
                // play state is touched and no queued download is started.
                int trackCount = audio.playlist.size();

                for (int i = 0; i < trackCount && !isCancelled(); ++i)
                {
                    AudioItem item = audio.playlist.getItem(i);

                    if (item != null)
                    {
                        String url = item.uri;

                        if (audio.cacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = audio.cacheService.getCacheItem(url);

                            // The continue statements skip records that already agree with the
                            // disk, so changed stays false for them.
                            if (cacheItem.downloaded)
                            {
                                if (isFileCached(audio, cacheItem.fileName))
                                    continue;

                                audio.cacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (isFileCached(audio, cacheItem.fileName))
                                    audio.cacheService.setDownloaded(url, true);
                                else
                                    audio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * A cancelled task changes no views, even when it had found differences.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled())
            {
                if (changed && audio.recycler != null)
                {
                    RecyclerView.Adapter adapter = audio.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * Returns false when there is no cache service, or when the file name is null or empty.
     * Otherwise it tests whether the file exists at the cache service's path for that name.
     */
    private static boolean isFileCached(Audio356446 activity, String fileName)
    {
        return activity.cacheService != null && fileName != null && fileName.length() > 0 && (new File(activity.cacheService.getCachePath(fileName)).exists());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Null or empty messages are dropped. The single toast is created on first use and its text is
     * replaced afterwards.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sends the chosen track to SetRingtoneService. The checks run in this order: external storage
     * mounted, playlist present, valid index, not a live stream, and a telephone radio present
     * when a ringtone is wanted. Each failed check shows its own toast and nothing is sent.
     */
    private void setMediaAsSound(int index, int soundType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        // getSoundTypeName throws for any type other than ringtone, notification
                        // or alarm, and only those three RingtoneManager types are passed in here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a telephone radio. Notification and alarm sounds do not.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item itself, the playlist's folder and the
                    // RingtoneManager sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id. The cancel
     * listener covers dismissal by back press or by touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * From API 23 on, changing system settings needs a grant the user gives on a settings screen.
     * Earlier versions always allow it.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending action and then asks the user. OK opens the system write-settings screen
     * with request code 50. onActivityResult then goes on to the storage permission step. Cancel,
     * or any dismissal, clears the pending pair.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex)
    {
        pendingRequest = request;
        pendingTrackIndex = trackIndex;

        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the system screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.Velsabex.djmobilelegendterbaruoffline"));
                            // onActivityResult matches on 50 to resume the pending action.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Stores the pending action. When storage writing is already granted, it runs the action at
     * once and clears the pair. Otherwise it asks for the permission and uses the action code (1,
     * 2 or 3) as the request code, so onRequestPermissionsResult can tell which sound type to set.
     */
    private void setMediaWithPermission(int requestType, int trackIndex)
    {
        pendingRequest = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Codes outside 1 to 3 do nothing, but the pair is still cleared below.
            switch (pendingRequest)
            {
                case 1:
                    this.setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // The platform returns true here after an earlier denial, so an explanation dialog
            // comes first and the prompt follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequest still holds 1, 2 or 3 here, because the
                                    // rationale dialog does not change it before OK.
                                    ActivityCompat.requestPermissions(Audio356446.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
            }
        }
    }

    /**
     * A device with no telephony service object is treated as having a phone. Only PHONE_TYPE_NONE
     * counts as no radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gives the localized name of a RingtoneManager sound type, for use inside error messages.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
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
     * A swatchColor of -1 means the toolbar swatch is missing. The active colour then comes from
     * the toolbar theme's primary colour, or keeps its current value when that theme is missing.
     * The inactive colour is derived from the active colour through the toolbar theme; without a
     * theme both colours are equal. All controls are then tinted: play, pause, previous, next, the
     * title and both time labels get the active colour, while shuffle and repeat get the inactive
     * one until their indicators are redrawn.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
                lightIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, theme));
        }
        else
        {
            lightIconColor = swatchColor;
        }

        // The two colours start out equal, so without a toolbar theme shuffle and repeat look the
        // same whether on or off.
        darkIconColor = lightIconColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
            darkIconColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, theme), lightIconColor);

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(lightIconColor);

        TextView elapsedTime = (TextView)findViewById(R.id.time_current);
        if (elapsedTime != null)
            elapsedTime.setTextColor(lightIconColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(lightIconColor);
    }

    /**
     * Fills the dialog fields from an item and optional listener statistics. With real stats, the
     * title becomes the item title, two line separators and the stream's song title. For example,
     * "Set A" with song "Mix B" gives "Set A", a blank line, then "Mix B". The listener section
     * then has five lines: status, current with unique, peak, maximum, and bitrate. Artist, album
     * and year are always set to empty, so onPrepareDialog hides those sections.
     */
    private static void setTrackInfoText(Audio356446 activity, AudioItem item, ListenerStats stats)
    {
        String shoutcast = "";

        // The test uses reference comparison, so only the very object returned by
        // ListenerStats.empty() counts as no stats.
        if (stats != null && stats != ListenerStats.empty())
        {
            String newLine = System.getProperty("line.separator");

            // An empty song title leaves just the item title, with no separators added.
            activity.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + newLine + newLine + stats.getSongTitle() : item.title;

            // Any non-zero online value counts as online.
            String status = activity.getString(stats.online != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);

            String currentListeners = activity.getString(R.string.metadata_current_listeners,
                stats.currentListeners, stats.uniqueListeners);

            String peakListeners = activity.getString(R.string.metadata_peak_listeners,
                stats.peakListeners);

            String maxListeners = activity.getString(R.string.metadata_max_listeners,
                stats.maxListeners);

            String bitRate = activity.getString(R.string.metadata_bitrate,
                stats.bitrate);

            shoutcast = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;
        }
        else
        {
            activity.trackInfoTitle = item.title;
        }

        activity.trackInfoShoutcast = shoutcast;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch, then posts the UI work to the main-thread handler, so it can be
     * called from a task callback. The posted work removes the progress dialog, fills the fields,
     * scrolls back to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                @SuppressWarnings("deprecation")
                public void run()
                {
                    // removeDialog, not just dismissing it, makes the next showDialog(3) build a
                    // new progress dialog.
                    Audio356446.this.removeDialog(3);
                    setTrackInfoText(Audio356446.this, item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio356446.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Lets a fetch callback give up without showing the dialog.
     */
    void clearPendingTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    void trackScrollReset()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Null is never new. Any other URL that differs from lastHtml is.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Finds the total-time view on first use. If the layout has no such view, the call does
     * nothing.
     */
    private void setTotalTime(String time)
    {
        if (totalView == null)
            totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null)
            totalView.setText(time);
    }

    private void setElapsedTime(String time)
    {
        if (elapsedView == null)
            elapsedView = (TextView) findViewById(R.id.time_current);

        if (elapsedView != null)
            elapsedView.setText(time);
    }

    /**
     * Also stores the text in statusText, which is saved with the instance state and compared with
     * "no track" when playback stops.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Builds the share text for an item. When there is a title, any of album, artist and year are
     * added in parentheses, separated by commas. For example, title "T" with album "B", no artist
     * and year "Y" gives "T (B, Y)". A remote item then gets a space and its URI. An item without
     * a title uses the URI alone. The result always goes through the listening_to format string.
     */
    private String buildTrackTitle(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                title = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;

                            if (hasYear)
                                title += ", " + year;
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Sets the chosen index as current, gives the service this playlist without auto-play, and
     * starts playback of that index through a play intent. The item is read from the adapter, so
     * an index the adapter cannot resolve sends nothing to the service.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                .putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", index);

            startService(intent);

            // trackTitleView is set to null because bindPlayerControls sets the title only while
            // that view is not cached. This makes it show the new track's title.
            trackTitleView = null;

            if (serviceConnected)
                bindPlayerControls();
            else
            {
                // bindRequested is set before binding so onStart does not bind a second time while
                // the connection is still pending.
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the playlist manager to load the stored JSON playlist. The age limit is passed on as
     * given: onCreate passes one day (86400000 ms) normally and 0 when track info was showing or
     * being fetched. onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.action.LOAD", null, this, Audio356446_PlaylistManager.class);
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", "Audio356446_playlist.json");
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Places an empty playlist that carries the current modes and id in the manager's static slot,
     * then asks the manager to build the tracks from the four resource arrays and save the result.
     * The refresh spinner shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio356446_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio356446/playlist_825796_417767_356446";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The static slot is filled before startService.
        Audio356446_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio356446_track_files);
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio356446_track_titles);
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio356446_track_descriptions);
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio356446_track_types);
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", "Audio356446_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED branch of the receiver
        // does not call savePlaylist.
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * The playlist goes to the manager through its static slot instead of through the intent, so
     * the slot is filled before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.action.SAVE", null, this, Audio356446_PlaylistManager.class);
        intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.FILENAME", "Audio356446_playlist.json");
        Audio356446_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connect, it stores the service, shows its state, and reconciles playlists. A service with
     * no tracks takes this playlist without auto-play. A service that already holds a matching
     * playlist lends its instance to this activity, and the adapter is pointed at it. A different
     * playlist in the service is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose reference holds the AudioService.
            // Any other binder would fail this cast.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceConnected = true;
            bindPlayerControls();

            // A service that is already paused starts the blink at once, since no Paused broadcast
            // will come.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlink(Audio356446.this);

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes on either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over the generic auto-play of track 0. Both
                // flags are cleared here so the same start is not repeated by refreshList.
                // Playback starts only while the service is stopped, or paused on another playlist.
                boolean startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (startPlayback)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (startPlayback)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn last, after any change of playlist above.
            refreshIndicators(Audio356446.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceConnected = false;
        }
    };

    /**
     * Once connected, the service switches to the shared cache file and then loads this screen's
     * own cache file. The order of the two calls is kept as it is.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCache("Audio356446_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // A disconnect also drops cacheLoader.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * True only when a service is bound, this playlist exists, and it matches the playlist the
     * service holds. Every receiver and control that should react only to this screen's playback
     * checks it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again each time, because onStop sets the cached reference to null.
     * With this playlist in the service, it enables the bar and, if a track is loaded, sets the
     * maximum to the duration, shows the position and total time, and starts the progress poll
     * while playing. The user can then drag to seek. In every other case the bar is disabled.
     */
    private void bindPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is set only when the title view is not cached, so a title set earlier
                // by a broadcast is not replaced.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getTrackTitle());

                int position = audioService.getPosition();
                String elapsed;

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    elapsed = TimeFormat.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    elapsed = "0:00";
                }

                setElapsedTime(elapsed);

                int duration = audioService.getDuration();
                // A duration of -1 means it is unknown and shows as "0:00".
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek. Progress set from code also raises this
                    // callback, with fromUser false.
                    if (fromUser && audioService != null)
                    {
                        // The label follows the drag even when no seek is sent.
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);

                        setElapsedTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            // The play/pause buttons are corrected as well, for playback that started before this
            // screen was bound.
            updatePlayControls(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. When the
     * service's playlist is not the activity's old one but matches the new one, the new playlist's
     * index is set to the track the service is playing: first by the service's own index when that
     * still points at the same item, then by looking the item up, then by its URI. A service
     * playlist that matches neither is left alone and the method returns early. A service without
     * a playlist simply takes the new one.
     */
    private static void applyPlaylist(Audio356446 activity, Playlist playlist)
    {
        if (activity.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(activity.playlist))
                {
                    if (servicePlaylist.matches(playlist))
                    {
                        int index = servicePlaylist.getCurrentIndex();

                        // An index that is -1 or points at another item is replaced by a lookup of
                        // the service's current item, which still returns -1 when that item is not
                        // in the new playlist.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = activity.audioService.getCurrentItem();

                            if (currentItem != null)
                            {
                                index = playlist.indexOf(currentItem);

                                if (index == -1)
                                    index = playlist.indexOf(currentItem.uri);
                            }
                            else
                            {
                                index = -1;
                            }
                        }

                        // An index that stays invalid leaves the new playlist's current index
                        // unchanged.
                        if (playlist.isValidIndex(index))
                            playlist.setCurrentIndex(index);
                    }
                    else
                    {
                        return;
                    }
                }

                // The new playlist takes the service's playback state, so rows and saved state
                // show what is really happening.
                playlist.playbackState = activity.audioService.getPlaybackState();
            }

            activity.audioService.setPlaylist(playlist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards only gives it the new playlist. The saved scroll
     * position is restored, and any pending auto-play is then carried out. Playback starts only
     * when the service is stopped, or paused on a different playlist, so playback of this list
     * that is already running is never restarted. Both auto-play requests are cleared after the
     * first attempt, whether or not playback started.
     */
    private void refreshList()
    {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio356446));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The position is read from the activity's own preferences, where savePosition wrote
            // it. It defaults to 0, the top of the list.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // With no service yet, the auto-play requests stay pending for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying)
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. The list position lives apart
     * from it, in getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Velsabex.djmobilelegendterbaruoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screen's class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reads the stored mode, with SEQUENTIAL as the default. valueOf throws if the stored name is
     * not a constant. The playlist, the service and SEQUENTIAL are tried in turn only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the name, and shows the message if there is one. Choosing SHUFFLE shuffles
     * the activity's playlist. The service's playlist is shuffled as well only when it is not
     * equal to the activity's, since that one has just been shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isEqualTo(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode sees the new value at
                // once.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same as getShuffleMode: OFF is the stored default, and the fallbacks apply only without a
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Unlike shuffle, repeat is given to the service through its own setter, and also to the
     * activity's playlist. It is then shown and stored.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1). It also saves
     * the playlist's playback state name and current index when a playlist exists.
     */
    private void savePosition()
    {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Binds the audio service unless bound or binding already, then registers the audio, ringtone
     * and playlist-manager receivers, each only if it is not registered yet, and binds the
     * controls. This depends on onCreate having set broadcastManager.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.START", null, this, AudioService.class);
            // Player type 0 goes with the bind intent, the same as the play and download intents
            // in this class.
            intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the connection exists on a first start, which leaves the seek bar disabled
        // until onServiceConnected binds it again.
        bindPlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save Playlist
        if (playlistExpandable && !Audio356446_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The running cache task is cancelled because it reads service fields that become stale
        // once unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed when a bind was requested but had not connected yet, since that
        // bind is still registered.
        if (serviceConnected || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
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

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * LOADED and EXPANDED both install the playlist from the manager's static slot. The stored
     * repeat and shuffle modes override those inside it. The playlist is reconciled with the
     * service, then the list and indicators are redrawn. LOADED also saves the playlist back and
     * binds the controls. NOT_LOADED starts an expansion. An expand error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            boolean wasPlayingPlaylist;

            if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because it compares against the previous
                // playlist. A service with no playlist counts as playing this one.
                wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio356446_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio356446.this, playlist);
                    refreshList();
                    refreshIndicators(Audio356446.this);
                    savePlaylist();

                    // When the service was on the old playlist, it is switched to the new one even
                    // if applyPlaylist returned early.
                    if (wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindPlayerControls();

                    // A service that is already paused on this playlist starts the blink, because
                    // no Paused broadcast follows a reload.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink(Audio356446.this);
                }
            }
            else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio356446_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio356446.this, playlist);
                    refreshList();
                    refreshIndicators(Audio356446.this);

                    if (wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.Velsabex.djmobilelegendterbaruoffline.Audio356446.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:

                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio356446_activity_title);
    }

    /**
     * When the menu item does not exist yet, only progressWanted is set, and onCreateOptionsMenu
     * calls this again once it finds the item. Otherwise the item's action view becomes the
     * progress layout.
     */
    private void showRefreshItem()
    {
        progressWanted = refreshItem == null;

        if (!progressWanted)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    /**
     * Clears the spinner and the deferred request, so a later menu build does not show it again.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        progressWanted = false;
    }

    /**
     * Request 50 comes back from the write-settings screen. If the grant was given and a request
     * is still pending, the flow goes on to the storage permission step. Otherwise the pending
     * pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequest != -1 && pendingTrackIndex != -1)
                        setMediaWithPermission(pendingRequest, pendingTrackIndex);
                }
                else
                {
                    pendingRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action when there is room. When shareInMenu is false it is
        // removed.
        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested earlier is
        // applied now that the item exists.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWanted)
                showRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Goes through the base class's three-argument overload, with the menu already inflated
        // here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the stored modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = menuItem != null ? menuItem.getSubMenu() : null;

        if (subMenu != null)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL checks the "on" item.
            int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem subMenuItem = subMenu.findItem(menuItemId);

            if (subMenuItem != null)
                subMenuItem.setChecked(true);
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        subMenu = menuItem != null ? menuItem.getSubMenu() : null;

        if (subMenu != null)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int menuItemId = R.id.repeat_mode_off;

            switch (repeatMode)
            {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    menuItemId = R.id.repeat_mode_off;
                    break;
            }

            MenuItem subMenuItem = subMenu.findItem(menuItemId);

            if (subMenuItem != null)
                subMenuItem.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info. Its inflated view is kept in trackInfoView so onPrepareDialog can
     * fill it. Dialog 3 is an indeterminate progress dialog, and cancelling it cancels the running
     * fetch.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Audio356446.this.showingTrackInfo = false;
                    }
                });

                return dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio356446.this.showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            // The dialog is removed only when a task was pending, so it is built
                            // again for the next fetch.
                            Audio356446.this.removeDialog(3);
                        }
                    }
                });

                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 gets the current field texts, and each optional section is shown only when its text
     * is non-empty. Preparing dialog 3 starts the fetch for pendingItem: a live stream uses a
     * remote-info task unless its URL equals lastHtml, an asset uses an asset-metadata task, and
     * anything else uses a local-metadata task. Without a pending item, a load-failure runnable is
     * posted.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        switch (id)
        {
            case 2:
                // Nothing is filled while the dialog is not meant to be showing, or before its
                // view has been inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = trackInfoTitle;
                    // A missing or empty title shows the "no title" text instead.
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the current pass, once the new
                        // description text has been laid out in the scroll view.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;

            case 3:
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    String url = item.uri;

                    if (item.source.isLive())
                    {
                        // A live URL equal to lastHtml skips the network fetch and shows the
                        // dialog with the empty stats.
                        if (isNewHtml(url))
                        {
                            pendingItem = item;
                            RemoteInfoTask task = new RemoteInfoTask(new Audio356446DownloadListener(this, item));
                            pendingTask = task;
                            task.execute(new String[] { url });
                        }
                        else
                        {
                            // With the empty stats, setTrackInfoText uses only the item's title
                            // and description.
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        Audio356446TrackInfoCallback callback = new Audio356446TrackInfoCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;

                            try
                            {
                                String path = url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is put in front of the asset path.
                                // For example, folder "music" and file "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio356446BlankInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            LocalMetadataTask lmdt = new LocalMetadataTask(callback);
                            pendingTask = lmdt;
                            lmdt.execute(new String[] { url });
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Audio356446LoadFailedRunnable(this));
                }
                break;
        }
    }

    /**
     * Saves everything onCreate needs to rebuild the dialogs, menu state and status line. The
     * scroll offset is read from the live view only while the info dialog shows. Otherwise the key
     * is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Status Info Playlist
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        // Track Info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save Track Info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Opsi Menu
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status Teks/Pemutar
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All saved values are read back in onCreate.
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Puts the banner in the content ad layout once the delayed ad load has finished.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving the position here means it is stored before the activity can be stopped or
        // killed.
        savePosition();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress. onPause sets it back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled, so its callback does not act on a destroyed
        // activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * A vibrant colour of -1 leaves the bar background unchanged. The dark swatch colour is passed
     * on, and applyThemeColors treats -1 as a reason to fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantDark)
    {
        if (vibrant != -1)
        {
            toolbarColor = vibrant;

            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null)
                bar.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(vibrantDark);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * When the activity comes back from stopped with an expandable playlist, the manager's last
     * status decides what happens: after an expansion, the playlist is expanded again; after a
     * save, it is loaded again with a one-day age limit. Any other status leaves the playlist as
     * it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio356446_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Request codes 1, 2 and 3 match the codes used in setMediaWithPermission, and set the
     * ringtone, notification or alarm sound once the permission is granted. Other codes go to the
     * base class. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play gives the service this playlist and plays its current index, or 0 when there is no
     * playlist. Pause and stop go straight to the service. Previous and next ask the service while
     * it plays this playlist. Otherwise they only move the current index of the activity's
     * playlist and redraw the list. Shuffle toggles, and repeat cycles OFF, one track, all tracks,
     * then OFF again.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                Intent intent;

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0)
                    .putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Only the selection moves. Nothing starts playing until play is pressed or a row
                // is tapped.
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;

                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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

    /**
     * Each entry's item id is the track index and its group id names the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected relies on this. Ringtone
     * appears only on devices with telephony, and the other entries only when their flag allows.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets the sound and share entries, under a generic header, but
                // no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id holds the track index and the group id the action. Group 6 shows info. Groups 1
     * to 3 run the permission flow for setting a sound, and 4 shares. Groups 11 to 19 act on
     * downloads and playback. Any group that is recognized but did nothing falls through to return
     * true. Unknown groups go to the base class.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();

        // An id of -1 carries no track index, so the base class handles it.
        if (index == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();

        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(index);

                if (item != null)
                {
                    pendingItem = item;
                    // Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // Without the settings grant, the user is sent to the settings screen first.
                    // onActivityResult then continues with setMediaWithPermission.
                    if (canWriteSettings())
                        setMediaWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setMediaWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setMediaWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            String messageText = buildTrackTitle(item);

                            // buildTrackTitle always returns text formatted by listening_to, so
                            // this fallback to the theme colour's name applies only when that
                            // format gives an empty result.
                            if (messageText.length() == 0)
                                messageText = getString(R.string.listening_to, ColorNames.getName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);

                    if (item != null && item.isDownloadable() && !item.source.isLive())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // platform keeps them separate instead of reusing or replacing one with
                        // the other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        // Intent that starts playback once the download has finished
                        Intent playIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio356446_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TITLE", title);

                        Intent loadIntent = Audio356446_PlaylistManager.createLoadIntent(this, "Audio356446_playlist.json");
                        // The play intent carries a PendingIntent that reloads this playlist,
                        // along with the playlist id and the manager's action prefix.
                        playIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // A bound cache service is called directly. Otherwise the same
                                // download and auto-play request is sent to AudioCacheService as
                                // an intent.
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);

                    if (item != null && item.isDownloadable() && !item.source.isLive())
                    {
                        if (cacheService != null)
                        {
                            // Queues the download without auto-play. The fallback intent sets
                            // AUTOPLAY to false for the same effect.
                            cacheService.queueDownload(item.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service. Without it, the case falls through to
                // return true and nothing is done.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);

                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both start playback of the chosen track.
                playTrack(index);
                return true;

            case 16:
                // Pause and stop are sent only when this track is the current one in the playlist
                // the service is playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    // The current track is sought back to 0 in the service. For any track, the
                    // cache's stored progress for its URI is reset to 0 when the cache service is
                    // bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);

                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);

                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            // A bound cache service deletes the file directly. Otherwise a delete
                            // intent is sent to AudioCacheService.
                            cacheService.deleteCache(item.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Repeat options need a playlist to count as handled. The shuffle options change the mode but
     * leave handled false, so the base class also receives them. Refresh saves the scroll position
     * and expands the playlist again. Share builds a text message. Anything not handled here goes
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
            {
                savePosition();
                expandPlaylist();

                handled = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
            {
                String messageText = "";

                // The text from a loaded service track uses its title, unless the title is the "no
                // track" message, followed by the URI for a remote item. Without a service track,
                // the playlist's current item is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        messageText = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (messageText.length() > 0)
                            messageText += " ";
                        messageText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    messageText = buildTrackTitle(playlist.getCurrentItem());
                }

                // An empty message falls back to listening_to with the name of the theme colour.
                if (messageText.length() == 0)
                    messageText = getString(R.string.listening_to, ColorNames.getName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this to set the main audio layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * The broadcast manager is set first. Then the music-controls stub is inflated and the buttons
     * are wired, and the list is set up. Saved state is restored and the auto-play request is
     * decided. The playlist is then loaded through the manager, or built directly, unless the
     * manager is already busy loading or expanding. Finally the volume stream is chosen, the
     * banner shown and the theme colours applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio356446_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton bPrev = (ImageButton)findViewById(R.id.prev);
        if (bPrev != null)
            bPrev.setOnClickListener(this);

        ImageButton bNext = (ImageButton)findViewById(R.id.next);
        if (bNext != null)
            bNext.setOnClickListener(this);

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to the adapter's contents do not
        // change its own size.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ColorNames.getDefault(this);

        // Set when the track info dialog was showing or still being loaded
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Status Info Playlist
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            // Track Info
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status Info/Pemutar
            statusText = savedInstanceState.getString("StatusText");
            // The saved status line appears again before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            // Opsi Menu
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Jadwal pemutaran otomatis
        boolean openedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is requested only on a fresh launch that did not come from the
        // notification. For example, a restored activity or a notification tap never starts
        // playback by itself.
        autoPlayPending = savedInstanceState == null && !openedFromNotification;

        // When the manager is busy loading or expanding, no second request is sent. Its broadcast
        // delivers the playlist to PlaylistManagerReceiver once this activity has registered in
        // onStart.
        if (!Audio356446_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio356446_track_types, R.array.Audio356446_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Normally a stored playlist up to one day old is accepted. With track info
                // involved, 0 is passed as the age limit.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Without expansion, the playlist is built directly from the four resource arrays
                // with the stored modes. The list shows it at once, with no round trip through the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio356446/playlist_825796_417767_356446";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio356446_track_files, R.array.Audio356446_track_titles, R.array.Audio356446_track_descriptions, R.array.Audio356446_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        }
        else
        {
            // Only a fresh start computes these two flags. A restored activity keeps the values
            // read from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio356446_track_types, R.array.Audio356446_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The spinner is asked for again during an expansion. It appears once the menu exists.
            if (Audio356446_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();

        // The initial colours come from the toolbar theme. onToolbarSwatchReady may replace them
        // later with swatch colours.
        applyThemeColors(-1);
    }
}
