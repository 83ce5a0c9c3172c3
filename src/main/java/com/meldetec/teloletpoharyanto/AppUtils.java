package com.meldetec.teloletpoharyanto;

import android.app.Activity;
import android.widget.AdapterView;

/*
    Small helpers shared by the screens.
*/

public final class AppUtils {
    private AppUtils() {
    }

    /* the position the screen was opened at ("index_position"), INVALID_POSITION when none */
    public static int getStartPosition(Activity activity) {
        return activity.getIntent().getIntExtra("index_position", AdapterView.INVALID_POSITION);
    }
}
