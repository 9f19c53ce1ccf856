package com.mitetix.admixer.common.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Facts about the device.
 */
public class DeviceInfo {
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isInteractive();
    }

    /** An ad is reloaded only while someone can see it: with the screen on. */
    public static boolean isReloadAllowed(Context context) {
        return isScreenOn(context);
    }
}
