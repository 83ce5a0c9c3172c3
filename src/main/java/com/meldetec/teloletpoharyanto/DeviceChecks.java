package com.meldetec.teloletpoharyanto;

import android.os.Build;

/*
    What the device can do.
*/

public final class DeviceChecks {
    private DeviceChecks() {
    }

    /* WallpaperManager came with API level 5 */
    public static boolean isWallpaperUnsupported() {
        // True only on API levels below 5.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
