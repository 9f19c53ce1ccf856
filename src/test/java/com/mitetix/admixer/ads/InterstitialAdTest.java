/*
 * Checks InterstitialAd from end to end: load then show in a dialog, popup mode with buttons,
 * retry and timeout rules for failed loads, the AXAdInterstitial core driven by numbered commands,
 * and failure for a context that is not an Activity. interstitial wires an AdInfo and the
 * recording listener into a new ad. find walks a view tree and collects the views of one type.
 * idle moves the main looper's clock so the SDK's timers fire. Counts of log lines and server
 * requests show how many load attempts ran.
 */
package com.mitetix.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.core.AXAdInterstitial;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends AdTestBase {

    private InterstitialAd interstitial(AdInfo info) {
        InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdInfo(info);
        ad.setAdListener(listener);
        return ad;
    }

    /**
     * Depth-first and pre-order, so found keeps layout order; the tests rely on this when they
     * take buttons and close buttons by index.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Moves the looper clock ahead and runs every task that falls due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void basicLoadThenShowClickAndCloseOnce() {
        InterstitialAd ad = interstitial(new AdInfo("interstitial-main"));
        ad.loadInterstitial();
        waitUntil(() -> listener.events.contains("received"));
        ad.showInterstitial();
        // A second show must not open another dialog or report DISPLAYED again.
        ad.showInterstitial();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, listener.count("DISPLAYED"));
        // The ad locks the Activity to portrait while shown; closing it must return the
        // orientation to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        waitUntil(() -> serverGot("GET /log/impression?media_key=media-demo&adunit_id=interstitial-main"));

        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("AdMixer interstitial demo"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/offer");
        assertEquals("https://example.com/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        waitUntil(() -> serverGot("GET /log/click"));

        // the close button shows after the config's close_delay (3000 ms)
        ImageButton close = find(dialog.getWindow().getDecorView(), ImageButton.class, new ArrayList<>()).get(0);
        // Hidden, not removed, until the delay has passed.
        assertEquals(View.INVISIBLE, close.getVisibility());
        idle(3000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Closing with the button and then with closeInterstitial must still produce only one
        // CLOSE.
        ad.closeInterstitial();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(1, listener.count("CLOSE"));
    }

    @Test
    public void popupStartShowsAtOnceWithButtonsAndBackKeyDisabled() {
        AdInfo info = new AdInfo("interstitial-main");
        AdInfo.PopupAdOption option = new AdInfo.PopupAdOption();
        // With the back key disabled, onBackPressed below must leave the dialog open.
        option.isDisableBackKey = true;
        option.isUseRightButton = true;
        option.leftButtonText = "Later";
        option.rightButtonText = "Go";
        option.rightButtonColor = "#000000";
        info.setInterstitialAdType(AdInfo.InterstitialAdType.Popup);
        info.setPopupAdOption(option);
        interstitial(info).startInterstitial();
        waitUntil(() -> listener.events.contains("DISPLAYED"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertTrue("back key does nothing", dialog.isShowing());
        List<Button> buttons = find(dialog.getWindow().getDecorView(), Button.class, new ArrayList<>());
        assertEquals(2, buttons.size());
        assertEquals("Later", buttons.get(0).getText().toString());
        // The right button's text stays white even though rightButtonColor is black.
        assertEquals(0xFF000000, buttons.get(0).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, buttons.get(1).getCurrentTextColor());

        // The right button reports RIGHT_CLICK, then CLOSE, and dismisses the dialog.
        buttons.get(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("received", "DISPLAYED", "RIGHT_CLICK", "CLOSE"), listener.events);
    }

    @Test
    public void failuresRetryWithinMaxCountAndStopAtTimeout() throws Exception {
        AdInfo limited = new AdInfo("interstitial-empty");
        // A long timeout, so only the retry count limits this part.
        limited.setInterstitialTimeout(60000);
        // One retry: the first failure schedules a second request, and only the second failure
        // reaches the listener.
        limited.setMaxRetryCountInSlot(1);
        interstitial(limited).loadInterstitial();
        // One timing line means the first attempt has ended without a failure report; its retry is
        // due 7 s later.
        waitUntil(() -> logged("Interstitial Time diffTime") == 1);
        idle(7000);
        waitUntil(() -> listener.count("failed") == 1);
        assertEquals("failed -2147483640 No ad for interstitial-empty", listener.events.get(0));
        // Two requests: the first load and its single retry.
        assertEquals(2, adRequests());

        // a server that never answers: the timeout loads once more, and a failure then ends the slot
        listener.events.clear();
        AdInfo timed = new AdInfo("interstitial-empty");
        // A one-second timeout, so idle(1000) reaches it while the first request still hangs.
        timed.setInterstitialTimeout(1000);
        InterstitialAd timedAd = interstitial(timed);
        try (SilentServer silent = new SilentServer()) {
            AdMixer.getInstance().setServerUrl(silent.getUrl());
            timedAd.loadInterstitial();
            waitUntil(() -> silent.connections() == 1);
            idle(1000);
            // At the timeout the ad sends a second request while the first is still open.
            waitUntil(() -> silent.connections() == 2);
            // Answers the first hung request with a 500. That failure is what reaches the
            // listener.
            silent.failFirst();
            waitUntil(() -> listener.count("failed") == 1);
        }
        // Ten more seconds pass without another failure, so nothing retries after the slot has
        // ended.
        idle(10000);
        assertTrue(listener.events.get(0).startsWith("failed -2147483640"));
        assertEquals(1, listener.count("failed"));
        // Four starts in all: two in the first part, and two here, from the load and from the
        // request sent at the timeout.
        assertEquals(4, logged("[AdMixer] start interstitial"));

        // the next load on the same ad retries again
        AdMixer.getInstance().setServerUrl(server.getUrl());
        // A long timeout again, so only retries add attempts.
        timed.setInterstitialTimeout(60000);
        timedAd.loadInterstitial();
        waitUntil(() -> logged("Interstitial Time diffTime") == 3);
        // Moving 7 s ahead runs this load's retry, which shows that the earlier slot's end does
        // not block retries for a new load.
        idle(7000);
        waitUntil(() -> logged("Interstitial Time diffTime") == 4);
        assertEquals(1, listener.count("failed"));
    }

    /** Takes the core's events as the SDK's views do, by a public responseAXEvent. */
    public static class CoreEvents {
        public final List<String> events = new ArrayList<>();

        /**
         * Keeps only the event name; the sender, code and param are dropped.
         */
        public void responseAXEvent(Object sender, String event, Integer code, Object param) {
            events.add(event);
        }
    }

    @Test
    public void coreShowsAnAdLoadedAfterAnEarlierOneWasShownAndStopped() throws Exception {
        AXAdInterstitial core = new AXAdInterstitial();
        CoreEvents events = new CoreEvents();
        core.sendCommand(1, events, null);
        JSONObject config = new JSONObject().put("media_key", "media-demo").put("adunit_id", "interstitial-main")
                .put("width", 320).put("height", 480).put("interstitial_ad_type", 0);
        // Two rounds of load, show and stop: the second ad must be received and shown after the
        // first was shown and stopped.
        for (int load = 1; load <= 2; load++) {
            core.sendCommand(3, activity, config);
            // Copied into a final local so the lambda can read it.
            int received = load;
            waitUntil(() -> events.events.stream().filter("onReceivedAd"::equals).count() == received);
            // The show command must return true on both rounds.
            assertEquals(true, core.sendCommand(5, null, null));
            core.sendCommand(4, null, null);
        }
    }

    @Test
    public void nonActivityContextFailsEveryLoad() {
        // The application context is not an Activity, so the load fails synchronously, as the
        // check right after the call shows.
        InterstitialAd ad = new InterstitialAd(activity.getApplicationContext());
        ad.setAdListener(listener);
        ad.loadInterstitial();
        assertEquals("failed -2147483647 InterstitialAdView require activity context.", listener.events.get(0));
    }
}
