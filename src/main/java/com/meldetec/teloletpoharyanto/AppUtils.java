package com.meldetec.teloletpoharyanto;

import android.app.Activity;
import android.content.Context;
import android.widget.AdapterView;

/*
    Small helpers shared by the screens.
*/

public final class AppUtils {
    private AppUtils() {
    }

    /* the app's theme */
    public static int getThemeId(Context context) {
        // This is the theme set on the manifest's application element, or 0 when none is set.
        return context.getApplicationInfo().theme;
    }

    /* the app's name as the given theme shows it */
    public static String getAppName(Context context, int themeId) {
        return ThemeUtils.getThemeStyle(context, themeId).getString(R.string.app_name);
    }

    /* the position the screen was opened at ("index_position"), INVALID_POSITION when none */
    public static int getStartPosition(Activity activity) {
        return activity.getIntent().getIntExtra("index_position", AdapterView.INVALID_POSITION);
    }
}
