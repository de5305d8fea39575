/*
 * Checks Playlist against the app's Audio356428 resource arrays, which hold three tracks. The
 * private build method creates a fresh list for each case, with no current track. The cases cover
 * building the list, stepping through it under each repeat mode and in shuffled order, detecting
 * an rss track, and passing an AudioItem through a Parcel.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application supplies the real resources, so R.array ids resolve to the app's
     * own arrays.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist build() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The test expects folder to come from the part of this key before the slash, which is
        // Audio356428.
        expander.storageKey = "Audio356428/playlist_825796_417767_356428";
        expander.playlistId = "com.Velsabex.djmobilelegendterbaruoffline.Audio356428";
        expander.withResources(context, R.array.Audio356428_track_files, R.array.Audio356428_track_titles,
                               R.array.Audio356428_track_descriptions, R.array.Audio356428_track_types);
        return expander.build();
    }

    @Test
    public void expanderBuildsTheTracksOfTheArraysInTheStorageKeysFolder() {
        Playlist playlist = build();
        assertEquals(3, playlist.size());
        assertEquals("Audio356428", playlist.folder);
        assertEquals("com.Velsabex.djmobilelegendterbaruoffline.Audio356428", playlist.id);
        // A new list has no current track, so the first advance lands on index 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals("track2.wav", playlist.getUri(1));
        assertEquals("Tone 1.2", playlist.getItem(1).title);
        // The arrays give track2.wav the asset type, so getUri(1) returns the bare file name
        // rather than a URL.
        assertTrue(playlist.getItem(1).isAsset());
        assertEquals(1, playlist.indexOf("track2.wav"));
    }

    @Test
    public void advanceAndPreviousWrapAtTheEndsOnlyUnderAllTracks() {
        // Each mode gets a fresh list, so one mode's index cannot carry over into the next.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = build();
            playlist.repeatMode = mode;
            boolean wraps = (mode == Playlist.RepeatMode.ALL_TRACKS);

            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(0, playlist.getCurrentIndex());
            playlist.previous();
            // With three tracks, stepping back from index 0 wraps to 2 under ALL_TRACKS, and under
            // any other mode it stays at 0.
            assertEquals(mode.name(), wraps ? 2 : 0, playlist.getCurrentIndex());

            playlist.setCurrentIndex(2);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            // Advancing past index 2 wraps to 0 only under ALL_TRACKS.
            assertEquals(mode.name(), wraps ? 0 : 2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(1);
            playlist.previous();
            // A step back from the middle is the same in every mode.
            assertEquals(0, playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndThenPlaysEveryOtherOnce() {
        Playlist playlist = build();
        AudioItem current = playlist.getItem(1);
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Shuffling does not move tracks in the list, because index 1 still holds the same object;
        // the current track leads the shuffled order.
        assertSame(current, playlist.getItem(1));
        assertEquals(1, playlist.getCurrentIndex());
        Set<String> played = new HashSet<String>();
        played.add(playlist.getCurrentItem().uri);
        // Two advances (size minus one) must reach both other tracks, so the set ends with all
        // three uris.
        for (int i = 1; i < playlist.size(); i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentItem().uri);
        }
        assertEquals(3, played.size());
        int end = playlist.getCurrentIndex();
        // With the repeat mode left as build sets it, an advance at the end of the shuffled order
        // keeps the index.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(end, playlist.getCurrentIndex());
        // Two steps back retrace the shuffled order to the track it started from.
        for (int i = 1; i < playlist.size(); i++) {
            playlist.previous();
        }
        assertEquals(1, playlist.getCurrentIndex());

        // SEQUENTIAL follows list order again: before track 1, which leads the shuffled order.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void onlyAnRssTrackMakesAPlaylistExpandable() {
        assertFalse(Playlist.isExpandable(context, R.array.Audio356428_track_types, R.array.Audio356428_track_files));
        final Resources base = context.getResources();
        // Every getStringArray call on this wrapper returns the same three strings, so the types
        // and the files lookups both see a list with "rss" in it.
        Context withFeed = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                // The new Resources reuses the base assets, metrics and configuration, so only the
                // string arrays differ.
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return new String[] {"asset", "stream", "rss"};
                    }
                };
            }
        };
        assertTrue(Playlist.isExpandable(withFeed, R.array.Audio356428_track_types, R.array.Audio356428_track_files));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Title", "About", AudioItem.Source.STREAM);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2020";
        item.genre = "Genre";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Writing leaves the position at the end of the data, so it must be reset to zero before
        // reading.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        // The copy must be a new object that still matches by isSameAs.
        assertNotSame(item, copy);
        assertTrue(copy.isSameAs(item));
        // All fields are joined into one string, so a single failure shows every field that
        // differs.
        assertEquals("Title|About|Artist|Album|2020|Genre|STREAM",
                     copy.title + "|" + copy.description + "|" + copy.artist + "|" + copy.album + "|"
                     + copy.year + "|" + copy.genre + "|" + copy.source);
    }
}
