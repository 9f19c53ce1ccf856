/*
 * Checks VideoAdView in Robolectric against the test server: each test loads an ad for a unit,
 * walks the view tree down to the platform VideoView, drives playback with Playback, and then
 * asserts the listener's recorded events and the HTTP requests the server saw. The first test
 * covers inline play, click and completion. The second covers pause and resume. A playing ad is
 * paused rather than reloaded and keeps its position when prepared again. Without an ad, the retry
 * after a failure waits for onResume.
 */
package com.mitetix.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import com.mitetix.admixer.common.core.AXAdVideo;
import com.mitetix.admixer.common.core.AXAdVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdViewTest extends AdTestBase {

    /**
     * Attaches the shared listener and makes the ad the activity's whole content; nothing is
     * requested until loadAd or onResume is called.
     */
    private VideoAdView videoAd(String unit) {
        VideoAdView ad = new VideoAdView(activity);
        ad.setAdInfo(new AdInfo(unit));
        ad.setAdViewListener(listener);
        activity.setContentView(ad);
        return ad;
    }

    @Test
    public void inlineVideoPlaysInTheLayoutAndReportsItsEvents() throws Exception {
        VideoAdView ad = videoAd("video-main");
        ad.loadAd();
        // The impression query must match exactly, media key and unit in this order, or the wait
        // never ends.
        waitUntil(() -> listener.events.contains("DISPLAYED") && serverGot("GET /log/impression?media_key=media-demo&adunit_id=video-main"));

        // The casts rely on this child order: ad, then AXAdVideo at index 0, then AXAdVideoView at
        // index 0, then VideoView at index 0, with the clickable view at player index 1.
        AXAdVideo core = (AXAdVideo) ad.getChildAt(0);
        // 0xFF000000 is opaque black, so any other or translucent background fails.
        assertEquals(0xFF000000, ((ColorDrawable) core.getBackground()).getColor());
        AXAdVideoView player = (AXAdVideoView) core.getChildAt(0);
        VideoView video = (VideoView) player.getChildAt(0);
        assertEquals(server.getUrl() + "/files/video.mp4", shadowOf(video).getVideoPath());
        // For an 8000 ms clip, this seeks to 0, 1000 and 2000 ms, idling the main looper 500 ms
        // after each seek.
        Playback.playUntil(video, 8000, 2);
        assertTrue(video.isPlaying());
        player.getChildAt(1).performClick();
        // Completion is fired by hand with a null player, since the shadow never reaches the end
        // itself.
        shadowOf(video).getOnCompletionListener().onCompletion(null);

        waitUntil(() -> serverGot("GET /log/click") && serverGot("GET /track/complete"));
        // The list is compared whole, so any extra or repeated event, such as a second DISPLAYED,
        // fails the test.
        assertEquals(List.of("received", "DISPLAYED", "CLICK", "COMPLETION"), listener.events);
    }

    @Test
    public void pauseKeepsAPlayingAdAndStopsLoadingWithoutOne() throws Exception {
        VideoAdView ad = videoAd("video-main");
        // Here onResume alone starts the first load; loadAd is never called.
        ad.onResume();
        waitUntil(() -> listener.events.contains("DISPLAYED"));
        VideoView video = (VideoView) ((AXAdVideoView) ((AXAdVideo) ad.getChildAt(0)).getChildAt(0)).getChildAt(0);
        Playback.playUntil(video, 8000, 1);
        ad.onPause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        ad.onResume();
        waitUntil(() -> serverGot("GET /track/pause"));
        // Resuming with a playing ad must not request a new one, so the count stays at the first
        // request.
        assertEquals(1, adRequests());

        // back from the background, the surface is made again and the clip resumes where it paused
        Playback.playUntil(video, 8000, 4);
        ad.onPause();
        // A fresh MediaPlayer stands for the surface made again; the position must be 4000, the
        // last seek of playUntil with lastSecond 4.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(4000, video.getCurrentPosition());

        // without an ad: the retry after a failure waits for onResume
        VideoAdView idle = videoAd("video-empty");
        idle.loadAd();
        waitUntil(() -> listener.count("failed") == 1);
        // The reason text is the server's no-ad error_msg for this unit; the code is checked as
        // given.
        assertEquals("failed -2147483640 No ad for video-empty", listener.events.get(listener.events.size() - 1));
        idle.onPause();
        // After 7000 ms in the background there is still no retry: the two requests are the
        // video-main load and this failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(2, adRequests());
        idle.onResume();
        waitUntil(() -> listener.count("failed") == 2);
        // Resuming sends exactly one more request, which fails again.
        assertEquals(3, adRequests());
    }
}
