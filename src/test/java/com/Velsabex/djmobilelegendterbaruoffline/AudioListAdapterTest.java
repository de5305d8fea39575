/*
 * Fills a RecyclerView from the Audio356428 resource playlist through AudioListAdapter. It lays
 * the list out and checks the rows. Each row shows its track's title, and only the row at the
 * playlist's current index shows the playing indicator. A row click reports its position to the
 * listener.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void onlyTheCurrentItemsRowShowsItIsPlaying() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistExpander(context)
                .withResources(context, R.array.Audio356428_track_files, R.array.Audio356428_track_titles,
                               R.array.Audio356428_track_descriptions, R.array.Audio356428_track_types)
                .build();
        // One-element array so the anonymous listener can write to it; -1 means no click yet.
        final int[] clicked = {-1};
        AudioListAdapter adapter = new AudioListAdapter(context, new AudioListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked[0] = position;
            }
        }, new AudioListAdapter.OnContextMenuCreateListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
            }
        }, playlist, R.layout.audio_list_row_audio356428);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);

        // Checks two different current indexes, so a stale indicator on the previous row would
        // fail.
        for (int current : new int[]{1, 2}) {
            playlist.setCurrentIndex(current);
            // Rebinds all rows after the current index changes.
            adapter.notifyDataSetChanged();
            // 480 x 2000 px fits all three rows, so each is laid out and can be read with
            // getChildAt.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                         View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            assertEquals(3, list.getChildCount());
            for (int i = 0; i < 3; i++) {
                View row = list.getChildAt(i);
                assertEquals(playlist.getItem(i).title, ((TextView) row.findViewById(R.id.list_item_title)).getText());
                // Rows other than the current one hide the indicator with INVISIBLE, not GONE.
                assertEquals(i == current ? View.VISIBLE : View.INVISIBLE,
                             row.findViewById(R.id.list_item_playing).getVisibility());
            }
        }
        // A click on the third row must report position 2.
        list.getChildAt(2).performClick();
        assertEquals(2, clicked[0]);
    }
}
