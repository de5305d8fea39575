/*
 * Builds the start screen in code as a plain ListView of localized playlist titles. A tap starts
 * the activity whose class name is this package plus the screen name at the same position.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the playlists by their titles and opens the tapped one.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel arrays: TITLES[i] labels row i and tapping row i opens
     * SCREENS[i], so both must keep the same length and order.
     */
    static final String[] SCREENS = {"Audio356428", "Audio356431", "Audio356433", "Audio356435", "Audio356437",
                                     "Audio356444", "Audio356446", "Audio356447", "Audio356457", "Audio356465"};

    private static final int[] TITLES = {R.string.Audio356428_activity_title, R.string.Audio356431_activity_title,
                                         R.string.Audio356433_activity_title, R.string.Audio356435_activity_title,
                                         R.string.Audio356437_activity_title, R.string.Audio356444_activity_title,
                                         R.string.Audio356446_activity_title, R.string.Audio356447_activity_title,
                                         R.string.Audio356457_activity_title, R.string.Audio356465_activity_title};

    @Override
    protected void setContentView() {
        // Titles are resolved from string resources each time the view is built, so they follow
        // the current locale.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is built from the package, e.g. row 0 starts getPackageName() +
        // ".Audio356428"; that activity must exist in this package or startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
