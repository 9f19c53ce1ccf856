package com.mitetix.admixer.common;

import android.content.Context;

import com.mitetix.admixer.common.command.AdCommandTask;
import com.mitetix.admixer.common.core.CommandData;
import com.mitetix.admixer.common.util.PreferenceUtils;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * SDK entry point. An app points it at the ad server with setServerUrl, then calls initialize with
 * its media key; the media's configuration (per ad unit size, reload interval, video type and
 * placement; close delay; monitoring) is fetched and kept. Until it arrives, or when the fetch
 * fails, every ad unit gets the defaults.
 */
public class AdMixer {
    private static final int DEFAULT_WIDTH = 320;
    private static final int DEFAULT_HEIGHT = 50;
    private static final String DEFAULT_VIDEO_TYPE = "1";
    private static final String DEFAULT_VIDEO_PLACEMENT = "1";

    private static AdMixer instance;

    private String serverUrl;
    private String mediaKey;
    private JSONObject config = new JSONObject();

    public static synchronized AdMixer getInstance() {
        if (instance == null) {
            instance = new AdMixer();
        }
        return instance;
    }

    /** The ad server's base address, such as http://host:port, without a trailing slash. */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void initialize(Context context, String mediaKey) {
        this.mediaKey = mediaKey;
        this.config = new JSONObject();
        final Context appContext = context.getApplicationContext();

        AdCommandTask task = new AdCommandTask(appContext, command -> {
            CommandData data = (CommandData) command.getData();
            String body = data.getJson().optString("data");
            if (!data.isSuccess()) {
                AdMixerLog.e("AdMixer media config not fetched, defaults kept : " + body);
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                config = json;
                PreferenceUtils.setIntValue(appContext, "monitoring_type", json.optInt("monitoring_type", 0));
                PreferenceUtils.setStrValue(appContext, "monitoring_url", json.optString("monitoring_url", ""));
                AdMixerLog.d("AdMixer media config received");
            } catch (Exception e) {
                AdMixerLog.e("AdMixer media config unreadable, defaults kept : " + e.getMessage());
            }
        });
        try {
            task.setUrl(serverUrl + "/config?media_key=" + URLEncoder.encode(mediaKey, "UTF-8"));
        } catch (Exception ignored) {
        }
        task.execute();
    }

    public String getMediaKey() {
        return mediaKey;
    }

    /** The ad unit's configuration; empty, so that every value is the default, when the config lacks it. */
    public JSONObject getAdUnit(String adUnitId) {
        JSONObject units = config.optJSONObject("adunits");
        JSONObject unit = units == null ? null : units.optJSONObject(adUnitId);
        return unit == null ? new JSONObject() : unit;
    }

    public int getWidth(String adUnitId) {
        return getAdUnit(adUnitId).optInt("width", DEFAULT_WIDTH);
    }

    public int getHeight(String adUnitId) {
        return getAdUnit(adUnitId).optInt("height", DEFAULT_HEIGHT);
    }

    /** In milliseconds; 0 means no reload. */
    public long getReloadAdInterval(String adUnitId) {
        return getAdUnit(adUnitId).optLong("reload_interval", Constants.DEFAULT_RELOAD_INTERVAL);
    }

    public String getVideoType(String adUnitId) {
        return getAdUnit(adUnitId).optString("video_type", DEFAULT_VIDEO_TYPE);
    }

    public String getVideoPlacement(String adUnitId) {
        return getAdUnit(adUnitId).optString("video_placement", DEFAULT_VIDEO_PLACEMENT);
    }

    /** Milliseconds before an interstitial's close button shows. */
    public int getRTBCloseButtonDelay() {
        return config.optInt("close_delay", 0);
    }
}
