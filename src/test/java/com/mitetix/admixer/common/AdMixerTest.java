/*
 * Checks the AdMixer singleton after it fetches the media config from the test server. The first
 * test covers per-unit sizes, reload interval and video fields, the close-button delay, and the
 * monitoring settings written to preferences. It also checks the defaults for a unit the config
 * lacks. The second test uses a media key with no config, so the fetch fails and only defaults
 * remain.
 */
package com.mitetix.admixer.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mitetix.admixer.ServerTestBase;
import com.mitetix.admixer.common.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdMixerTest extends ServerTestBase {

    @Test
    public void initializeFetchesTheMediaConfig() {
        Context ctx = RuntimeEnvironment.getApplication();
        initMedia();
        AdMixer mixer = AdMixer.getInstance();

        assertEquals("media-demo", mixer.getMediaKey());
        assertEquals(320, mixer.getWidth("interstitial-main"));
        assertEquals(480, mixer.getHeight("interstitial-main"));
        assertEquals(20000L, mixer.getReloadAdInterval("banner-main"));
        assertEquals("3", mixer.getVideoType("reward-main"));
        assertEquals("5", mixer.getVideoPlacement("reward-main"));
        assertEquals(3000, mixer.getRTBCloseButtonDelay());
        // Monitoring settings are read back from preferences, not from AdMixer, so the fetch must
        // have stored them there.
        assertEquals(1, PreferenceUtils.getIntValue(ctx, "monitoring_type", 0));
        assertEquals(server.getUrl() + "/monitoring", PreferenceUtils.getStrValue(ctx, "monitoring_url", ""));
        // a unit the config lacks gets the defaults
        assertEquals(50, mixer.getHeight("unknown-unit"));
        assertEquals(Constants.DEFAULT_RELOAD_INTERVAL, mixer.getReloadAdInterval("unknown-unit"));
    }

    @Test
    public void failedFetchKeepsDefaultsAndLogsWhy() {
        // The server has no config file for this key, so it answers 404.
        AdMixer.getInstance().initialize(RuntimeEnvironment.getApplication(), "no-such-media");
        // The wait needs one log line with both "not fetched" and "HTTP 404", which shows the
        // failure reached the log with its status.
        waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("not fetched") && l.msg.contains("HTTP 404")));

        // After the failed fetch, a known unit has an empty ad unit and the default width 320, and
        // the close delay stays 0.
        assertEquals(0, AdMixer.getInstance().getAdUnit("banner-main").length());
        assertEquals(320, AdMixer.getInstance().getWidth("banner-main"));
        assertEquals(0, AdMixer.getInstance().getRTBCloseButtonDelay());
    }
}
