/*
 * Runs AudioService on Robolectric's fake clock and shadow MediaPlayer. Each track takes 10 ms to
 * prepare and lasts 1000 ms, so runFor steps through preparation and track ends. Tests bind the
 * service as the screens do and send commands through onStartCommand. They check state through
 * broadcasts, getters and the players created. Covered are play, pause, seek, next and previous,
 * stop, the repeat and shuffle modes, failed tracks, and waiting for another playlist to load.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.Velsabex.djmobilelegendterbaruoffline.";
    /**
     * Action and broadcast prefix of the Audio356431 playlist manager.
     */
    private static final String PM31 = P + "Audio356431.PlaylistManager.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast received, in order; last() searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Every MediaPlayer the service creates, so tests can count players and read their data
     * sources.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // An asset fd is told apart by its offset in the app's assets; every track lasts 1 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo(1000, 10) gives each source a 1000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Playlist playlist(String nn, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The storage key and id follow the "Audio3564" + nn form the screens use, for example
        // "Audio356428".
        expander.storageKey = "Audio3564" + nn + "/playlist_825796_417767_3564" + nn;
        expander.playlistId = P + "Audio3564" + nn;
        return expander.withResources(context, files, titles, descriptions, types).build();
    }

    private Playlist playlist28() {
        return playlist("28", R.array.Audio356428_track_files, R.array.Audio356428_track_titles,
                R.array.Audio356428_track_descriptions, R.array.Audio356428_track_types);
    }

    // Creates and binds the service the way the screens do, and hands it the playlist.
    private AudioService bind(Playlist playlist) {
        Intent intent = new Intent(P + "audio.action.START", null, context, AudioService.class);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, intent).create().get();
        // onBind returns a ServiceBinder. created is still held locally, so the weak reference
        // cannot be empty here.
        AudioService service = (AudioService) ((ServiceBinder) created.onBind(intent)).serviceRef.get();
        service.setPlaylist(playlist);
        // Starts at index 0 with autoplay off, so nothing plays until a PLAY command arrives.
        service.startIndex = 0;
        service.setAutoPlay(false);
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // -1 is passed when the action does not need a track index.
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
    }

    private void runFor(long millis) {
        // Moves the main looper's fake clock forward and runs everything due, which is how
        // playback time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String last(String broadcast, String extra) {
        // Idles first so pending broadcasts are recorded. A missing extra comes back as the string
        // "null", and no matching broadcast gives null.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + broadcast).equals(broadcasts.get(i).getAction())) {
                return String.valueOf(broadcasts.get(i).getExtras().get(P + "extra." + extra));
            }
        }
        return null;
    }

    private DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
            // Builds the same "asset@offset" key the setUp transform produces, so data sources
            // compare equal by offset.
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    @Test
    public void playsPausesSeeksSkipsStopsAndAdvancesPerRepeatAndShuffle() throws IOException {
        Playlist playlist = playlist28();
        AudioService service = bind(playlist);
        assertTrue(service.isStopped());
        assertTrue(players.isEmpty());

        // Index 1 is the second track, "Tone 1.2". The state is Preparing until the 10 ms delay
        // passes.
        send(service, service.getPlayAction(), 1);
        assertEquals("Preparing", last("STATE_CHANGED", "STATE"));
        runFor(10);
        assertTrue(service.isPlaying());
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals("Tone 1.2", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Tone 1.2", service.getTrackTitle());
        assertEquals(asset("Audio356428/track2.wav"), shadowOf(players.get(0)).getDataSource());
        assertNotEquals(asset("Audio356428/track1.wav"), asset("Audio356428/track2.wav"));
        assertEquals(1000, service.getDuration());
        // Playback runs in the foreground with the audio_playback notification channel.
        assertEquals(R.id.audio_player_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("audio_playback", shadowOf(service).getLastForegroundNotification().getChannelId());

        // 300 ms of playback, then pause. The position must stay at 300 during the next 2000 ms.
        runFor(300);
        send(service, service.getPauseAction(), -1);
        assertEquals("Paused", last("STATE_CHANGED", "STATE"));
        runFor(2000);
        assertEquals(300, service.getPosition());
        // Seeking while paused broadcasts the new position.
        service.seekTo(600);
        assertEquals("600", last("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(600, service.getPosition());
        // Playing the same index again resumes the existing player; no second player is created.
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, players.size());

        // Moving to another track creates a second player, loaded with track3.
        send(service, service.getNextAction(), -1);
        runFor(10);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(asset("Audio356428/track3.wav"), shadowOf(players.get(1)).getDataSource());
        send(service, service.getPrevAction(), -1);
        runFor(10);
        assertEquals("Tone 1.2", service.getCurrentItem().title);

        // Repeat off: the end of track 2 plays track 3, the end of track 3 stops.
        runFor(1000);
        // 1000 ms ends track 2 and 10 ms prepares track 3.
        runFor(10);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Track 3 is the last one, so its end stops playback and the index stays at 2.
        runFor(1000);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 2);
        // 10 ms to prepare plus 1000 ms of play ends track 3. ALL_TRACKS wraps to index 0, and the
        // next 10 ms prepares it.
        runFor(1010);
        runFor(10);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 0 when it ends.
        runFor(1000);
        runFor(10);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffled, the last track leads; each end plays another track until the order's last stops.
        send(service, service.getPlayAction(), 2);
        runFor(10);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<String> played = new HashSet<String>();
        played.add(service.getCurrentItem().uri);
        // playlist.size() - 1 further track ends, each followed by 10 ms of preparation. Three
        // distinct uris means no track repeated.
        for (int i = 1; i < playlist.size(); i++) {
            runFor(1000);
            runFor(10);
            assertTrue(service.isPlaying());
            played.add(service.getCurrentItem().uri);
        }
        assertEquals(3, played.size());
        // The end of the shuffled order's last track stops playback with repeat off.
        runFor(1000);
        assertTrue(service.isStopped());

        send(service, service.getStopAction(), -1);
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        assertFalse(service.hasTrack());
        // Stopping clears the track: position -1, the no_track title, and the foreground state
        // ended.
        assertEquals(-1, service.getPosition());
        assertEquals(context.getString(R.string.no_track), service.getTrackTitle());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        Playlist playlist = playlist28();
        // With the folder set to "Missing", playing index 1 stops at once with an error naming the
        // track.
        playlist.folder = "Missing";
        AudioService service = bind(playlist);

        send(service, service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tone 1.2", last("ERROR", "ERROR_MESSAGE"));

        playlist.folder = "Audio356428";
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 10);
            // The second attempt prepares and plays, then fails 500 ms in.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        broadcasts.clear();
        send(service, service.getPlayAction(), 0);
        runFor(10);
        assertTrue(service.isPlaying());
        runFor(500);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tone 1.1", last("ERROR", "ERROR_MESSAGE"));
        // The failed track stays current.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItAndWaitsForIt() {
        Playlist playlist31 = playlist("31", R.array.Audio356431_track_files, R.array.Audio356431_track_titles,
                R.array.Audio356431_track_descriptions, R.array.Audio356431_track_types);
        AudioService service = bind(playlist28());

        // A PLAY for a playlist the service does not hold starts its manager's LOAD intent.
        // Nothing plays yet.
        sendPlayOf31(service);
        Intent load = shadowOf(context).getNextStartedService();
        assertEquals(PM31 + "action.LOAD", load.getAction());
        assertTrue(players.isEmpty());
        // A loaded playlist with a different id is ignored while waiting.
        AudioService.onPlaylistLoaded(playlist28());
        runFor(0);
        assertTrue(players.isEmpty());
        // The awaited playlist is adopted and its index 1 ("Tone 2.2") plays.
        AudioService.onPlaylistLoaded(playlist31);
        runFor(10);
        assertSame(playlist31, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Tone 2.2", service.getTrackTitle());

        // The manager reports that it could not load the playlist: the service gives up waiting.
        service.setPlaylist(playlist28());
        sendPlayOf31(service);
        // The manager's PLAYLIST_NOT_LOADED broadcast needs the default category to match the
        // service's filter.
        Intent notLoaded = new Intent(PM31 + "broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(notLoaded);
        runFor(0);
        assertEquals(context.getString(R.string.error_no_playlist), last("ERROR", "ERROR_MESSAGE"));
        // After giving up, a late load of playlist 31 no longer replaces the current playlist.
        AudioService.onPlaylistLoaded(playlist31);
        runFor(10);
        assertEquals(P + "Audio356428", service.getPlaylist().id);
    }

    /**
     * A PLAY of index 1 in playlist Audio356431, carrying the manager prefix and a PendingIntent
     * that starts the manager's LOAD.
     */
    private void sendPlayOf31(AudioService service) {
        Intent intent = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        intent.putExtra(P + "extra.PLAYLIST_ID", P + "Audio356431");
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", PM31);
        // Addressed by class name to Audio356431_PlaylistManager, so the intent can be built
        // without a compile-time reference to that class.
        Intent load = new Intent(PM31 + "action.LOAD").setClassName(context, P + "Audio356431_PlaylistManager");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), load, 0));
        service.onStartCommand(intent, 0, 1);
    }
}
