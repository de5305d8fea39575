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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Rules only this screen has.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio356428Test {

    private final ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
    private ActivityController<Audio356428> screen;

    @After
    public void close() {
        screen.pause().stop().destroy();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharedRowNamesAlbumGenreAndYearThenTheLink() {
        Playlist playlist = new Playlist.PlaylistExpander(Audio356428.class.getName(), "Set")
                .addTracks(new String[]{"http://127.0.0.1/intro.mp3"}, new String[]{"Intro"}, new String[]{""},
                           new String[]{"url"}).build();
        playlist.getItem(0).album = "Live";
        playlist.getItem(0).genre = "Pop";
        playlist.getItem(0).year = "1999";
        service.get().setPlaylist(playlist);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.get().onBind(new Intent()));
        screen = Robolectric.buildActivity(Audio356428.class, new Intent().putExtra("fromNotification", true)).setup();
        Audio356428 activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();

        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_share)
                        .equals(String.valueOf(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        assertEquals(activity.getString(R.string.listening_to, "Intro (Live, Pop, 1999) http://127.0.0.1/intro.mp3"),
                     shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
