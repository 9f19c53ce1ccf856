/*
 * Checks the banner AdView against the local server: loading and showing inside a layout, clicks
 * and landing pages, failure and retry timing, reloads on an interval, and holding an ad until
 * showAd. banner builds a view for a unit, with a retry flag and the shared recording listener.
 * core digs out the inner AXAdView, and tap sends a down and up pair. Delayed behaviour is reached
 * with idleFor on the main looper, and each wait goes through waitUntil so network replies can
 * arrive.
 */
package com.mitetix.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.core.AXAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest extends AdTestBase {

    private AdView banner(String unit, boolean retry) {
        AdView adView = new AdView(activity);
        AdInfo info = new AdInfo(unit);
        info.setRetry(retry);
        adView.setAdInfo(info);
        adView.setAdViewListener(listener);
        return adView;
    }

    /**
     * Relies on the layout: the AdView's first child is a container, and that container's first
     * child is the AXAdView.
     */
    private static AXAdView core(AdView adView) {
        ViewGroup content = (ViewGroup) adView.getChildAt(0);
        return (AXAdView) content.getChildAt(0);
    }

    /**
     * A down at time 0 and an up at 10 ms at the same point, which the view takes as a tap.
     */
    private static void tap(View view, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void bannerInLayoutLoadsShowsAndReportsClicks() {
        AdView adView = banner("banner-main", true);
        activity.setContentView(adView);
        // Waits for both the listener callback and the impression request, which arrive by
        // different paths.
        waitUntil(() -> listener.events.contains("DISPLAYED") && serverGot("GET /log/impression"));
        // received is reported before DISPLAYED.
        assertEquals("received", listener.events.get(0));

        AXAdView core = core(adView);
        assertEquals(View.VISIBLE, core.getVisibility());
        assertEquals(0xFFFF8000, ((ColorDrawable) core.getBackground()).getColor());
        WebView webView = (WebView) core.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("AdMixer banner demo"));

        // the ad is centred in the banner: a tap above it is no click, a tap on it is
        View content = adView.getChildAt(0);
        // The centre of the core in AdView coordinates: the container's offset, plus the core's
        // offset within it, plus half the core's size.
        int x = content.getLeft() + core.getLeft() + core.getWidth() / 2, y = content.getTop() + core.getTop() + core.getHeight() / 2;
        tap(adView, 5, 5);
        assertFalse(listener.events.contains("CLICK"));
        tap(adView, x, y);
        waitUntil(() -> serverGot("GET /log/click"));
        assertEquals(1, listener.count("CLICK"));

        // Calls the WebView's link handling directly; the SDK must open the URL with an
        // ACTION_VIEW intent.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/landing");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/landing", opened.getDataString());
    }

    @Test
    public void noAdFailsWithServerReasonThenRetryUnitRetriesAndOtherStops() {
        banner("banner-empty", true).loadAd();
        waitUntil(() -> listener.count("failed") == 1);
        assertEquals("failed -2147483640 No ad for banner-empty", listener.events.get(0));
        // Moving the clock 7 s ahead fires the retry unit's next request, which fails again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        waitUntil(() -> listener.count("failed") == 2);
        assertEquals(2, adRequests());

        listener.events.clear();
        AdView once = banner("banner-empty", false);
        once.loadAd();
        waitUntil(() -> listener.count("failed") == 1);
        // the retry unit's timer is due again at 7 s; only it may ask
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        waitUntil(() -> listener.count("failed") == 2);
        long requests = adRequests();
        // Four requests: the two from the first part, one from the view with retry off, and one
        // more from the first view's timer. The view with retry off sends no second request.
        assertEquals(4, requests);
    }

    @Test
    public void reloadIntervalBringsTheNextAdAndAnUnfinishedLoadFails() throws Exception {
        AdView adView = banner("banner-main", true);
        // A two-second interval, so idleFor(2000) reaches the next load.
        adView.testReloadAdInterval = 2;
        activity.setContentView(adView);
        waitUntil(() -> listener.count("DISPLAYED") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitUntil(() -> listener.count("DISPLAYED") == 2);
        assertEquals(2, adRequests());

        // a server that never answers: the timer fires before the load ends
        try (SilentServer silent = new SilentServer()) {
            // Every later ad request goes to a server that never answers.
            AdMixer.getInstance().setServerUrl(silent.getUrl());
            listener.events.clear();
            AdView slow = banner("banner-main", false);
            slow.testReloadAdInterval = 1;
            slow.loadAd();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // The one-second reload timer fires while the load is still pending, and that load is
            // reported as failed.
            assertEquals("failed -2147483644 Reload failed", listener.events.get(0));
        }
    }

    @Test
    public void loadOnlyHoldsTheAdUntilShowAd() {
        AdView adView = banner("banner-main", true);
        adView.loadAd();
        waitUntil(() -> listener.events.contains("received"));
        // loadAd on its own keeps the ad hidden and sends no DISPLAYED.
        assertEquals(View.GONE, core(adView).getVisibility());
        assertEquals(0, listener.count("DISPLAYED"));

        adView.showAd();
        // showAd makes the ad visible and reports DISPLAYED at once, without running the looper.
        assertEquals(View.VISIBLE, core(adView).getVisibility());
        assertEquals(1, listener.count("DISPLAYED"));
    }
}
