package com.mitetix.admixer.common.core;

import android.content.Context;

import com.mitetix.admixer.common.util.AdAssetParser;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the VAST for its AdConfig and parses it. The result goes to the event handler as
 * handleSingleEvent(1, 0, 0, videoAsset), the asset null when the VAST has no ad or does not
 * parse; getVideoView then gives its player.
 */
public class VideoAdController extends AdController {
    private VideoAdAsset videoAsset;
    private AXAdVideoView videoView;

    public VideoAdController(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }

    /** The player of the loaded ad, reporting to the event handler. */
    public AXAdVideoView getVideoView() {
        if (videoView == null) {
            videoView = new AXAdVideoView(context, videoAsset, eventHandler);
        }
        return videoView;
    }

    /** Keeps the loaded ad's first media file as adInfo's "media_file". */
    @Override
    void onAdLoaded(String body, JSONObject json) {
        videoAsset = AdAssetParser.parseVideoAsset(body);
        if (videoAsset != null && videoAsset.getMediaFileList() != null) {
            adInfo = new JSONObject();
            try {
                adInfo.put("media_file", videoAsset.getMediaFileList().get(0));
            } catch (JSONException ignored) {
            }
        }
        eventHandler.handleSingleEvent(1, 0, 0, videoAsset);
    }
}
