/*
 * Checks the share text of four screen activities, one run per screen. Each run builds a one-track
 * stream playlist with tags, puts it in a service instance, and binds that service for the screen.
 * It then long-presses the first row, picks the share entry from the dialog, and compares the text
 * of the started intent. Afterward the screen is torn down and then the service, and the looper is
 * idled.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * The screens whose share text names more than the title, each in its own order, then the link
 * (shared for a live stream too, though it can't be downloaded).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareTextTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The expected strings show each screen's tag order: Audio356428 gives album, genre, year;
        // Audio356444 gives artist, album, year; the other two give album, artist, year.
        return Arrays.asList(new Object[][]{{Audio356428.class, "Radio (Live, Pop, 1999) http://127.0.0.1/live"},
                                            {Audio356444.class, "Radio (DJ, Live, 1999) http://127.0.0.1/live"},
                                            {Audio356446.class, "Radio (Live, DJ, 1999) http://127.0.0.1/live"},
                                            {Audio356465.class, "Radio (Live, DJ, 1999) http://127.0.0.1/live"}});
    }

    private final Class<? extends AndromoActivity> screenClass;
    private final String expected;
    /**
     * JUnit creates a new instance for each run, so each screen gets its own created service.
     */
    private final ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
    private ActivityController<? extends AndromoActivity> screen;

    public ShareTextTest(Class<? extends AndromoActivity> screenClass, String expected) {
        this.screenClass = screenClass;
        this.expected = expected;
    }

    @After
    public void close() {
        // The screen is stopped before the service it is bound to is destroyed.
        screen.pause().stop().destroy();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharedRowNamesItsTagsThenTheLink() {
        // The playlist takes the screen's class name as its first argument; the single track is
        // typed "stream" and has an empty description.
        Playlist playlist = new Playlist.PlaylistExpander(screenClass.getName(), "Set")
                .addTracks(new String[]{"http://127.0.0.1/live"}, new String[]{"Radio"}, new String[]{""},
                           new String[]{"stream"}).build();
        playlist.getItem(0).artist = "DJ";
        playlist.getItem(0).album = "Live";
        playlist.getItem(0).genre = "Pop";
        playlist.getItem(0).year = "1999";
        service.get().setPlaylist(playlist);
        // Any bindService call for AudioService now receives this service's binder, so the screen
        // sees the playlist set above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.get().onBind(new Intent()));
        screen = Robolectric.buildActivity(screenClass, new Intent().putExtra("fromNotification", true)).setup();
        AndromoActivity activity = screen.get();
        // Idling delivers the service connection and the list update before the row is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The share entry is found by its title text, not by position, so other menu entries can
        // come before it.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_share)
                        .equals(String.valueOf(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // The expected text is passed through the listening_to string, so that template's wording
        // is not tied to this test.
        assertEquals(activity.getString(R.string.listening_to, expected),
                     shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
