/*
 * Checks NativeAdView using an app layout built in code. AppLayoutContext hands the SDK a
 * LayoutInflater whose inflate ignores the resource id and returns a vertical layout of title,
 * advertiser, description, icon, main view and CTA views with fixed ids, and binder maps those
 * ids. nativeAd builds a view on that context, puts it in the Activity and starts the load, so
 * each test then waits on the listener and the server. drawFrame renders the view into a bitmap;
 * the tests draw frames before they expect DISPLAYED and impression trackers. Cases cover image,
 * VAST video, text-only and broken-image ads, reloading and destroy, and binder errors.
 */
package com.mitetix.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.nativeads.NativeAdVideoView;
import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixer.common.nativeads.NativeMainAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest extends AdTestBase {
    /**
     * inflate below ignores the id, so any value works here; the binder test passes 0 to stand for
     * an unset layout.
     */
    private static final int LAYOUT = 0x7f0b0001;
    /**
     * The ids the built layout gives its views; binder() maps the same ids.
     */
    private static final int TITLE = 101, ADVERTISER = 102, DESCRIPTION = 103, CTA = 104, ICON = 105, MAIN = 106;

    private Context appContext;

    /** The app's native ad layout, built in code and handed out for the id LAYOUT. */
    private class AppLayoutContext extends ContextWrapper {
        AppLayoutContext(Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(String name) {
            // Only the inflater is replaced; every other service comes from the wrapped Activity.
            if (!LAYOUT_INFLATER_SERVICE.equals(name)) {
                return super.getSystemService(name);
            }
            return new LayoutInflater(this) {
                @Override
                public LayoutInflater cloneInContext(Context newContext) {
                    // Returns itself, so the SDK keeps this inflater even when it clones one for
                    // another context.
                    return this;
                }

                @Override
                public View inflate(int resource, ViewGroup root) {
                    LinearLayout layout = new LinearLayout(getContext());
                    layout.setOrientation(LinearLayout.VERTICAL);
                    add(layout, new TextView(getContext()), TITLE);
                    add(layout, new TextView(getContext()), ADVERTISER);
                    add(layout, new TextView(getContext()), DESCRIPTION);
                    add(layout, new ImageView(getContext()), ICON);
                    add(layout, new NativeMainAdView(getContext()), MAIN);
                    add(layout, new Button(getContext()), CTA);
                    return layout;
                }
            };
        }

        private void add(ViewGroup layout, View view, int id) {
            view.setId(id);
            layout.addView(view);
        }
    }

    @Before
    public void setUp() {
        // Wraps the Activity, so views get Activity behaviour together with the custom inflater.
        appContext = new AppLayoutContext(activity);
    }

    private static NativeAdViewBinder binder() {
        return new NativeAdViewBinder(LAYOUT).setTitleId(TITLE).setAdvertiserId(ADVERTISER).setDescriptionId(DESCRIPTION)
                .setCtaId(CTA).setIconImageId(ICON).setMainViewId(MAIN);
    }

    private NativeAdView nativeAd(String unit, NativeAdViewBinder binder) {
        return nativeAd(new AdInfo(unit), binder);
    }

    private NativeAdView nativeAd(AdInfo info, NativeAdViewBinder binder) {
        NativeAdView ad = new NativeAdView(appContext);
        ad.setAdInfo(info);
        ad.setAdViewListener(listener);
        ad.setViewBinder(binder);
        // The view is attached before loadNativeAd, replacing whatever the Activity showed before.
        activity.setContentView(ad);
        ad.loadNativeAd();
        return ad;
    }

    private static void drawFrame(View view) {
        // A 480x800 bitmap is enough to give the view a real canvas to draw one frame on.
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    private long got(String prefix) {
        return server.getRequests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void imageAdIsBoundShownTrackedAndClicked() {
        NativeAdView ad = nativeAd("native-main", binder());
        waitUntil(() -> listener.events.contains("received"));
        assertEquals(1, listener.count("received"));

        assertEquals("AdMixer native demo", ((TextView) ad.findViewById(TITLE)).getText().toString());
        assertEquals("Mitetix", ((TextView) ad.findViewById(ADVERTISER)).getText().toString());
        assertEquals("AdMixer native demo", ((TextView) ad.findViewById(DESCRIPTION)).getText().toString());
        Button cta = ad.findViewById(CTA);
        assertEquals("더보기", cta.getText().toString());
        assertNotNull(((ImageView) ad.findViewById(ICON)).getDrawable());
        assertNotNull(((NativeMainAdView) ad.findViewById(MAIN)).getImageView().getDrawable());
        // The bound fields share one container. Its last child is a privacy icon that comes after
        // the six built views.
        ViewGroup container = (ViewGroup) ad.findViewById(TITLE).getParent();
        assertEquals(View.VISIBLE, container.getVisibility());
        ImageView privacy = (ImageView) container.getChildAt(container.getChildCount() - 1);
        assertNotNull(privacy.getDrawable());

        drawFrame(ad);
        // Two frames, but the impression tracker and DISPLAYED must each fire once.
        drawFrame(ad);
        waitUntil(() -> serverGot("GET /track/native-impression") && serverGot("GET /log/impression"));
        assertEquals(1, listener.count("DISPLAYED"));
        assertEquals(1, got("GET /track/native-impression"));

        cta.performClick();
        assertEquals("https://example.com/native", shadowOf(activity).getNextStartedActivity().getDataString());
        waitUntil(() -> serverGot("GET /track/native-click") && serverGot("GET /log/click"));
        assertEquals(1, listener.count("CLICK"));

        privacy.performClick();
        // The privacy icon opens its own URL, separate from the click-through.
        assertEquals("https://example.com/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void videoAdFollowsWrappersAndPlaysWithTrackers() throws Exception {
        NativeAdView ad = nativeAd("native-video", binder());
        // The wrapper leads to inline.xml; received is reported once even though two VAST files
        // are read.
        waitUntil(() -> listener.events.contains("received") && serverGot("GET /files/inline.xml"));
        assertEquals(1, listener.count("received"));
        assertTrue(serverGot("GET /files/wrapper.xml"));
        ViewGroup container = (ViewGroup) ad.findViewById(TITLE).getParent();
        // Six children means only the built views, with no privacy icon appended.
        assertEquals("no privacy icon without its click URL", 6, container.getChildCount());

        NativeAdVideoView player = (NativeAdVideoView) ((ViewGroup) ad.findViewById(MAIN)).getChildAt(0);
        VideoView video = (VideoView) player.getChildAt(0);
        assertEquals(server.getUrl() + "/files/video.mp4", shadowOf(video).getVideoPath());
        // Child order in the player: the video, then the click-through, mute and skip controls.
        View clickThrough = player.getChildAt(1), mute = player.getChildAt(2), skip = player.getChildAt(3);

        MediaPlayer mediaPlayer = Playback.playUntil(video, 8000, 5);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.VISIBLE, clickThrough.getVisibility());
        // it starts muted, untracked; the first tap unmutes
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        assertFalse(serverGot("GET /track/mute"));
        mute.performClick();
        assertEquals(1f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        waitUntil(() -> serverGot("GET /track/unmute"));
        // The second tap mutes again. The repeated taps on click-through and skip below check that
        // each tracker still fires only once.
        mute.performClick();
        clickThrough.performClick();
        clickThrough.performClick();
        assertEquals("https://example.com/video", shadowOf(activity).getNextStartedActivity().getDataString());
        skip.performClick();
        skip.performClick();

        String[] once = {"start", "impression", "creativeView", "firstQuartile", "progress-3", "midpoint", "mute", "unmute",
                "clickTracking", "skip"};
        waitUntil(() -> serverGot("GET /track/skip") && serverGot("GET /log/click"));
        for (String tracker : once) {
            // Each listed tracker, progress-3 included, must have been requested exactly once.
            assertEquals(tracker, 1, got("GET /track/" + tracker));
        }
        assertEquals(1, listener.count("CLICK"));
        assertEquals(1, listener.count("SKIPPED"));

        // scrolled away and back: the stopped player is not built again
        activity.setContentView(new View(activity));
        activity.setContentView(ad);
        // Still four children, the video and three controls, so reattaching added nothing.
        assertEquals(4, player.getChildCount());
    }

    @Test
    public void textOnlyAdIsShownAndAnAdWhoseImageFailsIsNeverCountedShown() {
        NativeAdView text = nativeAd("native-text", binder());
        waitUntil(() -> listener.events.contains("received"));
        // A text-only ad still makes its container visible.
        assertEquals(View.VISIBLE, ((View) text.findViewById(TITLE).getParent()).getVisibility());

        listener.events.clear();
        NativeAdView broken = nativeAd("native-badimage", binder());
        // The broken image fails the load, so drawing the view afterwards must report no
        // DISPLAYED.
        waitUntil(() -> listener.count("failed") == 1);
        drawFrame(broken);
        assertEquals(0, listener.count("DISPLAYED"));
    }

    @Test
    public void nonRetryUnitReloadsIntoOneAdViewAndDestroyReleasesIt() {
        AdInfo once = new AdInfo("native-main");
        once.setRetry(false);
        NativeAdView ad = nativeAd(once, binder());
        waitUntil(() -> listener.events.contains("received"));
        drawFrame(ad);
        assertEquals(1, listener.count("DISPLAYED"));
        // A second load on a unit with retry off.
        ad.loadNativeAd();
        waitUntil(() -> listener.count("received") == 2);
        // The new ad replaces the old one, so the view keeps a single child.
        assertEquals(1, ad.getChildCount());
        ad.onDestroy();
        // onDestroy removes the ad's child view.
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void vastWithoutMediaFallsBackToTheMainImageAndReportsToMonitoring() {
        NativeAdView ad = nativeAd("native-nomedia", binder());
        waitUntil(() -> listener.events.contains("received") && serverGot("POST /monitoring"));
        // With no media file in the VAST, the main image is still bound.
        assertNotNull(((NativeMainAdView) ad.findViewById(MAIN)).getImageView().getDrawable());
        // The monitoring body names the VAST error and the ad unit as JSON.
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("POST /monitoring") && r.contains("VAST Error")
                && r.contains("\"adunit_id\":\"native-nomedia\"")));
    }

    @Test
    public void binderWithoutLayoutOrMainPartsOrAMediaKeyFailsAtOnce() {
        // Layout id 0 fails before any request.
        nativeAd("native-main", new NativeAdViewBinder(0).setTitleId(TITLE));
        // A binder with no title, icon or main view fails.
        nativeAd("native-main", new NativeAdViewBinder(LAYOUT).setCtaId(CTA));
        // A null media key makes the third load fail while parsing the ad info.
        AdMixer.getInstance().initialize(activity, null);
        nativeAd("native-main", binder());
        // Checked out of order; events 0 and 1 are the two binder errors.
        assertEquals("failed -2147483640 Error Parsing Ad Info", listener.events.get(2));
        assertEquals("failed -2147483647 NativeAdViewBinder layout id not set.", listener.events.get(0));
        assertEquals("failed -2147483647 NativeAdViewBinder (title or iconImage or mainView) is not set. (title or iconImage or mainView) is required",
                listener.events.get(1));
        // None of the three loads sends an ad request to the server.
        assertEquals(0, got("GET /ad?"));
    }
}
