package com.meldetec.teloletpoharyanto;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*
    Starts the app in Robolectric, its host here: opens the launcher and prints what it lists.
    Run with README's start command.
*/
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // setup runs create, start and resume, so the list is filled before it is read.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListAdapter rows = ((ListView) dashboard.findViewById(R.id.dashboard_list)).getAdapter();
        System.out.println(dashboard.getTitle());
        // Prints the title, then each row indented by two spaces.
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  " + rows.getItem(i));
        }
    }
}
