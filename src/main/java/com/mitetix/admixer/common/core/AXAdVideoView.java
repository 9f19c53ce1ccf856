package com.mitetix.admixer.common.core;

import android.content.Context;

import com.mitetix.admixer.common.nativeads.NativeAdVideoView;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

/**
 * The SDK's VAST player (NativeAdVideoView) for video ads, reporting to an AdEventHandler: 1004
 * displayed (just after it is first attached), 1005 click, 1006 completion, 1007 skip, and a playback failure as a
 * load result, handleSingleEvent(1, code, 0, reason).
 */
public class AXAdVideoView extends NativeAdVideoView {
    private final AdEventHandler handler;
    private final VideoAdAsset videoAsset;
    private boolean displayed;

    public AXAdVideoView(Context context, VideoAdAsset videoAsset, AdEventHandler handler) {
        super(context);
        this.handler = handler;
        this.videoAsset = videoAsset;
        setVastData(videoAsset);
        setListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!displayed && videoAsset != null) {
            displayed = true;
            post(() -> handler.handleSingleEvent(1004, 0, 0, null));
        }
    }

    public void responseAXEvent(Object sender, String event, Integer code, Object param) {
        switch (event) {
            case "onClickedAd":
                handler.handleSingleEvent(1005, 0, 0, null);
                break;
            case "onCompletion":
                handler.handleSingleEvent(1006, 0, 0, null);
                break;
            case "onSkipped":
                handler.handleSingleEvent(1007, 0, 0, null);
                break;
            case "onFailedToReceiveAd":
                handler.handleSingleEvent(1, code, 0, param);
                break;
        }
    }
}
