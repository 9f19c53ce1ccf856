package com.mitetix.admixer.common.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Facts about the app that hosts the SDK.
 */
public class AppInfoUtils {
    /** True when no part of the app is in the foreground. */
    public static boolean isInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /** Ads are not reloaded while the app is in the background. */
    public static boolean isReloadBlocked(Context context) {
        return isInBackground(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The app's version name, or "" when unknown. */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }
}
