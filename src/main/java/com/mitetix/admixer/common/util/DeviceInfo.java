package com.mitetix.admixer.common.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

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

    /** The device's OS, model and language, for reports. */
    public static JSONObject getInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("os", "android");
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("language", Locale.getDefault().toLanguageTag());
        } catch (JSONException ignored) {
        }
        return info;
    }
}
