/*
 * Reads and writes ints and strings in one private SharedPreferences file named by NAME, fetched
 * from the context on each call; a missing key gives back the caller's default.
 */
package com.mitetix.admixer.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences file.
 */
public class PreferenceUtils {
    private static final String NAME = "admixer";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getIntValue(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static String getStrValue(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setIntValue(Context context, String key, int value) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void setStrValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
