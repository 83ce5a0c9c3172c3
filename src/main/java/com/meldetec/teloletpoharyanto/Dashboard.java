/*
 * Builds the launcher list from two parallel arrays. Titles are resolved to strings in order and
 * shown one per row. The tapped row's position indexes the class array to pick the activity to
 * start. The layout comes from the overridden setContentView().
 */
package com.meldetec.teloletpoharyanto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/*
    The launcher: lists the app's screens, and a tap opens one.
*/

public class Dashboard extends AndromoActivity {
    /* the screens, each with its title */
    private static final Class<?>[] SCREENS = {
            Gallery96299.class,
            Audio167054.class,
            Audio167059.class,
            Audio167062.class,
            Audio167063.class,
            Audio167066.class,
            Audio167070.class,
            Audio167072.class,
            Audio167075.class,
            Audio167076.class,
            Audio167077.class,
    };
    /**
     * Must keep the same length and order as SCREENS: row i shows SCREEN_TITLES[i] and opens
     * SCREENS[i]. The row count follows this array, so an extra entry here with no matching
     * SCREENS entry makes its tap throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] SCREEN_TITLES = {
            R.string.Gallery96299_activity_title,
            R.string.Audio167054_activity_title,
            R.string.Audio167059_activity_title,
            R.string.Audio167062_activity_title,
            R.string.Audio167063_activity_title,
            R.string.Audio167066_activity_title,
            R.string.Audio167070_activity_title,
            R.string.Audio167072_activity_title,
            R.string.Audio167075_activity_title,
            R.string.Audio167076_activity_title,
            R.string.Audio167077_activity_title,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        // Titles are resolved once here, so the adapter holds plain strings rather than resource
        // ids.
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }

        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index, so tapping the third row (position 2) opens
                // Audio167059.
                Navigator.navigate(Dashboard.this, new Intent(Dashboard.this, SCREENS[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }
}
