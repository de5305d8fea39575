/*
 * Launches MainActivity through Robolectric and checks that its first content child is a list of
 * ten rows titled "DJ Playlist 1" to "DJ Playlist 10", printing each row.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, from its launcher activity, and prints the playlists it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is taken to be the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
            // Row i has the title number i + 1.
            assertEquals("DJ Playlist " + (i + 1), list.getItemAtPosition(i));
        }
        assertEquals(10, list.getCount());
    }
}
