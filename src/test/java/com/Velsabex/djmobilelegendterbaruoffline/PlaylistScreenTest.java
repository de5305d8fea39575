/*
 * Runs every playlist screen activity under Robolectric as a user would, against one real
 * AudioService whose binder is registered with the app, so the screen and the test share it.
 * Robolectric only records the service intents a screen starts. deliver() therefore feeds those
 * meant for AudioService to service.onStartCommand and idles the main looper, and each helper that
 * acts on the screen ends with it. setUp makes media players report 1500 ms tracks and gives asset
 * sources keys that metadata can be attached to. Each test picks an opening intent, drives rows,
 * buttons, menus and dialogs, then checks the service and the views.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * The jobs every playlist screen does, run as a user would on each screen of the list. A screen
 * joins by adding its class to screens(); its arrays, title and asset folder are found by its name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio356428.class}, {Audio356431.class}, {Audio356433.class},
                                            {Audio356435.class}, {Audio356437.class}, {Audio356444.class},
                                            {Audio356446.class}, {Audio356447.class}, {Audio356457.class},
                                            {Audio356465.class}});
    }

    /**
     * screen is fixed for a run, serviceController and service are replaced by newService, and
     * controller stays null while no screen is open.
     */
    private final Class<? extends AndromoActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;

    public PlaylistScreenTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // Asset file descriptors become "asset@" plus their start offset.
        // trackInfoShowsTheFilesTagsAndDescription can then rebuild the same key from the asset
        // and attach metadata to it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports 1500 ms with no delay, so the seek bar's max is 1500 and the total
        // time reads 0:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        newService();
    }

    // Closes the screen and the service, so that nothing of theirs outlives the test.
    @After
    public void tearDown() {
        // Lifecycle calls go in order. Clearing controller means a second tearDown, from
        // newService and then @After, does not destroy the screen twice.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        // Always set, because setUp calls newService.
        serviceController.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A fresh AudioService that the screens bind to.
    private void newService() {
        // Called mid-test, this first closes the open screen and the old service, so a screen must
        // be opened again afterwards.
        if (serviceController != null) {
            tearDown();
        }
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        // Binding to AudioService now yields this instance's binder, so the screen and the test
        // act on the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                                                                 service.onBind(new Intent()));
    }

    private String[] array(String suffix) {
        // For Audio356428 and "_track_titles" this reads the array named Audio356428_track_titles.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(screen.getSimpleName() + suffix, "array", app.getPackageName()));
    }

    private Intent intent() {
        return new Intent(app, screen);
    }

    private void open(Intent intent) {
        // setup takes the screen through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        deliver();
    }

    // Hands the intents the screen started to the audio service, as Android would.
    private void deliver() {
        // Idling first lets posted work start its services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Only AudioService intents are handed on. The loop stops at the first other service,
        // which stays queued for the test, as the SetRingtoneService request does.
        while ((next = shadowOf(app).peekNextStartedService()) != null
               && AudioService.class.getName().equals(next.getComponent().getClassName())) {
            // Each onStartCommand may start more intents, so the looper is idled and the queue
            // checked again.
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 tries 10 ms apart, about five seconds, idling the main looper each time so
        // results posted from other threads get applied.
        for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when the condition never held within the tries.
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Works only for rows the RecyclerView has laid out; for any other position the holder is
        // null and this throws.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String currentTitle() {
        // Read from the service, not from the screen, so it shows what actually plays.
        return service.getCurrentItem().title;
    }

    private Menu optionsMenu() {
        // A fresh menu on each call, prepared by the activity, so its checked states show the
        // screen's state at that moment.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        deliver();
    }

    // Long-presses the row and picks the context-menu entry with that title.
    private void contextMenu(int position, int titleRes) {
        // The long press shows the context menu as an AlertDialog whose list items are MenuItems,
        // matched here by their title text.
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(titleRes).equals(String.valueOf(((MenuItem) list.getItemAtPosition(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + app.getString(titleRes));
    }

    // The progress dialog, then the track-info dialog.
    private View trackInfo() throws InterruptedException {
        // The progress dialog must already be among those shown; the info dialog appears only
        // after work the test has to wait for.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Presses the positive button of the latest dialog, which must be a support AlertDialog.
     */
    private void positive() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The launcher row at the screen's SCREENS index must open it with the same title, one list
     * row per track, all player controls and the first track playing. Then an AutoPlayTrack extra
     * picks the last track, and fromNotification opens without playing.
     */
    @Test
    public void opensFromTheLauncherWithItsRowsAndControlsAndPlaysTheFirstTrack() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // indexOf gives -1 if the screen's simple name is not in SCREENS.
        int position = Arrays.asList(MainActivity.SCREENS).indexOf(screen.getSimpleName());
        screens.performItemClick(null, position, position);
        // The intent the launcher started opens the screen, as a tap on the device would.
        open(shadowOf(launcher).getNextStartedActivity());
        assertEquals(screens.getItemAtPosition(position), activity.getSupportActionBar().getTitle());
        String[] titles = array("_track_titles");
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], text(row(1), R.id.list_item_title));
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.indicator_shuffle,
                                R.id.indicator_repeat, R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(titles[0], currentTitle());
        assertTrue(service.isPlaying());

        // Each further case needs a stopped service and no open screen, so a new service comes
        // first.
        newService();
        open(intent().putExtra("AutoPlayTrack", titles.length - 1));
        assertEquals(titles[titles.length - 1], currentTitle());
        newService();
        open(intent().putExtra("fromNotification", true));
        assertTrue(service.isStopped());
    }

    // A fresh start while the manager still loads: the playlist arrives after the service has bound.
    @Test
    public void aFreshStartWhileTheManagerLoadsPlaysTheFirstTrackOnceThePlaylistArrives() {
        // The screen's class name plus ".PlaylistManager" names both the manager's preferences and
        // its broadcast prefix. Storing LOADING there leaves the screen with no playlist yet.
        String manager = screen.getName() + ".PlaylistManager";
        app.getSharedPreferences(manager, 0).edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        open(intent());
        // Nothing plays while the manager is still loading.
        assertTrue(service.isStopped());
        // Built from the screen's own four arrays, with its full class name and "List" passed to
        // the expander.
        Playlist loaded = new Playlist.PlaylistExpander(screen.getName(), "List").addTracks(array("_track_files"),
                array("_track_titles"), array("_track_descriptions"), array("_track_types")).build();
        for (PlaylistManagerTest.Manager each : PlaylistManagerTest.MANAGERS) {
            // Only the manager whose name equals the screen's simple name gets the playlist.
            if (each.name().equals(screen.getSimpleName())) {
                each.setPlaylist.accept(loaded);
            }
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(manager + ".broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        deliver();
        assertEquals(array("_track_titles")[0], currentTitle());
        assertTrue(service.isPlaying());
    }

    /**
     * Opened without playing, then row 1 is tapped. The service must play it, the title and times
     * must follow, and only row 1 may show the playing mark.
     */
    @Test
    public void tappingARowPlaysItAndTheScreenFollows() {
        open(intent().putExtra("fromNotification", true));
        row(1).performClick();
        deliver();
        String title = array("_track_titles")[1];
        assertEquals(title, currentTitle());
        assertEquals(title, text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(1500, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // 1500 ms shows as 0:01, counting whole seconds only.
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.list_item_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.list_item_playing).getVisibility());
    }

    /**
     * Closing the screen leaves the service running, so reopening with no extras must not go back
     * to track 0.
     */
    @Test
    public void openingTheScreenAgainWhileItPlaysKeepsTheTrack() {
        open(intent());
        row(1).performClick();
        deliver();
        controller.pause().stop().destroy();
        open(intent());
        assertEquals(array("_track_titles")[1], currentTitle());
        assertTrue(service.isPlaying());
    }

    /**
     * Each control must reach the service. Pause shows the play button and play hides it, next and
     * prev move one track, and a user seek moves the position.
     */
    @Test
    public void controlsPlayPauseSkipAndSeekOnTheService() {
        open(intent());
        String[] titles = array("_track_titles");
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(titles[1], currentTitle());
        click(R.id.prev);
        assertEquals(titles[0], currentTitle());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Called as a user change with 1200, which the service must take as its position and the
        // screen must show as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, service.getPosition());
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    /**
     * Shuffle and repeat set through the indicators must show as checked in the options menu. The
     * menu then changes both, and that choice must survive a recreation of the screen.
     */
    @Test
    public void shuffleAndRepeatByIndicatorsAndMenusAreKeptAfterRecreation() {
        open(intent().putExtra("fromNotification", true));
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The indicator's tint in sequential mode, used later to see it change and then return.
        Object sequentialTint = shuffle.getColorFilter();
        int last = array("_track_titles").length - 1;
        row(last).performClick();
        deliver();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Turning shuffle on changes the indicator's color filter.
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        // The rows keep their tracks; the track playing when shuffled leads the playing order.
        String tapped = text(row(last), R.id.list_item_title);
        row(last).performClick();
        deliver();
        assertEquals(tapped, currentTitle());
        // Under shuffle, next must leave the tapped track.
        click(R.id.next);
        assertNotEquals(tapped, currentTitle());
        // One press of the repeat indicator must give ONE_TRACK and the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                     shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_all);

        // recreate destroys and rebuilds the activity, so the new instance must be fetched and its
        // service intents delivered.
        controller.recreate();
        activity = controller.get();
        deliver();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(sequentialTint, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // From ALL_TRACKS, one press of the indicator turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The info for an asset track must show the title from the titles array, artist and album from
     * the file's metadata, and the description. The year and stream sections stay hidden.
     */
    @Test
    public void trackInfoShowsTheFilesTagsAndDescription() throws Exception {
        open(intent().putExtra("fromNotification", true));
        // Asset files sit in a folder named after the screen class.
        String file = screen.getSimpleName() + "/" + array("_track_files")[1];
        // Same "asset@offset" form the setUp transform produces, so the metadata added below is
        // found when the screen opens this file.
        DataSource asset = DataSource.toDataSource("asset@" + app.getAssets().openFd(file).getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        contextMenu(1, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals(array("_track_titles")[1], text(info, R.id.title_text));
        assertEquals("The Artist", text(info, R.id.artist_text));
        assertEquals("The Album", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(array("_track_descriptions")[1], text(info, R.id.description_text));
    }

    /**
     * A stream track backed by a local HTTP server. Its info is expected to fetch /7.html beside
     * the station URL and to show the listener counts and song title found there.
     */
    @Test
    public void trackInfoOfALiveStreamShowsItsListenerStats() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Only the fields the assertions use matter: 3 and 5 as the listener counts and the
            // last field as the song.
            byte[] body = "<html><body>3,1,9,100,5,128,Night Show</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String station = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // The one-track playlist is set before the screen opens, typed stream and with an
            // empty description.
            service.setPlaylist(new Playlist.PlaylistExpander(screen.getName(), "Radio")
                    .addTracks(new String[]{station}, new String[]{"Radio"}, new String[]{""}, new String[]{"stream"})
                    .build());
            open(intent().putExtra("fromNotification", true));
            contextMenu(0, R.string.audio_context_menu_track_info);
            View info = trackInfo();
            // The title joins station name and song with a blank line, using the platform line
            // separator.
            String nl = System.getProperty("line.separator");
            assertEquals("Radio" + nl + nl + "Night Show", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 3, 5)));
            // An empty description hides the description section.
            assertEquals(View.GONE, info.findViewById(R.id.description_heading).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Setting a notification sound must pass two gates. WRITE_SETTINGS is refused first, so after
     * a dialog the screen opens the system settings page. Then a storage rationale dialog and the
     * runtime request follow, and once both are granted SetRingtoneService sets the sound.
     */
    @Test
    public void setAsNotificationSoundGoesThroughBothPermissionsAndSetsTheSound() throws Exception {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                                 AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Storage is mounted here, so the storage check that fails in
        // stopGoToCurrentTrackAndACheckedCaseSayWhatTheyDo passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(intent().putExtra("fromNotification", true));
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        // Confirming the first dialog must open the write-settings page for a result.
        positive();
        Intent writeSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        // Allowed before the result comes back, so the screen finds the setting granted when it
        // checks again.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                                 AppOpsManager.MODE_ALLOWED);
        // Result code 0 and no data; the screen must then move on to the storage permission.
        shadowOf(activity).receiveResult(writeSettings, 0, null);
        // The second dialog is the rationale, shown because shouldShowRequestPermissionRationale
        // was set true.
        positive();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                     shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // deliver left this request queued, since it is not for AudioService.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        // Handled directly on this thread rather than through the service's own queue.
        Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        String file = screen.getSimpleName() + "/" + array("_track_files")[1];
        // The notification sound must hold as many bytes as row 1's asset file.
        assertEquals(app.getAssets().openFd(file).getLength(), app.getContentResolver().openInputStream(sound).available());
    }

    /**
     * Sharing from row 1's context menu must send that row's title. The options-menu share must
     * send the track now playing, which is track 0 from auto-play.
     */
    @Test
    public void shareFromTheRowAndTheOptionsMenuSendsWhatIsPlaying() {
        open(intent());
        String[] titles = array("_track_titles");
        contextMenu(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, titles[1]), shared.getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles[0]),
                     shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Stop must halt playback, and going to the current track with none must show a toast. With
     * the permission granted but storage unmounted, asking for an alarm sound must name the
     * failure.
     */
    @Test
    public void stopGoToCurrentTrackAndACheckedCaseSayWhatTheyDo() {
        open(intent());
        assertTrue(service.isPlaying());
        option(R.id.stop);
        assertTrue(service.isStopped());
        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The permission is granted first, so the storage check is the one that fails.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                     ShadowToast.getTextOfLatestToast());
    }

    /**
     * Up, given as android.R.id.home, must start MainActivity and finish the screen.
     */
    @Test
    public void upReturnsToTheLauncher() {
        open(intent().putExtra("fromNotification", true));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
