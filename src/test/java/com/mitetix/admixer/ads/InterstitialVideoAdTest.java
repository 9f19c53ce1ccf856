/*
 * Checks the video interstitial and reward video ads: loading, starting
 * InterstitialVideoAdActivity, playing, clicking, skipping and closing, the query each one sends,
 * and failures for empty and ad-less responses. shownActivity takes the Intent the ad started and
 * builds that Activity through Robolectric, since nothing launches it in a unit test. player finds
 * the AXAdVideoView, which the Activity places first in its root frame. Listener event lists are
 * compared whole, so order and duplicates are both checked.
 */
package com.mitetix.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.mitetix.admixer.common.core.AXAdInterstitialVideoAd;
import com.mitetix.admixer.common.core.AXAdVideoView;
import com.mitetix.admixer.common.videoads.InterstitialVideoAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InterstitialVideoAdTest extends AdTestBase {

    /** Starts the full-screen Activity the ad asked for, as the platform would. */
    private InterstitialVideoAdActivity shownActivity() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialVideoAdActivity.class.getName(), started.getComponent().getClassName());
        // A second started Intent would mean the repeated show call opened the Activity twice.
        assertNull("shown once", shadowOf(activity).getNextStartedActivity());
        return Robolectric.buildActivity(InterstitialVideoAdActivity.class, started).setup().get();
    }

    private static AXAdVideoView player(Activity shown) {
        // The content frame holds the Activity's root frame. Its first child is the player and its
        // second is the close button.
        ViewGroup root = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        return (AXAdVideoView) root.getChildAt(0);
    }

    @Test
    public void videoInterstitialLoadsShowsPlaysAndClosesOnce() {
        InterstitialVideoAd ad = new InterstitialVideoAd(activity);
        ad.setAdInfo(new AdInfo("video-main"));
        ad.setListener(listener);
        ad.loadInterstitialVideoAd();
        waitUntil(() -> listener.events.contains("received"));
        ad.showInterstitialVideoAd();
        ad.showInterstitialVideoAd();
        InterstitialVideoAdActivity shown = shownActivity();
        waitUntil(() -> listener.events.contains("DISPLAYED") && serverGot("GET /log/impression?media_key=media-demo&adunit_id=video-main"));

        AXAdVideoView player = player(shown);
        VideoView video = (VideoView) player.getChildAt(0);
        // The player must load the media file URL served by the local server.
        assertEquals(server.getUrl() + "/files/video.mp4", shadowOf(video).getVideoPath());
        player.getChildAt(1).performClick();
        // Two taps on the click-through view must open one landing page and log one click.
        player.getChildAt(1).performClick();
        assertEquals("https://example.com/video", shadowOf(shown).getNextStartedActivity().getDataString());
        waitUntil(() -> serverGot("GET /log/click"));
        // Invokes the completion listener directly, which must produce COMPLETION.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ViewGroup root = (ViewGroup) player.getParent();
        // The close button and then the back key both close, but CLOSE is reported only once.
        root.getChildAt(1).performClick();
        shown.onBackPressed();

        assertTrue(shown.isFinishing());
        assertEquals(java.util.List.of("received", "DISPLAYED", "CLICK", "COMPLETION", "CLOSE"), listener.events);
        assertEquals(1, server.getRequests().stream().filter(r -> r.startsWith("GET /log/click")).count());
    }

    @Test
    public void rewardStartsAtOnceWithCustomParamsAndStopsOnSkip() throws Exception {
        AdInfo info = new AdInfo("reward-main");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user", "u1");
        params.put("item", "gold");
        info.setCustomParams(params);
        RewardInterstitialVideoAd ad = new RewardInterstitialVideoAd(activity);
        ad.setAdInfo(info);
        ad.setListener(listener);
        ad.startRewardVideoAd();
        waitUntil(() -> listener.events.contains("received"));
        // Custom params travel as one custom_param value: each pair becomes cpl_key=value, the
        // pairs are joined with & and the whole is URL-encoded. In insertion order, user=u1 and
        // item=gold give cpl_user%3Du1%26cpl_item%3Dgold, which is why a LinkedHashMap is used.
        assertTrue(serverGot("GET /ad?media_key=media-demo&adunit_id=reward-main&format=video&interstitial=1&width=320&height=480"
                + "&video_type=3&video_placement=5&custom_param=cpl_user%3Du1%26cpl_item%3Dgold"));
        ad.showRewardVideoAd();
        InterstitialVideoAdActivity shown = shownActivity();
        waitUntil(() -> listener.events.contains("DISPLAYED"));

        AXAdVideoView player = player(shown);
        // Plays to 8000 ms so the skip control, child 3, can be used.
        Playback.playUntil((VideoView) player.getChildAt(0), 8000, 5);
        player.getChildAt(3).performClick();
        shown.onBackPressed();
        waitUntil(() -> serverGot("GET /track/skip"));
        // Skipping a reward video reports SKIPPED and no CLOSE, even after the back key.
        assertEquals(java.util.List.of("received", "DISPLAYED", "SKIPPED"), listener.events);
    }

    @Test
    public void customParamsGoOnlyWithARewardUnit() {
        AdInfo info = new AdInfo("video-main");
        info.setCustomParams(Map.of("user", "u1"));
        RewardInterstitialVideoAd ad = new RewardInterstitialVideoAd(activity);
        ad.setAdInfo(info);
        ad.setListener(listener);
        ad.loadRewardVideoAd();
        waitUntil(() -> listener.events.contains("received"));
        // A unit that is not a reward unit sends height 180 and other video values, and drops
        // custom_param even though params were set.
        assertTrue(serverGot("GET /ad?media_key=media-demo&adunit_id=video-main&format=video&interstitial=1&width=320&height=180&video_type=2&video_placement=3"));
        assertFalse(server.getRequests().stream().anyMatch(r -> r.contains("custom_param")));
    }

    @Test
    public void noAdRetriesWithinMaxCountAndAVastWithoutAdFails() {
        AdInfo empty = new AdInfo("video-empty");
        empty.setMaxRetryCountInSlot(1);
        InterstitialVideoAd ad = new InterstitialVideoAd(activity);
        ad.setAdInfo(empty);
        ad.setListener(listener);
        ad.loadInterstitialVideoAd();
        // The first attempt has ended without telling the listener, because one retry is still
        // allowed.
        waitUntil(() -> logged("InterstitialVideoAd Time diffTime") == 1);
        assertEquals(0, listener.count("failed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        waitUntil(() -> listener.count("failed") == 1);
        assertEquals("failed -2147483640 No ad for video-empty", listener.events.get(0));
        assertEquals(2, adRequests());

        AdInfo noAd = new AdInfo("video-noad");
        // No retries, so the VAST error fails on the first attempt.
        noAd.setMaxRetryCountInSlot(0);
        ad.setAdInfo(noAd);
        ad.loadInterstitialVideoAd();
        // The VAST without an ad is reported both to the listener and by a POST to /monitoring.
        waitUntil(() -> listener.count("failed") == 2 && serverGot("POST /monitoring"));
        assertEquals("failed -2147483640 VAST Error", listener.events.get(1));

        // a show without a loaded ad starts nothing
        new AXAdInterstitialVideoAd().showInterstitialVideoAd();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
