package com.mitetix.admixer.common.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixerLog;

/**
 * Opens an ad's link in whatever app handles it (usually the browser).
 */
public class LinkOpener {
    /** True when an app was started for the link. */
    public static boolean openLink(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            AdMixerLog.e("AdMixer link not opened : " + url + " : " + e.getMessage());
            return false;
        }
    }
}
