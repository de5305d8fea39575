/*
 * Drives the ten playlist-manager IntentServices through Robolectric. Each call builds an action
 * intent under the manager's own prefix, runs it on the test thread and collects what the manager
 * broadcasts back through LocalBroadcastManager. The Manager table wraps each class's static
 * status reader and playlist accessors, whose names differ from class to class, so one loop can
 * treat them alike; PlaylistScreenTest reads the same table. Tests check the first broadcast's
 * action suffix and STATUS extra, the stored status, the playlist held in memory and the JSON file
 * left in the app's files directory.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share one prefix for every manager, unlike actions and broadcasts, whose prefix
     * holds the manager's name (see prefix).
     */
    private static final String EXTRA = "com.Velsabex.djmobilelegendterbaruoffline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by receivers registered in listen and cleared by handle before each intent runs;
     * receivers stay registered for the whole test.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    /** One of the ten managers, reached through its own static names; PlaylistScreenTest uses them too. */
    static class Manager {
        /**
         * type is the service class that gets started; status reads the stored PlaylistStatus
         * through a context; setPlaylist and getPlaylist reach the manager's static playlist.
         */
        final Class<? extends IntentService> type;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;

        Manager(Class<? extends IntentService> type, Function<ContextWrapper, PlaylistStatus> status,
                Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
            this.type = type;
            this.status = status;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
        }

        String name() {
            // Audio356428_PlaylistManager gives Audio356428, the same name that prefixes the
            // resource arrays, the file names and the screen class.
            return type.getSimpleName().replace("_PlaylistManager", "");
        }
    }

    /**
     * The status readers are not all named alike (loadStatus, readStatus, getStoredStatus), and
     * Audio356435 and Audio356444 use setLoadedPlaylist and getLoadedPlaylist; the method
     * references hide those differences.
     */
    static final Manager[] MANAGERS = {
        new Manager(Audio356428_PlaylistManager.class, Audio356428_PlaylistManager::loadStatus,
                    Audio356428_PlaylistManager::setCurrentPlaylist, Audio356428_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio356431_PlaylistManager.class, Audio356431_PlaylistManager::readStatus,
                    Audio356431_PlaylistManager::setCurrentPlaylist, Audio356431_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio356433_PlaylistManager.class, Audio356433_PlaylistManager::readStatus,
                    Audio356433_PlaylistManager::setCurrentPlaylist, Audio356433_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio356435_PlaylistManager.class, Audio356435_PlaylistManager::readStatus,
                    Audio356435_PlaylistManager::setLoadedPlaylist, Audio356435_PlaylistManager::getLoadedPlaylist),
        new Manager(Audio356437_PlaylistManager.class, Audio356437_PlaylistManager::readStatus,
                    Audio356437_PlaylistManager::setCurrentPlaylist, Audio356437_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio356444_PlaylistManager.class, Audio356444_PlaylistManager::readStatus,
                    Audio356444_PlaylistManager::setLoadedPlaylist, Audio356444_PlaylistManager::getLoadedPlaylist),
        new Manager(Audio356446_PlaylistManager.class, Audio356446_PlaylistManager::readStatus,
                    Audio356446_PlaylistManager::setCurrentPlaylist, Audio356446_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio356447_PlaylistManager.class, Audio356447_PlaylistManager::readStatus,
                    Audio356447_PlaylistManager::setCurrentPlaylist, Audio356447_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio356457_PlaylistManager.class, Audio356457_PlaylistManager::getStoredStatus,
                    Audio356457_PlaylistManager::setCurrentPlaylist, Audio356457_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio356465_PlaylistManager.class, Audio356465_PlaylistManager::readStatus,
                    Audio356465_PlaylistManager::setCurrentPlaylist, Audio356465_PlaylistManager::getCurrentPlaylist),
    };

    private String prefix(Manager manager) {
        // For Audio356428 this gives
        // "com.Velsabex.djmobilelegendterbaruoffline.Audio356428.PlaylistManager.". intent adds
        // "action.LOAD" and the like to it, and listen adds "broadcast.PLAYLIST_LOADED" and the
        // like.
        return "com.Velsabex.djmobilelegendterbaruoffline." + manager.name() + ".PlaylistManager.";
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Each receiver matches only its own manager's prefix, so receivers left from earlier
        // passes of the loop never add to a later manager's list.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // An intent matches only if every category it carries is in the filter, so broadcasts sent
        // with CATEGORY_DEFAULT, as PlaylistScreenTest sends one, need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(Manager manager, String action, String fileName) {
        // The explicit class sends the intent to that service; the action tells the manager which
        // job to run.
        Intent intent = new Intent(prefix(manager) + "action." + action, null, app, manager.type);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    /** Runs the intent as the manager's worker thread does and returns the broadcasts it sent. */
    private List<Intent> handle(Class<? extends IntentService> type, Intent intent, Intent cancelFirst) {
        // handleIntent calls onHandleIntent directly on this thread, so the job has finished when
        // it returns.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
        // A CANCEL passed first reaches the service through onStartCommand before the queued
        // intent is handled. This is how a cancel during loading is staged.
        if (cancelFirst != null) {
            controller.get().onStartCommand(cancelFirst, 0, 1);
        }
        // Cleared after create and after the cancel, so the returned list holds only the handled
        // intent's broadcasts.
        broadcasts.clear();
        controller.handleIntent();
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so receivers run
        // only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, because the next call to handle clears broadcasts.
        return new ArrayList<Intent>(broadcasts);
    }

    private Intent expandIntent(Manager manager, String fileName, int files, int titles, int descriptions, int types) {
        Intent expand = intent(manager, "EXPAND", fileName);
        expand.putExtra(EXTRA + "FILES_RES_ID", files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        // With saving on, one EXPAND is expected to send PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private Playlist unexpanded(String name) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // For "Audio356428", substring(5) drops "Audio", giving
        // "Audio356428/playlist_825796_417767_356428", the same key
        // loaderWritesAndReadsBackEveryField sets by hand.
        expander.storageKey = name + "/playlist_825796_417767_" + name.substring(5);
        // The EXPANDED broadcast must return this id as its PLAYLIST_ID extra.
        expander.playlistId = "com.Velsabex.djmobilelegendterbaruoffline." + name;
        return expander.build();
    }

    private int array(String name) {
        // getIdentifier returns 0 when no array has that name.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    private static String uris(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            // One "uri title" line per track lets two playlists be compared as strings, with the
            // whole list shown on failure.
            text.append(playlist.getUri(i)).append(' ').append(playlist.getItem(i).title).append('\n');
        }
        return text.toString();
    }

    private static void assertBroadcast(String action, PlaylistStatus status, List<Intent> sent) {
        // The greedy pattern strips everything through the last "broadcast.", so
        // ".../broadcast.PLAYLIST_LOADED" compares as "PLAYLIST_LOADED". get(0) throws when
        // nothing was sent.
        assertEquals(sent.toString(), action, sent.get(0).getAction().replaceAll(".*broadcast\\.", ""));
        if (status != null) {
            // STATUS carries the enum constant's name; a null status skips this check.
            assertEquals(status.name(), sent.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    /**
     * For each manager the steps build on each other in order. First comes a LOAD before any file
     * exists, then an EXPAND that saves the file. Next, that file is loaded with the in-memory
     * playlist cleared, and finally a LOAD is cancelled before it runs.
     */
    @Test
    public void everyManagerLoadsExpandsSavesAndCancels() {
        for (Manager manager : MANAGERS) {
            String name = manager.name();
            String fileName = name + "_playlist.json";
            listen(prefix(manager));

            assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, handle(manager.type, intent(manager, "LOAD", fileName), null));
            // The same status is also stored, so it can be read back after the broadcast.
            assertEquals(name, PlaylistStatus.NOT_FOUND, manager.status.apply(app));

            // The EXPAND intent carries no playlist, so an unexpanded one holding only its key and
            // id is put in the manager first.
            manager.setPlaylist.accept(unexpanded(name));
            List<Intent> sent = handle(manager.type, expandIntent(manager, fileName, array(name + "_track_files"),
                                       array(name + "_track_titles"), array(name + "_track_descriptions"), array(name + "_track_types")), null);
            assertBroadcast("PLAYLIST_EXPANDED", null, sent);
            assertEquals(name, "com.Velsabex.djmobilelegendterbaruoffline." + name, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // The second broadcast must be PLAYLIST_SAVED.
            assertBroadcast("PLAYLIST_SAVED", null, sent.subList(1, sent.size()));
            assertEquals(name, PlaylistStatus.SAVED, manager.status.apply(app));
            Playlist expanded = manager.getPlaylist.get();
            String[] files = app.getResources().getStringArray(array(name + "_track_files"));
            assertEquals(name, files.length, expanded.size());
            // The last track's uri must be the last entry of the files array, unchanged by
            // expansion.
            assertEquals(name, files[files.length - 1], expanded.getUri(files.length - 1));
            assertTrue(name, new File(app.getFilesDir(), fileName).exists());

            // Cleared so the tracks compared below can only have come from the saved file.
            manager.setPlaylist.accept(null);
            assertBroadcast("PLAYLIST_LOADED", null, handle(manager.type, intent(manager, "LOAD", fileName), null));
            assertEquals(name, uris(expanded), uris(manager.getPlaylist.get()));
            // FRESH, since the file was written moments before and no MAX_AGE extra is given.
            assertEquals(name, PlaylistStatus.FRESH, manager.status.apply(app));

            // The CANCEL goes first, so this LOAD must end as an ERROR broadcast carrying
            // CANCELLED_LOADING.
            assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING,
                            handle(manager.type, intent(manager, "LOAD", fileName), intent(manager, "CANCEL", null)));
            assertEquals(name, PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));
        }
    }

    /**
     * Saves a playlist with every settable field filled and checks the loaded copy field by field.
     * This includes one per-track field set after build.
     */
    @Test
    public void loaderWritesAndReadsBackEveryField() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Audio356428/playlist_825796_417767_356428";
        expander.playlistId = "id";
        expander.title = "Title";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.author = "Author";
        expander.copyright = "(c)";
        expander.withResources(app, R.array.Audio356428_track_files, R.array.Audio356428_track_titles,
                               R.array.Audio356428_track_descriptions, R.array.Audio356428_track_types);
        Playlist playlist = expander.build();
        // Set after build, so the save must write per-track fields from the items themselves, not
        // only from the resource arrays.
        playlist.getItem(0).artist = "Artist";
        new Playlist.PlaylistLoader(playlist).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist copy = loader.buildPlaylist(app);
        // The folder is expected to read back as Audio356428, the part of storageKey before the
        // slash. Item 0 must come back as an asset track, and item 2's description must come from
        // the descriptions array.
        assertEquals("id|Title|Audio356428|ALL_TRACKS|SHUFFLE|Author|(c)|Artist|ASSET|Placeholder tone 3 of playlist 1",
                     copy.id + "|" + copy.title + "|" + copy.folder + "|" + copy.repeatMode + "|" + copy.shuffleMode + "|"
                     + copy.author + "|" + copy.copyright + "|" + copy.getItem(0).artist + "|" + copy.getItem(0).source
                     + "|" + copy.getItem(2).description);
        assertEquals(uris(playlist), uris(copy));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleUnlessAnyAgeIsAccepted() throws Exception {
        Manager manager = MANAGERS[0];
        listen(prefix(manager));
        new Playlist.PlaylistLoader(unexpanded("Audio356428")).save(app, "old.json");
        // Two days back: 2 * 24 * 60 * 60 * 1000 = 172800000 ms, and the L on the last factor
        // makes the product a long.
        new File(app.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);

        // With no MAX_AGE extra, a two-day-old file is refused as STALE.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, handle(manager.type, intent(manager, "LOAD", "old.json"), null));
        Intent anyAge = intent(manager, "LOAD", "old.json");
        // A max age of 0 is taken as accepting any age, so the same file loads.
        anyAge.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertBroadcast("PLAYLIST_LOADED", null, handle(manager.type, anyAge, null));
    }

    /** A manager whose four track arrays are given here, one per resource id 1..4. */
    public static class FeedManager extends Audio356428_PlaylistManager {
        static String[][] arrays;

        /**
         * Only getStringArray is replaced; every other lookup goes to a Resources built from the
         * service's own assets, metrics and configuration.
         */
        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Ids 1..4 map to arrays[0..3], and any other id is out of range. The static
                    // arrays must be set before the service is handled.
                    return arrays[id - 1];
                }
            };
        }
    }

    @Test
    public void anRssEntryExpandsIntoTheEntriesOfItsM3uListBesideAPlayableAssetAndAnUnreachableOneFails() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The list holds an EXTINF line giving a title for an absolute URL, a blank line, a
            // comment and a bare relative name.
            byte[] body = "#EXTM3U\n#EXTINF:61,First song\nhttp://127.0.0.1/first.mp3\n\n# comment\nsecond.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
        // Binding a port and closing it leaves an address on which nothing listens, as long as no
        // other socket takes it meanwhile.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/list.m3u";
        closed.close();
        Manager manager = MANAGERS[0];
        listen(prefix(manager));
        try {
            // The four arrays are files, titles, descriptions and types; the second track is typed
            // rss and points at the feed.
            FeedManager.arrays = new String[][] {{"track1.wav", feed}, {"Tone", "Feed"}, {"A tone", "A feed"}, {"asset", "rss"}};
            manager.setPlaylist.accept(unexpanded("Audio356428"));
            // Ids 1..4 select FeedManager's four arrays.
            assertBroadcast("PLAYLIST_EXPANDED", null, handle(FeedManager.class, expandIntent(manager, "feed.json", 1, 2, 3, 4), null));
            Playlist expanded = manager.getPlaylist.get();
            // The asset track stays first, and the EXTINF entry takes its own title. The relative
            // entry resolves against the feed URL and, lacking a title, takes the rss entry's
            // "Feed". The blank and comment lines give no tracks.
            assertEquals("track1.wav Tone\nhttp://127.0.0.1/first.mp3 First song\n" + feed.replace("list.m3u", "second.mp3") + " Feed\n",
                         uris(expanded));
            // Entries taken from the feed are URL tracks.
            assertEquals(AudioItem.Source.URL, expanded.getItem(2).source);

            // PM28 copies no folder; the expanded playlist still finds its screen's asset.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            // With every source reported as 1000 ms long, the expanded playlist goes to a new
            // AudioService, and playing track 0, the asset, must succeed.
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            service.setPlaylist(expanded);
            service.onStartCommand(new Intent(service.getPlayAction())
                    .putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TRACK_INDEX", 0), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(service.isPlaying());

            // The same arrays with the feed entry swapped for the closed port, so fetching the
            // list fails and EXPAND must end as ERROR_EXPANDING.
            FeedManager.arrays[0][1] = unreachable;
            assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, handle(FeedManager.class, expandIntent(manager, "feed.json", 1, 2, 3, 4), null));
        } finally {
            // Runs even when an assertion fails, so the server's port is always released.
            server.stop(0);
        }
    }
}
