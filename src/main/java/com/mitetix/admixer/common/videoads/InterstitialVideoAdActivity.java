/*
 * Shows a video ad full screen on a black frame, with the player centred and a 40 dp close button
 * in the top end corner. onCreate copies the static listener into an instance field, so
 * setListener must be called before the Activity starts; a later call does not change an Activity
 * that already exists. The close button and the back key both go through close(), which sends the
 * close event to that handler at most once and then finishes the Activity.
 */
package com.mitetix.admixer.common.videoads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.core.AXAdVideoView;
import com.mitetix.admixer.common.core.AdConfig;
import com.mitetix.admixer.common.core.AdEventHandler;
import com.mitetix.admixer.common.core.ImageResources;
import com.mitetix.admixer.common.util.DisplayUtils;

/**
 * Plays a video interstitial full screen: the "VideoAdAsset" extra in the SDK's player, with a close
 * button (and the back key) that reports 1003 close to the handler given to setListener.
 */
public class InterstitialVideoAdActivity extends Activity {
    /**
     * Static so the caller can hand over the handler before the Activity exists. Every instance
     * reads it once, in onCreate.
     */
    private static AdEventHandler listener;

    private AdEventHandler handler;
    /**
     * Set on the first close, so repeated taps or back presses report the event only once.
     * finish() still runs on every call.
     */
    private boolean closed;

    public static void setListener(AdEventHandler handler) {
        listener = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        handler = listener;
        // Either extra may be absent. A missing AdConfig only empties the log line, while the
        // asset is passed to the player unchanged.
        VideoAdAsset videoAsset = (VideoAdAsset) getIntent().getSerializableExtra("VideoAdAsset");
        AdConfig adConfig = (AdConfig) getIntent().getSerializableExtra("AxAdInfo");
        AdMixerLog.d("InterstitialVideoAd showing : " + (adConfig == null ? "" : adConfig.getAdUnitId()));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The player fills the width and wraps its height, and CENTER places it in the middle of
        // the black frame.
        root.addView(new AXAdVideoView(this, videoAsset, handler), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageButton close = new ImageButton(this);
        close.setImageBitmap(ImageResources.getCloseIconSmall());
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(v -> close());
        int size = DisplayUtils.dpToPx(this, 40);
        // Added after the player, so it is drawn on top of the video.
        root.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (!closed) {
            closed = true;
            // With no handler the Activity still finishes, but nothing is reported.
            if (handler != null) {
                handler.handleSingleEvent(1003, 0, 0, null);
            }
        }
        finish();
    }
}
