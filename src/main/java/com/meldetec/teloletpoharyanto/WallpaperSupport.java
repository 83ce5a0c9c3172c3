package com.meldetec.teloletpoharyanto;

import android.app.Activity;
import android.content.Intent;

/*
    How a wallpaper is set on this device.
*/

public final class WallpaperSupport {
    private WallpaperSupport() {
    }

    /* below API 9 the asset goes straight to WallpaperManager */
    public static boolean useSetAsChooser() {
        // Returns false on every device, whatever its API level.
        return false;
    }

    /* without a Set As app, the image goes straight to WallpaperManager */
    public static boolean shouldHandleMissingChooser() {
        // Also false on every device.
        return false;
    }

    /* opens the system's wallpaper picker instead */
    public static void handleMissingChooser(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
